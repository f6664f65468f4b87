package edu.solrovex.cs.classque.common;

  public interface AsynchronousTransferHandler {
		// fromPlayback: whether the line comes from the playback thread

		public void handleAsynchronousTransfer(String line,
				boolean fromPlayback);
		public void resetLog(String resetStuff);
		
		public static final String RESET_STRING_START = "!!! RESETSTART !!!";
		public static final String RESET_STRING_END = "!!! RESETEND !!!";
  }

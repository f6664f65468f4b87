/*
 * Moves text lines from any thread that calls add() onto this one consumer thread, which passes
 * each line on to an AsynchronousTransferHandler. Lines leave the SynchronizedQueue in the order
 * they were added. Reset-marked lines go to resetLog and every other line goes to
 * handleAsynchronousTransfer with fromPlayback set to true.
 */
package edu.solrovex.cs.classque.common;

public class AsynchronousTransferThread extends Thread {
	private AsynchronousTransferHandler handler;
	private SynchronizedQueue inputQueue;
	private String resetStart,resetEnd;

	public AsynchronousTransferThread(AsynchronousTransferHandler handler) {
		this.handler = handler;
		this.inputQueue = new SynchronizedQueue();
		this.start();
		resetStart = AsynchronousTransferHandler.RESET_STRING_START;
		resetEnd = AsynchronousTransferHandler.RESET_STRING_END;
	}

	public void run() {
				// never exits
		String line;
		while (true) {
			line = inputQueue.get();
			if (line == null)
				continue;
			// A line wrapped in both markers has them stripped, and only the inner text is passed
			// on; for example "!!! RESETSTART !!!abc!!! RESETEND !!!" gives "abc".
			if (line.startsWith(resetStart) && line.endsWith(resetEnd)) {
				handler.resetLog(line.substring(resetStart.length(),
						line.length() - resetEnd.length()));
			} else
				handler.handleAsynchronousTransfer(line,true);
		}
	}

	public void add(String line) {
		inputQueue.add(line);
	}
}

package edu.solrovex.cs.classque.server;

import java.util.Date;

public class TerminationThread extends Thread {
	private long startTime, endTime;
	private ClassqueServer server = null;
	
	/**
	 *  Start the termination thread, given the time to wait.
	 *  
	 *  @param  seconds  time, in seconds, to wait before terminating
	 *  @param  server   the server running in this VM.
	 */
	public TerminationThread(int seconds, ClassqueServer server) {
		startTime = System.currentTimeMillis();
		endTime = startTime + (1000 * seconds);
		System.out.println("Starting termination thread");
		this.server = server;
		start();
	}
	
	private synchronized long getEndTime() {
		return endTime;
	}

	/**
	 *  Add seconds to the end time.
	 *  
	 *  @param  numberSeconds  number of seconds to add to the log out time
	 */
	public synchronized void addToEndTime(long numberSeconds) {
		endTime += (numberSeconds * 1000);
		long sleepTime = endTime - System.currentTimeMillis();
		System.out.println("Number of minutes to sleep: " + (sleepTime / 60000));
		long terminateTime = new Date().getTime() + sleepTime;
		System.out.println("Will terminate at " + (new Date(terminateTime)));
	}
	
	/**
	 *  Get a string giving the log out time, as a string with date and time.
	 *  
	 *  @return the log out time
	 */
	public synchronized String getEndTimeString() {
		return new Date(endTime).toString();
	}

	@Override
	public void run() {
		while (true) {
			long sleepTime = getEndTime() - System.currentTimeMillis();
			if (sleepTime / 1000 <= 0) {
				terminate();
				return;
			}
			try {
				System.out.println("Number of minutes to sleep: " + (sleepTime / 60000));
				long terminateTime = new Date().getTime() + sleepTime;
				System.out.println("Will terminate at " + (new Date(terminateTime)));
				sleep(sleepTime);				
			}
			catch (Exception e) {
			}
		}
	}
	
	public void setServer(ClassqueServer server) {
		this.server = server;
	}
	
	private void terminate() {
		System.out.println("Terminating in 10 seconds");
		server.setTerminate();
		try {
			sleep(10000);
		}
		catch (Exception e) {
		}
		System.exit(0);
	}

}

/*
 * Runs NetworkListener.closeConnection on a separate thread that the constructor starts, so the
 * caller does not wait for the close to finish.
 */
package edu.solrovex.cs.classque.common;

public class CloseConnectionThread extends Thread {
	private NetworkListener listener;

	public CloseConnectionThread(NetworkListener listener) {
		this.listener = listener;
		this.start();
	}

	public void run() {
		listener.closeConnection();
	}

}

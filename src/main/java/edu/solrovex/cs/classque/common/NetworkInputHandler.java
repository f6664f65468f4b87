package edu.solrovex.cs.classque.common;

/**
 * Takes the lines that a SocketConnection reads, and hears when the connection is lost.
 */
public interface NetworkInputHandler
{
	// called on the reading thread
	public void handleNetworkInput(String line);
	// the same line, handed back on the event thread by the GUI
	public void handleNetworkInputGUI(String line);
	public void connectionLost();
}

package edu.solrovex.cs.classque.common;

/**
 * One end of a connection: it takes the lines meant for it and can be closed.
 */
public interface NetworkListener
{
	public void handleNetworkInput(String line);
	public void closeConnection();
}

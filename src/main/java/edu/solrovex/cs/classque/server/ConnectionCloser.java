package edu.solrovex.cs.classque.server;

/**
 * Interface for closing connections
 */
public interface ConnectionCloser
{
	/*
	 * Closes the connection
	 *
	 */
	public void closeConnection();
}

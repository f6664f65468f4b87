/*
 * Thread whose run method just writes one debug message; it holds no state and its constructor
 * does nothing.
 */
package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.ClassqueUtility;

/**
 * Shutdown thread
 */
public class ShutdownThread extends Thread
{

	/**
	 * Default constructor
	 */
	public ShutdownThread()
	{
	}


	/**
	 * Run method
	 */
	@Override
	public void run()
	{
		// The message is this thread's only effect, marking that run was executed.
		ClassqueUtility.debugOut("Shutdown thread executed");
	}
}

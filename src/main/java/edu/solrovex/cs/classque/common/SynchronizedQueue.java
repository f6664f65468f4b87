package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

/**
 * First-in first-out queue of lines shared between threads. get waits while the queue is empty.
 */
public class SynchronizedQueue
{
	private ArrayList<String> queue = new ArrayList<String>();

	public synchronized void add(String s)
	{
		queue.add(s);
		notifyAll();
	}

	// returns null only if the wait is interrupted
	public synchronized String get()
	{
		while ( queue.size() == 0 )
		{
			try { wait(); } catch ( InterruptedException e ) { return null; }
		}
		return queue.remove(0);
	}
}

package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.PlaybackCallback;

import java.util.ArrayList;

/**
 * Class that controls the playback thread
 */
public class PlaybackThread extends Thread
{
	private ArrayList<String> list;		// list of playback lines
	private ClassqueServer server;		// reference to server object
	private PlaybackCallback cb;		// callback interface
	private boolean delay;				// flag to enable playback at normal speed
	private boolean done;				// done flag


	/**
	 * Constructor
	 *
	 * @param list list of playback lines
	 * @param server reference to the server
	 * @param cb reference to the playback callback
	 * @param delay flag to enable playback at normal speed
	 */
	public PlaybackThread(
			ArrayList<String> list, ClassqueServer server, PlaybackCallback cb, boolean delay)
	{
		this.list = list;
		this.server = server;
		this.cb = cb;
		this.delay = delay;
		done = false;
		// The thread starts itself once all fields are set; calling start() again throws
		// IllegalThreadStateException.
		start();
	}

	/**
	 * Set the done flag to force an early kill
	 */
	synchronized public void setDone()
	{
		// Synchronized so the playback loop sees the flag; a line already in progress still
		// finishes.
		done = true;
	}


	/**
	 * Get the done flag to force an early kill
	 */
	synchronized private boolean getDone()
	{
		return done;
	}


	/**
	 * Run method (call 'start' not 'run')
	 */
	@Override
	public void run()
	{
		ClassqueUtility.debugOut("Starting playback thread");

		// prevents other client inputs
		server.inhibitClientInput(true);

		// go through all the lines
		for (int i=0; i<list.size() && !getDone(); i++)
		{
			// Each line is played, paused after, then reported with its zero-based index and the
			// total, e.g. the last of 10 lines reports 9, 10.
			server.playbackLine(list.get(i));

			// pause (slightly) between playback lines
			try
			{
				// An interrupted sleep is ignored; only setDone stops the loop.
				if (delay)
					Thread.sleep(ClassqueUtility.playbackDelay);
				else
					Thread.sleep(ClassqueUtility.fastPlaybackDelay);
			}
			catch(Exception ex)		{}

			// notify interface of event
			if (cb!=null)
				cb.playbackLineDone(i,list.size());
		}

		ClassqueUtility.debugOut("Now Done handling playback lines");

		// pause (long) before exiting the thread
		try
		{
			// playbackDone is reported even after an early stop through setDone.
			Thread.sleep(ClassqueUtility.playbackEndDelay);
		}
		catch(Exception ex)		{}

		// notify the interface that the playback has ended
		if (cb!=null)
			cb.playbackDone();
	}
}

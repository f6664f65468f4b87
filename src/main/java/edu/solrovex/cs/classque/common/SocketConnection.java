/*
 * Runs one socket connection on two threads: this thread reads lines, and an inner OutputThread
 * writes queued strings. Each line read goes straight to the NetworkInputHandler on the reader
 * thread. Once clearHandler has removed the handler, lines go into inQueue for readLine to take
 * instead. The shared connected flag stops both threads. End of stream, or a failed read or write,
 * clears the flag, wakes readLine, reports connectionLost and creates a CloseConnectionThread.
 * closeConnection clears the flag and closes the socket directly.
 */
package edu.solrovex.cs.classque.common;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;

public class SocketConnection extends Thread implements NetworkListener // represents an open socket connection
{
	private Socket						socket;

	// output
	private DataOutputStream			out;

	// input
	private BufferedReader				in;

	private ArrayList<String>			inQueue;
	private ArrayList<String>			outQueue;
	private boolean						connected = false;
	private OutputThread				outputThread;
	private NetworkInputHandler			inputHandler;

	/**
	 * If either stream cannot be opened, the object stays disconnected and no thread is started.
	 * start runs last so the reader sees the queues and writer already built.
	 */
	public SocketConnection(Socket socket, NetworkInputHandler inputHandler)
	{
		this.socket = socket;
		this.inputHandler = inputHandler;
		try
		{
			out = new DataOutputStream(socket.getOutputStream());
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		}
		catch(Exception e)
		{
			connected = false;
			return;
		}
		connected = true;

		inQueue = new ArrayList<String>();
		outQueue = new ArrayList<String>();
		outputThread = new OutputThread();

		start();
	}

	/**
	 * Empty: incoming lines are routed by listenForInput rather than through this method.
	 */
	public void handleNetworkInput(String line)
	{
	}

	public boolean getConnected()
	{
		return connected;
	}
	public synchronized void clearHandler()
	{
		inputHandler = null;
	}
	/**
	 * Blocks until a line is queued or the connection drops; once disconnected it returns null,
	 * even if lines are still queued.
	 */
	public synchronized String readLine()
	{
		while ( connected && inQueue.size() == 0 )
		{
			try { wait(); } catch ( Exception e ) { }
		}
		if ( ! connected )
			return null;
		return inQueue.remove(0);
	}
	private synchronized void wakeupReadLine()
	{
		notify();
	}

	/**
	 * Wakes a blocked readLine and the writer so both see connected as false. Closing the socket
	 * also makes the reader's pending readLine throw, and the reader then ends quietly.
	 */
	public synchronized void closeConnection()
	{
		connected = false;
		notify();
		outputThread.wakeupOutput();
		try { socket.close(); } catch ( Exception e ) {}
		try { in.close(); } catch ( Exception e ) {}
		try { out.close(); } catch ( Exception e ) {}
	}

	public void run()
	{
		listenForInput();
	}

	private void listenForInput()
	{
		String s = null;

		while ( connected )
		{
			try
			{
				// Reads a single line; a null result means the peer closed the stream.
				while ( true )
				{
					s = in.readLine();
					if ( s == null )
					{
						connected = false;
						wakeupReadLine();
						connectionError();
						return;
					}
					break;
				}
			}
			catch ( Exception e )
			{
				// closeConnection closed the socket under this read: stop quietly, as before
				if ( ! connected )
					return;
				connected = false;
				wakeupReadLine();
				connectionError();
				return;
			}

			ClassqueDebug.logLineStudent(s);

			if ( inputHandler != null )
				inputHandler.handleNetworkInput(s);
			else
			{
				synchronized ( this )
				{
					inQueue.add(s);
					wakeupReadLine();
				}
			}
		}
	}

	/**
	 * Queues the string for the writer thread and returns at once; no line terminator is added.
	 */
	public void send(String s)
	{
		outputThread.send(s);
	}

	/**
	 * Clears the handler after reporting, so connectionLost is reported at most once even if both
	 * reader and writer fail.
	 */
	private synchronized void connectionError()
	{
		if ( inputHandler != null )
			inputHandler.connectionLost();
		inputHandler = null;
		new CloseConnectionThread(this);
	}

	///////////////
	// OutputThread

	private class OutputThread extends Thread
	{
		public OutputThread()
		{
			start();
		}

		public void run()
		{
			waitForOutput();
		}

		public void waitForOutput()
		{
			String s;
			while ( connected )
			{
				s = getOutputString();
				if ( ! connected )
					return;
				try
				{
					// String.getBytes encodes with the platform default charset.
					out.write(s.getBytes());
				}
				catch(Exception e)
				{
					connected = false;
					wakeupReadLine();
					connectionError();
					return;
				}
			}
		}

		public synchronized void wakeupOutput()
		{
			notify();
		}

		/**
		 * Waits on the OutputThread monitor, which send and wakeupOutput also use.
		 */
		private synchronized String getOutputString()
		{
			while ( connected && outQueue.size() == 0 )
			{
				try { wait(); } catch ( Exception e ) { }
			}
			if ( ! connected )
				return null;
			return outQueue.remove(0);
		}
		private synchronized void send(String s)
		{
			outQueue.add(s);
			wakeupOutput();
		}
	}
}

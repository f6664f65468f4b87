package edu.solrovex.cs.classque.common;

import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 * Sends strings from a queue to a DataOutputStream for a given socket, so that
 * data can be stored when the person who is sending a message cannot send it
 * immediately.
 */

public class SendingThread extends Thread {
    /**
     * Null when a simulated server is used; only one of out and simulatedServer is set.
     */
    private DataOutputStream out;
    private NetworkListener listener;
    private ArrayList<String> outputQueue;
    private boolean done = false;
    private boolean writing = false;
    
    private CRServer simulatedServer = null;
    
    /*
     * Constructor.  The out object is the DataOutputStream associated with a Socket
     * object, while listener is the calling program that creates the SendingThread.
     */
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    public SendingThread(DataOutputStream out, NetworkListener listener) {
        this.out = out;
        this.listener = listener;
        this.outputQueue = new ArrayList<String>();
        // The thread starts as soon as it is constructed, so fields must be set before start.
        start();
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    public SendingThread(CRServer server, NetworkListener listener) {
        this.simulatedServer = server;
        this.listener = listener;
        this.outputQueue = new ArrayList<String>();
        // In simulated mode, strings go straight to the server, not over a socket.
        start();
    }
    
    // Run the thread is simple, will block until the queue has something and
    // then try to send to the DataOutputStream.  If any errors occur, the
    // listener closes the connection and the thread stops.
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void run() {
        while(done == false) {
            String s = getFromQueue();
            // getFromQueue returns null after abort; this check keeps that null from being sent.
            if (done) return;
            
            if (simulatedServer != null) {
                // This is a simulated server
                simulatedServer.simulatedInput(s, listener);
            
            } else {
                // This is a normal, real, networked transmission.
                try {
                    // Encodes with the platform default charset and sends nothing extra, so the
                    // string must already contain any line ending it needs.
                    out.write(s.getBytes());
                } catch(Exception e) {
                    // After a write failure the thread ends; strings still queued are never sent.
                    written();
                    listener.closeConnection();
                    return;
                }
            }
            written();
        }
    }

    private synchronized void written() {
        writing = false;
        notifyAll();
    }

    // Waits, at most millis, until the strings queued so far are written, so that a connection
    // closed after this closes after them.

    /////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized void waitUntilWritten(long millis) {
        long end = System.currentTimeMillis() + millis;
        while ((writing || outputQueue.size() > 0) && !done && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch(Exception e) {
                return;
            }
        }
    }
    
    // Stops the thread.  When the thread is stopped, any messages still remaining
    // in the queue will be lost.
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized void abort() {
        done = true;
        // Wakes a blocked getFromQueue so the thread can see done and return.
        notifyAll();
    }
    
    // Gets a string from the queue.
    // If the queue has no strings to retrieve, the thread will block until a new
    // string is entered into the queue.  When a new string arrives, will attempt
    // to remove it and return it.  Returns null once the thread has been aborted.
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    private synchronized String getFromQueue() {
        // A loop, not an if, so a wakeup with an empty queue waits again.
        while(outputQueue.size() == 0) {
            if (done) return null;
            try {
                wait();
            } catch(Exception e) {
                if (done) return null;
            }
        }
        // Removing from index 0 keeps sends in the order they were queued.
        writing = true;
        return outputQueue.remove(0);
    }
    
    // Sends a string s to the output queue for transmission.
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized void send(String s) {
        outputQueue.add(s);
        notifyAll();
    }
    
}

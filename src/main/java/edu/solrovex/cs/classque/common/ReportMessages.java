package edu.solrovex.cs.classque.common;

// ReportMessages

/**
 * Represents a string of text messages that contains the messages created during a report.  Used
 * for storing the messages that were sent during a report generation.
 */

public class ReportMessages {
    /**
     * Every update is appended with a newline; the date line from clear is always first.
     */
    private StringBuilder globalMsg;
    private String lastMsg;
    private boolean echoStandardOutput = false;

    /**
     * Default contructor.  Constructs the elements of the object and starts the message
     * with the current date.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public ReportMessages() {
        // Must exist before clear, which resets its length.
        globalMsg = new StringBuilder();
        clear();
    }

    /**
     * Parameter that determines if the output should be echoed to standard output.  Defaults
     * to false.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized void setEchoStandardOutput(boolean f) {
        echoStandardOutput = f;
    }

    /**
     * Updates the message, sending s into the output.  Also sends it into standard output
     * if the flag for echoStandardOutput is true.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized void update(String s) {
        // lastMsg is overwritten on every update, so only the most recent one is kept.
        lastMsg = s;
        globalMsg.append(lastMsg + "\n");

        if (echoStandardOutput) {
            System.out.println(s);
        }
    }

    /**
     * Returns the global message, which is the string of all of the messages appended together.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized String getGlobalMsg() {
        return globalMsg.toString();
    }

    /**
     * Clears and re-initializes the message.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized void clear() {
        // Clearing writes the date again, so even an empty log holds one line.
        globalMsg.setLength(0);
        update(ClassqueUtility.getDateString());
    }

}

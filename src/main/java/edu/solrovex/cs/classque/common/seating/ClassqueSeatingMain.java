/*
 * Prints the version and stops when given exactly -version; otherwise logs the versions,
 * constructs ClassqueSeating and prints a message if no graphics display exists.
 */
package edu.solrovex.cs.classque.common.seating;

import edu.solrovex.cs.classque.common.ClassqueUtility;

import java.awt.HeadlessException;

/**
 * This is main class for ClassQue Seating. It starts ClassQue Seating.
 */
public class ClassqueSeatingMain {
	public static final String version = "1.00, August 15, 2011";

	public static void main(String[] args) {
		ClassqueUtility.outputType = 2;
		// Any other arguments, including -version alongside others, are ignored.
		if (args.length == 1 && args[0].equals("-version")) {
			System.out.println("ClassQue Seating version " + version);
			return;
		}  
		ClassqueUtility.debugOut("Classque Seating version " + version);
		ClassqueUtility.debugOut("Using  Classque2.00, August 15, 2011");
		// AWT throws HeadlessException without a display, so the run ends with a one-line message.
		try {
			new ClassqueSeating(version);
		} catch (HeadlessException e) {
			System.out.println("Version " + version + ", No graphics display available");
		}
	}
}

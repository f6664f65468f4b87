package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.ClassqueDebug;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A Server class for ClassQue
 *
 */
public class ClassqueServerMain implements ClassqueValues
{
	/*
	 * list of of single argument command line parameters
	 */
	private static final String[] SINGLE_ARG_LIST = new String[0];


	/*
	 * list of of double argument command line parameters
	 */
	private static final String[] DOUBLE_ARG_LIST =
	{
		"port",													// primary port
		"duration",												// server session duration in minutes
		"logname",												// log filename prefix
		"password", 											// teacher password
		"assistantpassword",									// assistant password
		"name",
		"course",												// course name
		"start",												// start time of server
		"reportconfig",											// report configuration file
		"reportconfignext"										// next report configuration file
	};


	// the port to listen to (the next port is also used)
	private static int port = 12650;

	// default session duration in minutes (-1) if none
	private static int duration = -1;

	// default teacher's password (null) if none
	private static String password = null;

	// default assistant's password (null) if none
	private static String passwordAssistant = null;

	// course name
	private static String courseName = null;

	// start time
	private static String startTime = null;


	// setup parameters are specified in thefollowing file
	private static String serverResource = "cqserverconfig.txt";
	
	// parameters in here are read after the file above and override it
	private static String serverResource1 = "cqserverconfig1.txt";


	/**
	 * Main method that starts the server
	 *
	 * @param args startup arguments described in the ClassQue User's manual
	 */
	public static void main(String[] args)
	{
		ClassqueUtility.outputType = 0;

		// output version if "-version" command line option
		if (args.length==1 && args[0].equals("-version"))
		{
			System.out.println("ClassQue Server version 2.00, August 15, 2011");
			return;
		}

		String m1 = "ServerMain version 2.00, August 15, 2011 written by J. Doe";
		ClassqueUtility.debugOut(m1);
		m1 = "Server Java version: " + System.getProperty("java.version");
		ClassqueUtility.debugOut(m1);

		// the query descriptor immutable from now until end of program execution
		QueryDescriptor.setImmutable();

		// read parameters from server resources
		setupParameters(serverResource);
		// Sources apply in order: the first file, the second file, command-line flags, then
		// leftover arguments as files; each assignment overwrites, so the last source wins.
		setupParameters(serverResource1);

		// put command line parameters in array list
		ArrayList<String> list = new ArrayList<String>();
		// A mutable copy is needed because setupArgsParameters removes the entries it consumes.
		for (int i=0; i<args.length; i++)
			list.add(args[i]);

		// process command line parameters, removing them from arraylist
		setupArgsParameters(list);

		// remaining command line entries name further parameter files
		for (int i=0; i<list.size(); i++)
			setupParameters(list.get(i));

		// The server uses two consecutive ports; the default 12650 also takes 12651.
		m1 = "Using ports " + port + " and " + (port+1);
		ClassqueUtility.debugOut(m1);
		// A negative duration means no timed session, so only non-negative values are reported.
		if (duration >= 0)
		{
			m1 = "Duration is " + duration + " minutes";
			ClassqueUtility.debugOut(m1);
		}
		if (password != null)
		{
			m1 = "Using teacher password";
			ClassqueUtility.debugOut(m1);
		}
		if (passwordAssistant != null)
		{
			m1 = "Using assistant password";
			ClassqueUtility.debugOut(m1);
		}

		// CREATE AND RUN THE SERVER
		ClassqueServer cq = new ClassqueServer(
			port,duration,password,passwordAssistant,courseName,startTime);

		// if the server fails to listen on at least one of the ports, exit
		if (!cq.getSuccess())
		{
			ClassqueUtility.debugOut("Server failed to listen on one of its ports");
			System.exit(1);
		}
	}


	/**
	 * Method searches for command line single and double arguments that the
	 * server should handle and removes them from the list
	 *
	 * @param list arraylist with resource parameters
	 */
	private static void setupArgsParameters(ArrayList<String> list)
	{
		// examine list of tokens and parse out client info.
		for (int i=0; i<list.size(); i++)
		{
			// Any entry added to SINGLE_ARG_LIST is passed without its dash, so "-debug" reaches
			// handleInfoLine as "debug".
			if (checkInList(list.get(i),"-",SINGLE_ARG_LIST))
			{
				String m = "Handling command line arg: " + list.get(i);
				ClassqueUtility.debugOut(m);
				handleInfoLine(list.get(i).substring(1));

				// remove parameter from list
				list.remove(i);
				// Removal shifts the next argument into slot i, so i is stepped back to examine
				// it.
				i--;
			}
			else if (i<list.size()-1 && checkInList(list.get(i),"-",DOUBLE_ARG_LIST))
			{
				// Reached only when a value follows; a trailing "-port" with nothing after it
				// stays in the list and is later read as a parameter filename.
				String m = "Handling command line arg: " + list.get(i) + " " + list.get(i+1);
				ClassqueUtility.debugOut(m);
				// Rebuilt as a config-file line, e.g. "-port" "12700" becomes "port 12700".
				handleInfoLine(list.get(i).substring(1) + " " + list.get(i+1));

				// remove two parameters from list
				list.remove(i);
				// After the first removal the value has shifted into slot i, so the same index is
				// removed twice.
				list.remove(i);
				i--;
			}
		}
	}


	/**
	 * Return true if string equals the prefix followed by one of the list entries
	 *
	 * @param string string to check
	 * @param prefix prefix put before each list entry
	 * @param list list of strings to consider
	 */
	private static boolean checkInList(String string, String prefix, String[] list)
	{
		// The match is exact and case-sensitive: "-Port" and "--port" are not recognised.
		for (int i=0; i<list.length; i++)
			if (string.equals(prefix + list[i]))
				return true;
		return false;
	}



	/**
	 * Handle parameters from setup resources
	 *
	 * @param filename name of file or resource containing parameters
	 */
	public static void setupParameters(String filename)
	{
		// read parameters from server resources
		String data = ClassqueUtility.readFileTryResource(filename);
		// A null read contributes nothing, so each config file is optional. The tokenizer treats
		// "\r\n" and runs of blank lines as one separator, so empty lines never reach
		// handleInfoLine.
		if (data==null)
			return;

		// start parsing each line and new lines are separators
		StringTokenizer stk = new StringTokenizer(data,"\n\r");

		// examine list of tokens and parse out client info.
		while (stk.hasMoreTokens())
			handleInfoLine(stk.nextToken());
	}


	/**
	 * Handle one parameter from setup resource
	 */
	private static void handleInfoLine(String string)
	{
		// parse a line into two elements
		// (debug forms don't require a value on the same line)
		String[] value = ClassqueUtility.parse2Strings(string);

		// look for debug strings
		if ("debug".equals(string))
		{
			// "debug" and "standard" must be the whole line; they are tested before the null check
			// so single-word lines still take effect.
			ClassqueUtility.debugMode = true;
			ClassqueUtility.debugOut("Debug mode set");
		}
		if ("standard".equals(string))
		{
			ClassqueUtility.outputType = 0;
		}

		// return if value not found
		if (value==null)
			return;

		// key and value of parameter
		String key = value[0];
		// Each key is tested independently and unknown keys are ignored without any message.
		String valueString = value[1];

		// server port
		if (key.equals("port"))
			port = ClassqueUtility.getNumber(valueString);

		// timed session
		if (key.equals("duration"))
			duration = ClassqueUtility.getNumber(valueString);

		// use server log filename
		if (key.equals("logname"))
		{
			// this code manipulates the log filename
			ClassqueLogDirectory.setFilenamePrefix(valueString);
			// All three log writers get the same prefix; ClassqueLogDirectory objects created
			// earlier keep their old filename.
			ClassqueDebug.setFilenamePrefix(valueString);
			ServerStateLog.setFilenamePrefix(valueString);
		}

		// set teacher's password
		if (key.equals("password"))
			password = valueString;

		// set assistant's password
		if (key.equals("assistantpassword"))
			passwordAssistant = valueString;

		// set course name
		if (key.equals("course"))
			courseName = valueString;

		// set start time of server
		if (key.equals("start"))
			startTime = valueString;

		// set report configuration filename
		if (key.equals("reportconfig"))
			ClassqueUtility.reportConfigurationFile = valueString;

		// set next report configuration filename
		if (key.equals("reportconfignext"))
			ClassqueUtility.reportConfigurationFileNext = valueString;
	}
}

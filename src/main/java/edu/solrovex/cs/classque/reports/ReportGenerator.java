package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.masterserver.RequestReportFrame;
import edu.solrovex.cs.classque.masterserver.ResumeFromServerFrame;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JFrame;

/**
 * This program generates the report JFrame
 * The command lines arguments are as follows: -
 * -version - version info displayed, program terminates
 * 
 * The non-positional arguments (-<name> <value>) are as follows:
 * -password - password used to fetch reports
 * -course - name of course being contacted
 * -server - server where the course resides
 * -port - port number used to talk to the server
 * -configfile - name of the input file
 * -sender - default sender email address
 * 
 * There are also multiple -email (default email addresses)
 * which can be used to fill in the email addresses.
 * 
 * The default configuration file is "cqreportgeneratorconfig.txt".
 */


public class ReportGenerator implements ClassqueValues
{

	public static final String rgversion = "1.00";
	
	/**
	 * Default configuration file
	 */
	public static final String DEFAULT_REPORT_GENERATOR_CONFIG_FILENAME = "cqreportgeneratorconfig.txt";
	
	private static String password = "";
	private static String server = "";
	private static int port = -1;
	private static String configFilename = DEFAULT_REPORT_GENERATOR_CONFIG_FILENAME;
	
	/**
	 * These names are taken from the command line as "-name value" pairs. "course" consumes its
	 * value, but handleInfoLine has no branch for it, so it sets nothing here.
	 */
	private static final String [] DOUBLE_ARG_LIST = {"password", "port", "course",
		"server", "configfile", "sender", "email"};

	/**
	 * Main routine for running the report generator
	 * with the current set of arguments, one of which
	 * could be a configuration file.
	 * @param args - command-line arguments
	 */
	public static void main (String[] args)
	{
		ReportMessages rMessages = new ReportMessages();
		// -version is only honoured when it is the sole argument. Anywhere else it is left in the
		// list and has no effect.
		if (args.length == 1 && args[0].equals("-version"))
		{
			System.out.println("Classque Report Generator "+rgversion+" based on Classque 2.00, August 15, 2011");
			System.exit(0);
		}
		System.out.println("Classque Report Generator "+rgversion+" based on Classque 2.00, August 15, 2011");
		
		ArrayList<String> argList = new ArrayList<String> ();
		int k;
		for (k=0; k<args.length; k++)
		{
			argList.add(args[k]);
		}
		
		// Command-line values are applied before the file is read. This lets -configfile choose
		// the file, and lines in the file then overwrite the same settings. A configfile line
		// inside the file does not cause another file to be read.
		handleArgList(argList);

		setupParameters(configFilename);

		ResumeFromServerFrame frame = new ResumeFromServerFrame(null,password,server,port,true,null,rMessages);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

	}

	/**
	 * Sets the parameters from the information in the given file. and sets the current settings
	 * in accordance with the details in the file.
	 * @param filename - the file to be used for the setup.
	 */
	private static void setupParameters(String filename)
	{
		String s = ClassqueUtility.readFileTryResource(filename);
		// When no contents come back, the command-line and default values stand.
		if (s==null) return;
		// Splitting on both CR and LF accepts either line ending. Blank lines yield no tokens.
		StringTokenizer stk = new StringTokenizer(s,"\n\r");
		while (stk.hasMoreTokens())
		{
			handleInfoLine(stk.nextToken());
		}

	}
	
	private static void handleArgList(ArrayList<String> list)
	{
		int k;
		// Stops one short of the end because each recognised flag takes the next argument as its
		// value, so a flag given as the last argument is ignored. Unrecognised arguments are left
		// in place.
		for (k=0; k<list.size()-1; k++)
		{
			if (checkInList(list.get(k),"-",DOUBLE_ARG_LIST))
			{
				// Rebuilt as "name value" so command-line pairs and file lines go through the same
				// parser.
				handleInfoLine(list.get(k).substring(1)+" "+list.get(k+1));
				list.remove(k);  // remove the current token, args shifted
				list.remove(k);
				// Both removed items shift the list left, so the element now at k has not yet been
				// checked.
				k--;			// go back and check the new item
			}
		}
	}
	
	private static boolean checkInList(String s, String prefix, String [] list)
	{
		int k;
		for (k=0; k<list.length; k++)
		{
			if (s.equals(prefix+list[k]))
			{
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Simple utility for handling info line, setting up the given info.
	 * This method reads the given line, looking for <name> followed by value.  
	 * Those strings are stored in those fields.
	 * <p>
	 * This follows the conventions for a resource file, where the first
	 * word is the descriptor, starting in the first column, which is followed
	 * by the information to be used as a value <b>which is on the same line</b>.
	 * Lines which start with a "<i>;</i>" are treated as comment lines, and are ignored.
	 * @param s - the line to be handled.
	 */
	private static void handleInfoLine(String s)
	{
		String [] parsedString = ClassqueUtility.parse2Strings(s);
		// Comment lines are parsed and then discarded. The parse result is not used for them.
		if (s.startsWith(";")) return;
		if (parsedString == null) return;
		String token = parsedString [0];
		String result = parsedString [1];
		if (token.equals("password"))
		{
			password = result;
		}
		else if (token.equals("server"))
		{
			server = result;
		}
		else if (token.equals("port"))
		{
			port = ClassqueUtility.getNumber(result);
		}
		else if (token.equals("configfile"))
		{
			configFilename = result;
		}
		else if (token.equals("sender"))
		{
			RequestReportFrame.setDefaultSender(result);
		}
		else if (token.equals("email"))
		{
			RequestReportFrame.addDefaultEmail(result);
		}
	}
}

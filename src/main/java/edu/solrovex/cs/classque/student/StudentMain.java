/*
 * Collects the student client's startup settings by passing lines from three fixed config
 * resources, then command-line options, then any leftover arguments (read as more config
 * resources) through one line handler that writes static fields. Later sources overwrite earlier
 * ones. When parsing ends, it sets the frame position and builds a StudentClient with either the
 * new or the old Swing GUI.
 */
package edu.solrovex.cs.classque.student;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;

import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The main class of the ClassQue student application. Parses settings and command line
 * Arguments to construct suitable Swing GUI and Client.
 */
public class StudentMain implements ClassqueValues {
	/**
	 * Flags that take no value; each is matched as "-name" and passed to handleInfoLine without
	 * the dash.
	 */
	private static final String[] SINGLE_ARG_LIST = { "serverprompt", "portprompt", "userprompt", "seatprompt",
			"seatip", "seathost", "verbose", "oldstudentgui" };

	/**
	 * Options that consume the next argument; the pair is joined as "name value" so handleInfoLine
	 * parses it like a config-file line.
	 */
	private static final String[] DOUBLE_ARG_LIST = { "server", "port", "course", "user", "userfile", "userenv",
			"seat", "seatfile", "x", "y", "fontsize", };

	private static String userResource = "cqstudentconfig.txt";

	private static String userResource1 = "cqstudentconfig1.txt";

	private static String userResource2 = "cqstudentconfig2.txt";

	private static String username = null;

	private static int seatNumber = -1;

	private static int port = 12650;

	private static String serverName = "localhost";

	private static int posX = 0;

	private static int posY = 0;

	private static String course = "test course";

	private static boolean userPrompt = false;

	private static boolean seatPrompt = false;

	private static boolean serverPrompt = false;

	private static boolean portPrompt = false;

	public static void main(String[] args) {
		ClassqueUtility.outputType = 2;

		if (args.length == 1 && args[0].equals("-version")) {
			System.out.println("ClassQue Student version 2.00, August 15, 2011");
			return;
		}
		
		QueryDescriptor.setImmutable();
		// Order matters: each later call can overwrite values set earlier, so command-line options
		// override these three files.
		setupParameters(userResource);
		setupParameters(userResource1);
		setupParameters(userResource2);
		ArrayList<String> argsList = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			argsList.add(args[i]);
		}
		setupArgsParameters(argsList);
		// remaining arguments are treated as configuration resources
		for (int i = 0; i < argsList.size(); i++) {
			setupParameters(argsList.get(i));
		}
		// The defaults of 0 pass this check, so a position is set unless x or y ends up negative.
		if (posX >= 0 && posY >= 0) {
			StudentSwingGui.setFramePosition(posX, posY);
			StudentSwingNewGui.setFramePosition(posX, posY);
		}
		// A HeadlessException from building a Swing GUI is swallowed, so main simply returns when
		// no display is available.
		try {
			if (ClassqueUtility.useNewStudentGui) {
				new StudentClient(username, seatNumber, port, serverName, course,
						new StudentSwingNewGui(username), serverPrompt, portPrompt, userPrompt,
						seatPrompt);

			}
			else {
				new StudentClient(username, seatNumber, port, serverName, course,
						new StudentSwingGui(), serverPrompt, portPrompt, userPrompt,
						seatPrompt);

			}
		} catch (HeadlessException e) {
		}

	}

	/**
	 * Removes recognized options from the list in place and leaves only unrecognized arguments,
	 * which main then reads as resources. The i-- after each removal keeps the index on the
	 * element that slid into position i. For example, [-server, host, cfg.txt] leaves [cfg.txt]. A
	 * value option in last place has no value, so it stays in the list.
	 */
	private static void setupArgsParameters(ArrayList<String> list) {
		for (int i = 0; i < list.size(); i++) {
			if (checkInList(list.get(i), "-", SINGLE_ARG_LIST)) {
				handleInfoLine(list.get(i).substring(1));
				list.remove(i);
				i--;
			}
			else if (i < (list.size() - 1) && checkInList(list.get(i), "-", DOUBLE_ARG_LIST)) {
				handleInfoLine(list.get(i).substring(1) + " " + list.get(i + 1));
				list.remove(i);
				list.remove(i);
				i--;
			}
		}
	}

	private static boolean checkInList(String s, String prefix, String[] list) {
		for (int i = 0; i < list.length; i++) {
			if (s.equals(prefix + list[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns quietly when the resource can't be read. CR and LF both act as separators, so blank
	 * lines are dropped and each remaining line is handled as one setting.
	 */
	private static void setupParameters(String resourceName) {
		String s = ClassqueUtility.readFileTryResource(resourceName);
		if (s == null) {
			return;
		}
		StringTokenizer stk = new StringTokenizer(s, "\n\r");
		while (stk.hasMoreTokens()) {
			handleInfoLine(stk.nextToken());
		}

	}

	/**
	 * Lines that parse2Strings cannot split into two strings are matched as bare flags. Unknown
	 * flags are ignored, and so are unknown keys below.
	 */
	private static void handleInfoLine(String s) {
		String[] parsedString = ClassqueUtility.parse2Strings(s);
		if (parsedString == null) {
			if (s.equals("userprompt")) {
				userPrompt = true;
			}
			else if (s.equals("seatprompt")) {
				seatPrompt = true;
			}
			else if (s.equals("serverprompt")) {
				serverPrompt = true;
			}
			else if (s.equals("portprompt")) {
				portPrompt = true;
			}
			else if (s.equals("seatip")) {
				StudentClient.setSeatFromIp(true);
			}
			else if (s.equals("seathost")) {
				StudentClient.setSeatFromHost(true);
			}
			else if (s.equals("oldstudentgui")) {
				ClassqueUtility.useNewStudentGui = false;
			}
			else if (s.equals("verbose")) {
				ClassqueUtility.outputType = 0;
			}
			return;
		}
		String token = parsedString[0];
		String result = parsedString[1];

		if (token.equals("user")) {
			username = result;
		}
		else if (token.equals("userenv")) {
			StudentClient.setUsernameEnv(result);
		}
		else if (token.equals("userfile")) {
			StudentClient.setUsernameFile(result);
		}
		else if (token.equals("seat")) {
			// Both seat and seatfile write seatNumber, so the last one processed wins.
			seatNumber = ClassqueUtility.getNumber(result);
		}
		else if (token.equals("seatfile")) {
			seatNumber = ClassqueUtility.getNumberFromFile(result);
		}
		else if (token.equals("server")) {
			serverName = result;
		}
		else if (token.equals("port")) {
			port = ClassqueUtility.getNumber(result);
		}
		else if (token.equals("course")) {
			course = result;
		}
		else if (token.equals("fontsize")) {
			StudentClient.setInitFontSize(ClassqueUtility.getNumber(result, 0));
		}
		else if (token.equals("x")) {
			posX = ClassqueUtility.getNumber(result);
		}
		else if (token.equals("y")) {
			posY = ClassqueUtility.getNumber(result);
		}
		else if (token.equals("verbose")) {
			ClassqueUtility.outputType = 0;
		}

	}
}

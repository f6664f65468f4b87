package edu.solrovex.cs.classque.common;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

// Debug logging for server, teacher and student.
//
// Logging is only done for the levels whose useLog... flag is true.
// The log file is opened on the first logged line and appended to; its name
// is built from the prefix set with setFilenamePrefix(...), the level and the
// current time.  Each line is prefixed with the date and time in milliseconds.
// If the log file cannot be opened, all logging is turned off.

public class ClassqueDebug implements ClassqueValues {
	private static final int SERVER_ID = 0;
	private static final int TEACHER_ID = 1;
	private static final int STUDENT_ID = 2;

	private static boolean useLogServer = false;
	private static boolean useLogTeacher = false;
	private static boolean useLogStudent = false;
	private static boolean useRelativeBase = true;

	private static DataOutputStream logOutputStream = null;
	
	private static String logFilenameExtension = ".txt";
	private static String logFilenameDebug = "_debug_log_";
	private static String logDirectory = "logs";
	private static String logFilenameBase = "D:\\eclipse-classque\\"+logDirectory;
	private static String logFilenamePrefix = "unnamed-course";

	private static File makeLogFile(int id) {
		String idString = "__";
		if (id == SERVER_ID)
			idString = "server";
		else if (id == TEACHER_ID)
			idString = "teacher";
		else if (id == STUDENT_ID)
			idString = "student";
		return new File(logFilenameBase, logFilenamePrefix + "_" + idString
				+ logFilenameDebug + ClassqueUtility.getNowString()
				+ logFilenameExtension);
	}

	public static void setFilenamePrefix(String prefix) {
		logFilenamePrefix = prefix;
	}

	public static void logLineServer(String line) {
		if (!useLogServer)
			return;
		logLine(SERVER_ID, line);

	}

	public static void logLineStudent(String line) {

		if (!useLogStudent)
			return;
		logLine(STUDENT_ID, line);

	}

	public static void logLineTeacher(String line) {

		if (!useLogTeacher)
			return;
		logLine(TEACHER_ID, line);

	}

	private static void makeRelativeBase(String path) throws Exception {

// The log directory is placed beside the directory the path resolves to.
		File f = new File(path);
		File canf = f.getCanonicalFile();
		File parent = canf.getParentFile();
		File base = new File(parent, logDirectory);
		logFilenameBase = base.toString();
	}

	private static void logLine(int id, String line) {
		Date date = new Date();
		long time = date.getTime();
		String dateString = date.toString() + '`' + time;
 
		if (logOutputStream == null) {
			try {
				if (useRelativeBase)
					makeRelativeBase("");
				File fileBase = new File(logFilenameBase);
				fileBase.mkdirs();
				File file = makeLogFile(id);
				logOutputStream = new DataOutputStream(new FileOutputStream(
						file, true));
			} catch (Exception e) {
				useLogStudent = false;
				useLogTeacher = false;
				useLogServer = false;
				return;
			}
		}
		try {
			line = dateString + '`' + line + "\r\n"; 
			logOutputStream.write(line.getBytes());
		} catch (Exception e) {
			try {
				logOutputStream.close();
			} catch (Exception closeEx) {
			}
			logOutputStream = null;
			return;
		}
	}
}

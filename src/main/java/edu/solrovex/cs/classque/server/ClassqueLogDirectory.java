package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.ClassqueUtility;

import java.io.DataOutputStream;
import java.io.File;

/**
 * Class responsible for locating log files.  One of these
 * objects makes the File for a single log file
 */
public class ClassqueLogDirectory
{
	// default filename prefix, can be set by setFilenamePrefix
	private static String logFilenamePrefix = "unnamed-course";

	// if this flag is set the log file base will look like:
	// <parent-of-working-directory>/logs/<filename>
	// If it is not set, the log file base will look like:
	// D:\eclipse-classque\logs\<filename>
	private static boolean useRelativeBase = true;

	// the log file
	private File logFile;

	// used to write to log file
	private DataOutputStream logOutputStream = null;

	// default filename extension for log file
	private String logFilenameExtension = "_log.txt";

	// the subdirectory name
	private String logDirectory = "logs";

	// absolute base of log files
	private String logFilenameBase = "D:\\eclipse-classque\\"+logDirectory;

	// used to make filename
	private String idString;

	// error flag
	private boolean errorFlag = false;


	/**
	 * Constructor sets identifier and extension for file
	 *
	 * @param id log filename identifier
	 * @param ext log filename extension
	 */
	public ClassqueLogDirectory(String id, String ext)
	{
		this.idString = id;
		logFilenameExtension = ext;
		// makeLogFile reads idString and logFilenameExtension, so both must be assigned before
		// this call.
		logFile = makeLogFile();
	}


	public File getLogFile()
	{
		return logFile;
	}


	/**
	 * get error flag
	 */
	public boolean errorFlag()
	{
		return errorFlag;
	}


	/**
	 * Make File object (not opened for writing) upon construction
	 */
	private File makeLogFile()
	{
		// global log directory: create if it does not exist
		if (logOutputStream == null)
		{
			// If anything below throws, the object keeps a null log file and errorFlag stays true
			// for its lifetime.
			try
			{
				// make sure the log directory exists
				if (useRelativeBase)
					makeRelativeBase("");
				// mkdirs also creates missing parents and changes nothing when the directory
				// already exists.
				File fileBase = new File(logFilenameBase);
				fileBase.mkdirs();
			}
			catch(Exception ex)
			{
				// The message is printed only outside applet mode, but the error flag is set and
				// null returned either way.
				if (!ClassqueUtility.appletFlag)
				{
					System.out.println("!!! Error creating log file");
				}
				errorFlag = true;
				return null;
			}
		}

		// A null extension makes the id the whole filename; otherwise prefix "cs", id "srv" and
		// "_log.txt" give "cs_srv_<now>_log.txt".
		if (logFilenameExtension == null)
			return new File(logFilenameBase,idString);
		else
			return new File(logFilenameBase,
				logFilenamePrefix + "_" +
				idString + "_" + ClassqueUtility.getNowString() + logFilenameExtension);
	}

	/**
	 * Sets the filename prefix for future new ClassqueLogDirectory
	 * objects
	 *
	 * @param filenamePrefix the new filename prefix
	 */
	public static void setFilenamePrefix(String filenamePrefix)
	{
		// Static and read only in makeLogFile, so only objects constructed after this call use the
		// new prefix.
		logFilenamePrefix = filenamePrefix;
	}


	/**
	 * @param base path whose canonical parent holds the log directory
	 */
	private void makeRelativeBase(String base) throws Exception
	{
		// <parent-directory>/<logDirectory>/*

		// get the parent directory path
		File file = new File(base);
		// The canonical form of "" is the working directory, so base "" yields
		// <parent-of-working-directory>/logs.
		File canFile = file.getCanonicalFile();
		File parent = canFile.getParentFile();

		// log directory below the parent directory
		File base1 = new File(parent,logDirectory);
		logFilenameBase = base1.toString();
	}

}

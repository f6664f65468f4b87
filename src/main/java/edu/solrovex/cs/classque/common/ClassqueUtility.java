package edu.solrovex.cs.classque.common;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class contains several utility routines.  All methods are static.
 */
public class ClassqueUtility implements ClassqueValues {

	/** In getUsername, this is the environment variable naming the user's
	 * home directory under Windows.
	 */
    private static final String PROFILE_STRING = "USERPROFILE";
    /**
     * This is checked only after PROFILE_STRING gives no user name.
     */
    private static final String HOME_STRING = "HOME";

    /** In getUsername, if this is true, environment variables such
     * as PROFILE_STRING and HOME_STRING are used to find the name of the user's
     * home directory. 
     */
    private static final boolean USE_ENV = true;

    /** In getUsername, this is the name of a file that is checked before
     * the file name given by FILENAME_2 (see below) is checked.
     */
	private static final String FILENAME_1 = "Z:\\working\\java\\myname.txt";

    /** In getUsername, this is the second file checked for the user name.
     */
    private static final String FILENAME_2 = "/users/someuser/temp/myname";

    /**
     * This grows by doubling in getBlanksString and is never shrunk.
     */
    private static String blanksString = "";
    /**
     * Hours, seconds and milliseconds are not zero-padded by this pattern. For example 5 seconds
     * and 7 ms print as "5.7".
     */
    private static SimpleDateFormat millisecondTime = new SimpleDateFormat("MMMM d, yyyy H:mm:s.S");
    private static DecimalFormat format = null;

    /** This variable is used to store the name of the resume file. */
    private static String resumeFilename = null;

    /** This variable holds an object that returns strings unchanged. */
    public static StringGetter simpleGetter = new IdentityGetter();

    public static boolean useSignout = false;

    public static String resumeVersion = null;

    public static JFrame lastResumeInfoFrame = null;

    /** This variable is true if the program is operating in debug mode. */
    public static boolean debugMode = false;

    /** Setting this to true enables the new student gui. */
    public static boolean useNewStudentGui = true;

    public static String preparedQueriesFilename = "queries.txt";
    public static String studentsFilename = "students.txt";
    public static String teacherReportConfigurationFilename = "classquereportconfig.txt";
    public static String teacherReportConfigurationFilenameNext = "classquereportconfignext.txt";
    public static String reportConfigurationFile = "cqreportconfig.txt";
    public static String reportConfigurationFileNext = "cqreportconfigtoday.txt";
    public static String picturesDirectory = "pictures";
    public static String imageDirectory = "images";
    public static long playbackDelay = 200;
    public static long fastPlaybackDelay = 10;
    public static long playbackEndDelay = 1000;

    /** This is the source (environment variable or filename) for the user name. */
    private static String usernameSource = null;

    /** Record the current time here. */
    private static String nowString = null;      // format: yyyy_MM_dd_HH_mm_ss_SSS

    /** This is the expected length of the now string. */
    public final static int NOW_LENGTH = 23;

    /** Use system output right now. */
    public static int outputType = 0;

    /** Destination for debug output when outputType is 1. */
    public static DebugOutput debugOutput = null;

    /** True when running as an applet, where file access is not allowed. */
    public static boolean appletFlag = false;

    
	/** Get the current resume file.
     * @return the resume filename.
     */
	public static String getResumeFilename() {
		return resumeFilename;
	}

	/** Set the current resume file.
	 * @param fn  the resume filename.
	 */
	public static void setResumeFilename(String fn) {
		resumeFilename = fn;
	}

	/** Find out where the pictures directory is.
	 * @return the pictures directory.
	 */
	public static String getPicturesDirectory() {
		return picturesDirectory;
	}

	/** Find out where the image directory is.
	 * @return the image directory.
	 */
	public static String getImageDirectory() {
		return imageDirectory;
	}

	/** Find out what date and time it is.
	 * @return the recorded time in the format yyyy_MM_dd_HH_mm_ss_SSS
	 *
	 */
	public static synchronized String getNowString() {
		// The time is taken once and then reused until resetNowString, so every caller in between
		// gets the same stamp. Synchronization keeps the lazy creation to a single call.
		if (nowString == null) {
			nowString = getNowStringCreate();
		}
		return nowString;
	}
	
	/** Reset the current time in preparation for recording a new time of day. */
	public static synchronized void resetNowString() {
		nowString = null;
	}

	/** Get the date part (yyyy_MM_dd_) of the recorded time. */
	public static synchronized String getTodayString() {
		if (nowString == null) {
			nowString = getNowStringCreate();
		}
		// The first 11 characters are the year, month and day with the trailing underscore. This
		// relies on a four-digit year.
		return nowString.substring(0,11);
	}

	/** Find out the actual current time.
	 * 
	 * @return the current time as a string in the format yyyy_MM_dd_HH_mm_ss_SSS
	 */
	public static String getNowStringCreate() {
		Calendar cal = Calendar.getInstance();
		long ms = System.currentTimeMillis();
		cal.setTimeInMillis(ms);
		// This keeps only the millisecond part, 0 to 999, which threeDigits pads. For example 7
		// becomes "007".
		ms = ms % 1000;

		// With a four-digit year, the fields are 4+2+2+2+2+2+3 digits plus 6 underscores, which
		// gives the 23 characters of NOW_LENGTH.
		String now = new StringBuilder() 
				.append(cal.get(Calendar.YEAR))
				.append("_")
				.append(twoDigits(cal.get(Calendar.MONTH)+1))
				.append("_")
				.append(twoDigits(cal.get(Calendar.DAY_OF_MONTH)))
				.append("_")
				.append(twoDigits(cal.get(Calendar.HOUR_OF_DAY)))
				.append("_")
				.append(twoDigits(cal.get(Calendar.MINUTE)))
				.append("_")
				.append(twoDigits(cal.get(Calendar.SECOND)))
				.append("_")
				.append(threeDigits(ms)).toString();

		return now;
	}

	/** Convert a number to a two digit string.
	 * 
	 * @param yr  the number to convert
	 * @return the two digit string
	 */
	private static String twoDigits(int yr) {
		String str = new StringBuilder().append(yr).toString();
		// This pads with at most one zero. Values 0 to 99 come out as two digits.
		if (str.length() < 2) {
			str = new StringBuilder("0").append(str).toString();
		}
		return str;
	}

	/** Convert a number to a three digit string.
	 * 
	 * @param num  the number to convert
	 * @return the three digit string
	 */
	private static String threeDigits(long num) {
		String str = new StringBuilder().append(num).toString();
		// This pads with at most two zeros, so only values 0 to 999 come out as three digits.
		if (str.length() < 3) {
			str = new StringBuilder("0").append(str).toString();
		}
		if (str.length() < 3) {
			str = new StringBuilder("0").append(str).toString();
		}
		return str;
	}

	/** This method finds the user's name, as given in either a file or
     * an environment variable.
     * 
     * @return the user name.
     */
    public static String getUsername() {
		return getUsername(FILENAME_1, FILENAME_2, USE_ENV, PROFILE_STRING, HOME_STRING);
	}
	
    /** This method finds the user's name, as given in either a file or
     * an environment variable.
     * 
     * @param filename first place to look for the user name
     * @param profile an environment variable defining the name of the
     *  user's home directory, from which the user name will be taken
     * @return the user name.
     */
    public static String getUsername(String filename, String profile) {
		// Here the file is checked before the environment. Only the first blank, tab or newline
		// separated token of the file is used.
		if (filename != null) {
			String contents = readFileTryResource(filename);
			if (contents != null) {
				try {
					StringTokenizer stk = new StringTokenizer(contents, " \n\r\t");
					usernameSource = filename;
					// For a file with no token, nextToken throws. The exception is caught and the
					// lookup falls through to the environment variable.
					return stk.nextToken();
				}
				catch (Exception e) {
					// fall through
				}
			}
		}
        if (profile != null) {
			try {
				String env = System.getenv(profile);
				usernameSource = profile;
				return getUsernameFromEnv(env);
	        }
	        catch (Exception e) {
	        	return null;
	        }
		}
        return null;
	}

	public static String getUsernameSource() {
		return usernameSource;
	}

	/**
	 * This is used to get a user name from an environment variable.
	 */
	private static String getUsernameFromEnv(String env) {
		String separator = System.getProperty("file.separator");
        if (env == null) {
        	return null;
        }
		// The user name is the last path component of the home directory. For example, with
		// separator "/", "/home/u1" gives "u1". A value with no separator, or one ending with a
		// separator, gives null.
		int ind = env.lastIndexOf(separator);
		if (ind == -1) {
			return null;
		}
		String username = env.substring(ind+1);
		if (username.length() == 0) {
			return null;
		}
		return username;
	}

	/** This method finds the user's name, as given in either a file or
     * an environment variable.
     * 
     * @param filename1 first place to look for the user name
     * @param filename2 second place to look for the user name
     * @param useEnv  if this option is true, various environment variables
     *  specified in the other parameters are used
     * @param profile1 an environment variable defining the name of the
     *  user's home directory, from which the user name will be taken
     * @param profile2 an environment variable defining the name of the
     *  user's home directory, from which the user name will be taken; this variable
     *  will be checked only after profile1 variable
     * @return the user name, or null if none was found
     */
	private static String getUsername(String filename1, String filename2, boolean useEnv, String profile1, String profile2) {
		FileInputStream fis = null;
		// This overload tries the environment variables before any file, which is the reverse of
		// the two-argument overload. profile2 is tried only when profile1 gives no name.
		if (useEnv) {
			try {
				String env = System.getenv(profile1);
				String userName = getUsernameFromEnv(env);
				if (userName == null) {
					env = System.getenv(profile2);
					userName = getUsernameFromEnv(env);
					if (userName == null) {
						// fall through
					}
					else {
						usernameSource = profile2;
						return userName;
					}
				}
				else {
					usernameSource = profile1;
					return userName;
				}
	        }
	        catch (Exception e) {

	        }
	    }
		try {
			try {
				fis = new FileInputStream(filename1);
				usernameSource = filename1;
			}
			catch (Exception e) {
				// filename2 is opened only when filename1 cannot be opened. usernameSource records
				// whichever file was opened.
				fis = new FileInputStream(filename2);
				usernameSource = filename2;
			}
			byte[] buffer = new byte[100];
			// This is a single read of at most 100 bytes. For an empty file, numRead is -1, the
			// String constructor throws, and the method returns null.
			int numRead = fis.read(buffer);
			String userName = new String(buffer, 0, numRead);
			StringTokenizer stk = new StringTokenizer(userName, " \n\r\t");
			if (!stk.hasMoreTokens()) {
				return null;
			}
			return stk.nextToken();
		}
        catch (Exception e) {
        	return null;
        }
		finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** This method generates a list of integers from a string that
	 * defines the list.
	 * 
	 * @param s  a string containing a list of integers separated by commas
	 * @return an array of the corresponding integers
	 */
	public static int[] getIntListFromString(String s) {
		if (s == null) {
			return null;
		}
		// StringTokenizer skips empty items, so "1,,2" gives {1,2}. Blanks are not trimmed, so "1,
		// 2" fails to parse and the whole list is null.
		StringTokenizer stk = new StringTokenizer(s, ",");
		if (!stk.hasMoreTokens()) {
			return null;
		}
		int[] list = new int[stk.countTokens()];
		try {
			for (int i=0; i<list.length; i++) {
				list[i] = Integer.parseInt(stk.nextToken());
			}
		}
		catch (NumberFormatException e) {
			return null;
		}
		return list;
	}

	/** This is a debugging method that prints out the stack trace. */
	public static void showStackTrace() {
		Throwable th = new Throwable();
		StackTraceElement[] traces = th.getStackTrace();
		System.out.println("Stack trace has length "+traces.length);
		for (int i=0; i<traces.length; i++) {
			System.out.println(traces[i]);
		}
	}

    /** Read a file from a resource or from the disk.
     * 
     * @param fileName the resource or file name
     * @return the file contents, or null if unsuccessful
     */
    public static String readFileTryResource(String fileName) {
    	// The lookup order is: resource relative to this package, then resource at the classpath
    	// root, then a file on disk.
    	String s = readFileFromResource(fileName);
    	if (s != null) {
    		return s;
    	}
    	s = readFileFromResource("/"+fileName);
    	if (s != null) {
    		return s;
    	}
    	return readFile(fileName);
    }
    
    public static String readFileTryResourceLast(String fileName) {
    	// Same sources as readFileTryResource, but the disk file comes first, so a local file
    	// takes priority over a bundled resource.
    	String s = readFile(fileName);
    	if (s != null) {
    		return s;
    	}
    	s = readFileFromResource(fileName);
    	if (s != null) {
    		return s;
    	}
    	s = readFileFromResource("/"+fileName);
    	if (s != null) {
    		return s;
    	}
    	return null;
    }
    
    /** Read from a resource.
     * 
     * @param fileName the resource name
     * @return the file contents as a string, or null if unsuccessful
     */
    private static String readFileFromResource(String fileName) {
    	BufferedInputStream dis = null;
    	try {
    		// A name without a leading "/" is resolved relative to this class's package. A missing
    		// resource fails when available() is called, and the method then returns null.
    		dis = new BufferedInputStream(ClassqueUtility.class.getResourceAsStream(fileName));
    		int size = dis.available();
    		byte[] b = new byte[size];
    		int numRead = dis.read(b);
    		if (numRead != size) {
    			return null;
    		}
    		return new String(b);
    	}
    	catch (Exception e) {
    		return null;
    	}
    	finally {
    		if (dis != null) {
    			try {
    				dis.close();
    			} catch (Exception e) {
    			}
    		}
    	}
    }
    
	/** Read a text file, trying to return the entire contents as a string.
	 * 
	 * @param filename  the full path of a file to be read
	 * @return the entire contents of the file as a string
	 */
	public static String readFile(String filename) {
		File file = new File(filename);
		byte[] b;
		try {
			// A missing file has length 0 here, and the open below then fails with an IOException,
			// which returns null. A length that overflows int makes the array allocation throw,
			// which also returns null.
			b = new byte[(int)file.length()];
		}
		catch (Exception e) {
			return null;
		}
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(file));
			dis.readFully(b);
			// The bytes are decoded with the platform default charset.
			return new String(b);
		} catch (IOException e) {
			return null;
		}
		finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Write a string to a file.
	 * 
	 * @param filename
	 * @param contents
	 * @return true if successful, false if not
	 */
	public static boolean writeFile(String filename, String contents) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filename);
			// The file is overwritten, and the text is encoded with the platform default charset.
			// A null filename or null contents returns false.
			out.write(contents.getBytes());
			out.close();
		}
		catch (IOException e) {
			return false;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			try {
				out.close();
			} catch (Exception e2) {
			}
		}
		return true;
	}
	
	/** This method appends a string to the contents of a file.
	 * 
	 * @param filename the name of the file being appended to
	 * @param contents  the new string to be appended
	 * @return false if an I/O error occurred, true otherwise
	 */
	public static boolean writeFileAppend(String filename, String contents) {
		FileOutputStream out = null;
		try {
			// Opening with true appends to an existing file or creates a new one.
			out = new FileOutputStream(filename, true);
			out.write(contents.getBytes());
			out.close();
		}
		catch (IOException e) {
			try {
				out.close();
			} catch (Exception e2) {
			}
			return false;
		}
		catch (Exception e) {
			return true;
		}
		finally {
			try {
				out.close();
			} catch (Exception e2) {
			}
		}
		return true;
	}
	
	/** Place a string in quotes if it contains blanks.
	 * 
	 * TODO: remove
	 * 
	 * @param str  a string to be placed in quotes if it contains spaces
	 * @return the same string, possibly surrounded with quotes
	 */
	public static String quoteStringIfNecessary(String str) {
		if (str.indexOf(" ") == -1) {
			return str;
		}
		return new StringBuilder("\"").append(str).append("\"").toString();
	}
	
	/** This is a utility method that takes a string of blank-separated tokens
	 * and returns the part after the second blank, up to any backquote.
	 * 
	 * @param line  the line to have parts extracted
	 */
	public static String getCommandString(String line) {
		// The third blank-separated part runs to the first backquote and may itself hold blanks.
		// For example "x y some text`init" gives "some text".
		int pos = line.indexOf(" ");
		if (pos == -1) {
			return "";
		}
		line = line.substring(pos+1);
		pos = line.indexOf(" ");
		if (pos == -1) {
			return "";
		}
		line = line.substring(pos+1);
		pos = line.indexOf('`');
		if (pos == -1) {
			return line;
		}
		return line.substring(0,pos);
	}

	/** This is a utility method that returns the part of a line after the
	 * backquote that follows the second blank, or "" if there is none. */
	public static String getCommandInitializer(String line) {
		// For example "x y text`init" gives "init". The result is "" when there is no backquote
		// after the second blank.
		int pos = line.indexOf(" ");
		if (pos == -1) {
			return "";
		}
		line = line.substring(pos+1);
		pos = line.indexOf(" ");
		if (pos == -1) {
			return "";
		}
		line = line.substring(pos+1);
		pos = line.indexOf('`');
		if (pos == -1) {
			return "";
		}
		return line.substring(pos+1);
	}

	/** This is a utility method that checks whether the command initializer is "true". */
	public static boolean getCommandInitializerBoolean(String line) {
		line = getCommandInitializer(line);
		return line.equals("true");
	}

    /** Get an integer from a string.
     * 
     * @param str  string representing a number
     * @param defaultValue returned if a valid integer cannot be found
     * @return the integer, if one can be obtained, else defaultValue
     */
    public static int getNumber(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        }
        catch (Exception e) {
            return defaultValue;
        }
    }
    
    /** Get an integer from a string.
     * 
     * @param str string representing a number
     * @return the integer, if one can be obtained, otherwise -1
     */
    public static int getNumber(String str) {
        return getNumber(str, -1);
    }
    
    /** Read an integer from a text file.
     * 
     * @param filename a resource or name of a text file to be read
     * @return the integer, if one can be obtained, otherwise -1
     */
    public static int getNumberFromFile(String filename) {
        String str = readFileTryResource(filename);
        return str == null ? -1 : getNumber(str.trim());
    }
    
    /** Get the first number from a string of blank separated parts.
     * 
     * TODO: factor out common part, remove duplicate code
     * 
     * @param str string of numbers separated by blanks
     * @return the first integer, if one can be obtained, otherwise -1
     */
    public static int getNumber1(String str) {
        // A string with no blank returns -1, even when the whole string is a number.
        int pos = str.indexOf(" ");
        if (pos == -1) {
            return -1;
        }
        str = str.substring(0,pos);
        return getNumber(str);
    }

    /** Get the second number from a string of blank separated parts.
     * 
     * TODO: factor out common part, remove duplicate code
     * 
     * @param str string of numbers separated by blanks
     * @return the second integer, if one can be obtained, otherwise -1
     */
    public static int getNumber2(String str) {
        int pos = str.indexOf(" ");
        if (pos == -1) {
            return -1;
        }
        // Everything after the first blank is parsed, so "3 4" gives 4, but "3 4 5" gives -1.
        str = str.substring(pos).trim();
        return getNumber(str);
    }

    /** Get a two-dimensional array of integers from a string.
     * The string contains numbers separated by blanks, and
     * rows are separated by commas.
     * 
     * TODO: there is some duplication with getIntListFromString.
     * 
     * @param line the string containing the array
     * @return the two-dimensional int array
     */
    public static int[][] get2DimArray(String line) {
        StringTokenizer stkrows = new StringTokenizer(line, ",");
        int rows = stkrows.countTokens();
        if (rows == 0) {
            return null;
        }
        String rowToken = stkrows.nextToken();
        StringTokenizer stkcols = new StringTokenizer(rowToken, " ");
        // The first row fixes the column count, and every later row must match it or the result is
        // null. For example "1 2,3 4" gives {{1,2},{3,4}}.
        int cols = stkcols.countTokens();
        if (cols == 0) {
            return null;
        }
        int[][] list = new int[rows][cols];
        int row = 0;
        try {
            do {
                for (int i=0; i<cols; i++) {
                    list[row][i] = Integer.parseInt(stkcols.nextToken());
                }
                row++;
                if (row >= rows) {
                    return list;
                }
                rowToken = stkrows.nextToken();
                stkcols = new StringTokenizer(rowToken, " ");
                if (stkcols.countTokens() != cols) {
                    return null;
                }
            } while (true);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /** This is a utility routine for parsing resource files.
     * 
     * @param line a string presumably representing a line of exactly two tokens
     * @return the two parts of the line as a two component string array, or null if
     *  the result would not have two parts
     */
    public static String[] parse2Strings(String line) {	
        String[] tokens = new String[2];
        if (line == null) {
        	return null;
        }
        line = line.trim();
        if (line.startsWith(";")) {
        	return null;
        }
        // The line is split at the first blank only, so the second part may hold blanks. For
        // example "key a b" gives {"key", "a b"}. Lines starting with ";" count as comments and
        // return null.
        int pos = line.indexOf(" ");
        if (pos == -1) {
            return null;
        }
        tokens[0] = line.substring(0,pos);
        tokens[1] = line.substring(pos).trim();
        if (tokens[1].length() == 0) {
        	return null;
        }
        return tokens;
    }
    
    /** Get a line that does not contain
     * any embedded newline characters.  Tabs are expanded to blanks and all
     * newlines in the string are replaced with the separator character.
     * 
     * @param str  the string to be converted to one line
     * @return the converted line
     */
    public static String convertToLine(String str, char separator) {
    	str = tabToBlanks(str);
    	str = str.replace('\n', separator);
    	return str;
    }
    
    /** This method converts a string to one that does not contain
     * any tab characters.   All tabs become a proper number of blanks
     * so they are evenly spaced.
     * 
     * @param str  input string
     * @return the input string, with any tabs converted to blanks
     */
    private static String tabToBlanks(String str) {
    	int pos = 0;
    	if (str.indexOf('\t') == -1) {
    		return str;
    	}
    	StringBuilder sb = new StringBuilder();
    	for (int i=0; i<str.length(); i++) {
    		char c = str.charAt(i);
    		if (c == '\t') {
    			// Tab stops fall every 8 columns. At column 3 a tab adds 5 blanks, and at column 8
    			// it adds 8. Both \n and \r restart the column count at 0.
    			int numBlanks = 8 - (pos % 8);
    			for (int j=0; j<numBlanks; j++) {
    				sb.append(' ');
    			}
    			pos += numBlanks;
    		}
    		else {
    			sb.append(c);
    			if (c == '\n' || c == '\r') {
    				pos = 0;
    			}
    			else {
    				pos++;
    			}
    		}
    	}
    	return sb.toString();
    }
    
    /** Show the contents of the array.  This routine is intended
     * for debugging.
     * 
     * @param arr array whose contents are to be printed
     */
    public static void showTheArray(int[] arr) {
    	for (int i=0; i<arr.length; i++) {
    		System.out.print(""+arr[i]+" ");
    	}
    	System.out.println();
    }

    /** This routine puts a value in a random free slot (marked -1) of a
     * partially filled permutation.
     * 
     * TODO: remove
     * 
     * @param rand
     * @param list
     * @param val
     */
    private static void nextPermutation(Random rand, int[] list, int val) {
    	// When val is placed, slots for val through n are still free, which is n-val+1 slots; skip
    	// picks one of them. For n=5 and val=2, four slots are free and skip is 0 to 3. Each value
    	// is placed exactly once, so the result holds every integer from 1 to n.
    	int skip = rand.nextInt(list.length-val+1);
    	for (int i=0; i<list.length; i++) {
    		if (list[i] == -1) {
    			if (skip == 0) {
    				list[i] = val;
    				return;
    			}
    			skip--;
    		}
    	}
    }

    /** This routine generates a random permutation of integers 1 through n.
     * 
     * TODO: remove
     * 
     * @param n the maximum integer in the permutation
     * @return the random permutation
     */
    public static int[] randomPermutation(int n) {
    	Random rand = new Random();
    	int[] list = new int[n];
    	// Initialize to -1 to say there are no values yet.
    	for (int i=0; i<n; i++) {
    		list[i] = -1;
    	}
    	for (int i=1; i<=n; i++) {
    		nextPermutation(rand, list, i);
    	}
    	return list;
    }

    /**
     * This routine splits a string into parts using a simple separator.
     * 
     * @param s the string to be split
     * @param sep the character used between string parts
     * @return a list of substrings, in order
     */
    public static ArrayList<String> parseIntoTokens(String s, char sep) {
    	ArrayList<String> list = new ArrayList<String>();
    	String token;
    	int pos = 0;
    	// Empty parts between separators and at the start are kept, but a trailing empty part is
    	// dropped. For example "a,,b," gives ["a", "", "b"], and "" gives an empty list.
    	while (pos < s.length()) {
    		int pos1 = s.indexOf(sep, pos);
    		if (pos1 == -1) {
    			token = s.substring(pos);
    			if (token.length() > 0) {
    				list.add(token);
    			}
    			return list;
    		}
    		token = s.substring(pos,pos1);
    		list.add(token);
    		pos = pos1+1;
    	}
    	return list;
    }

    /** This routine replaces backquotes with newlines and then encodes the
     * result with encodeAnnotation.
     * 
     * TODO: remove
     * 
     * @param s  a string to encode.
     */
    public static String encodeSeparators(String s) {
    	s = s.replace('`', '\n');
    	s = ClassqueUtility.encodeAnnotation(s);
    	return s;
    }
    
    /** This routine decodes an encoded string and then replaces newlines
     * with backquotes.
     * TODO: remove
     * 
     * @param s string to decode.
     * @return string with the decoded annotations and backquote record separators.
     */
    public static String decodeSeparators(String s) {
    	s = ClassqueUtility.decodeAnnotation(s);
    	s = s.replace('\n', '`');
    	return s;
    }
    
    /** This method encodes a string that may contain tab and newline characters.
     * Tabs are replaced with blanks, exclamation marks ("!") are replaced
     * with "!!", and newline characters are replaced with "! ".
     * 
     * TODO: remove
     * 
     * @param str the string to be encoded
     * @return the encoded string
     */
    public static String encodeAnnotation(String str) {
    	// Tabs become blanks first because decodeAnnotation uses the tab as a temporary marker.
    	// "!" is doubled before newlines become "! ", so the inserted markers are not doubled as
    	// well. For example "a!\nb" becomes "a!!! b".
    	str = str.replace('\t', ' ');
    	str = str.replace("!", "!!");
    	str = str.replace("\n", "! ");
    	return str;
    }
    
    /** This method decodes a string that is encoded.
     * 
     * TODO: remove
     * 
     * @param str the encoded string that is to be decoded back into the original string
     * @return the original string, before it was encoded
     */
    public static String decodeAnnotation(String str) {
    	// The order of these three replacements matters. "!!" is first turned into a tab, which
    	// encodeAnnotation never leaves in its output, so the "!" of a doubled pair is not read as
    	// the start of "! ". For example "a!!! b" becomes "a\t! b", then "a\t\nb", then "a!\nb".
    	str = str.replace("!!", "\t");
    	str = str.replace("! ", "\n");
    	str = str.replace('\t', '!');
    	return str;
    }
    
    /** This routine finds any multiple blank sequences in a string,
     * and replaces them with the desired replacement string.
     * 
     * @param line a string
     * @param rep to replacement for any multiple blank sequences in line
     * @return the converted string
     */
    public static String replaceMultipleBlanks(String line, String rep) {
        // A line with no double blank is returned unchanged, even if it starts with a blank.
        if (line.indexOf("  ") == -1) {
            return line;
        }
    	StringBuilder sb = new StringBuilder();
        // Starting as true makes a blank at the very start of the line become rep. Once the line
        // holds at least one double blank, every blank in a run of two or more becomes rep, and a
        // lone blank between other characters stays a blank. For example "a  b c" becomes "a" rep
        // rep "b c".
        boolean lastWasBlank = true;
    	for (int i=0; i<line.length(); i++) {
    		char c = line.charAt(i);
    		if (c != ' ') {
    			sb.append(c);
    			lastWasBlank = false;
    		}
    		else {
    			if (lastWasBlank) {
    				sb.append(rep);
    			}
    			else if (i < line.length()-1 && line.charAt(i+1) == ' ') {
    				// start of a run of blanks
    				sb.append(rep);
    			}
    			else {
    				sb.append(' ');
    			}
    			lastWasBlank = true;
    		}
    	}
    	return sb.toString();
    }

    /** This method maps text to html, replacing multiple blanks with &nbsp;
     * and backquotes with <br>.
     * 
     * @param line a string to be converted to HTML for a text element
     * @return converted string
     */
    public static String convertToHTMLSmart(String line) {
        // The angle brackets are escaped before &nbsp; and <br> are inserted, so the generated
        // markup is not escaped as well.
        line = line.replace("<", "&lt;");
        line = line.replace(">", "&gt;");
        line = replaceMultipleBlanks(line, "&nbsp;");
        line = line.replace("`", "<br>");
    	return line;
    }
    
    /** Convert a string to HTML.
     * This escapes < and >, replaces blanks with &nbsp; and backquotes with <br>.
     * @param line input string
     * @return the converted string, or null if line is null
     */
    public static String convertToHTML(String line) {
        if (line == null) {
        	return null;
        }
        line = line.replace("<", "&lt;");
        line = line.replace(">", "&gt;");
        line = line.replace(" ", "&nbsp;");
        line = line.replace("`", "<br>");
    	return line;
    }
    
    /** Convert an html string back to text.
     * 
     * @param line input string
     * @return input with various html characters replaced with text-field 
     *  equivalent ones
     */
    public static String convertFromHtml(String line) {
    	String htmlString = "<html>"; 
    	String lessThan = "&lt;";
        if (line.startsWith(htmlString)) {
    		line = line.substring(htmlString.length());
    	}
    	// "<br>" is turned into a newline before the entities are decoded. This way text that was
    	// escaped as "&lt;br&gt;" comes back as a literal "<br>", not as a line break.
    	line = line.replace("<br>", "\n");
    	line = line.replace("&nbsp;", " ");
    	line = line.replace("&gt;", ">");
    	line = line.replace(lessThan, "<");
    	return line;
    }
    
	/** Decode an annotation and convert it to an HTML string.
     * 
     * @param ann string to convert to html, assumed to have been encoded
     *  with encodeAnnotation
     * @return decoded string, with newlines converted to <br>
     */
    public static String decodeAndConvertToHTML(String ann) {
    	ann = decodeAnnotation(ann);
    	ann = ann.replace('\n', '`');
        ann = convertToHTML(ann);
    	return ann;
    }

    /** Convert a flag to an integer.
     * 
     * @param f
     * @return 1 if the flag is true, zero if the flag is false
     */
    public static int booleanToInt(boolean f) {
    	if (f) {
    		return 1;
    	}
    	return 0;
    }
    
    /** This routine writes a string to console output with a stack trace.
     * 
     * @param message The message to be logged.
     */
    public static void logString(String message) {
    	try {
    		// The exception is thrown only to capture the current stack. Its first element is
    		// logString itself.
    		throw new Exception();
    	}
    	catch (Exception e) {
            System.out.println("String was: "+message);
    		StackTraceElement[] trace = e.getStackTrace();
    		for (int i=0; i<trace.length; i++) {
    			System.out.println(trace[i]);
                System.out.println("   class: "+trace[i].getClassName());
                System.out.println("   file:  "+trace[i].getFileName());
                System.out.println("   method:"+trace[i].getMethodName());
                System.out.println("   line:  "+trace[i].getLineNumber());
    		}
    	}
    }

    /** This routine extracts the number from an answer end string
     * of the form [n] where n is the number of the answer.
     * 
     * @param answerEndString a string starting with a bracketed answer number
     * @return the answer number, for example the n in [n]
     */
    public static int parseAnswerNumber(String answerEndString) {
    	if (!answerEndString.startsWith("[")) {
    		return -1;
    	}
    	answerEndString = answerEndString.substring("[".length());
    	int ind = answerEndString.indexOf("]");
    	if (ind == -1) {
    		return -1;
    	}
    	answerEndString = answerEndString.substring(0,ind);
    	try {
    		return Integer.parseInt(answerEndString);
    	}
    	catch (Exception e) {
    		return -1;
    	}
    }
    
    /** Return the current date and time.
     * 
     * @return the current date and time as a string.
     */
    public static String getDateString() {
    	return new StringBuilder().append(new Date()).toString();
    }
    
	/** This method shows a message at the center of the screen.
	 * 
	 * @param msg
	 */
	public static void showMessage(String msg) {
		JOptionPane.showMessageDialog(null, msg);
	}

	/** This method shows a message relative to a parent window.
	 * 
	 * @param msg
	 * @param parent parent window of the message dialog
	 */
	public static void showMessage(String msg, Component parent) {
		JOptionPane.showMessageDialog(parent, msg);
	}

	/** This method shows a message saying that operation was not allowed.
	 * 
	 * @param parent parent window of the message dialog
	 */
	public static void showFileAccessFailedMessage(Component parent) {
		String message = "Cannot access files from with the version";
		if (appletFlag) {
			message = "File I/O not allowed from applets";
		}
		showMessage(message, parent);
	}
	
	public static void debugOut(String message) {
		// outputType 0 prints to the console, and 1 goes to debugOutput when that is set. Any
		// other value drops the message.
		if (outputType == 0) {
			System.out.println(message);
		}
		else if (outputType == 1) {
			if (debugOutput != null) {
				debugOutput.println(message);
			}
		}
	}
	
	/** Get the file name part of a full path.
	 * 
	 * @param path full path of a file
	 * @return the file name with directory information removed
	 */
	public static String getFileFromPath(String path) {
		// "/" is checked first and "\\" only when there is no "/". So "a/b\\c" gives "b\\c".
		int ind = path.lastIndexOf('/');
		if (ind == -1) {
			ind = path.lastIndexOf('\\');
		}
		if (ind == -1) {
			return path;
		}
		return path.substring(ind+1);
	}
	
	/**
	 * @return true if input (string) is an integer.
	 */
	public static boolean isIntegerString(String input) {
	    try {
	        Integer.parseInt(input);
	        return true;
	    } catch(Exception e) {
	        return false;
	    }
	}
	
	/**
	 * Converts a string representation of the classHour to a double representation.
	 * 
	 * Format is h:mm, so 12:15 will return 12.25, and 8:30 will return 8.5
	 * 
	 * For improper formats or values, -1 is returned
	 * 
	 * @param classHour
	 * @return the hour as a double, or -1
	 */
	public static double hourStringToDouble(String classHour) {
	    if (classHour == null || classHour.isEmpty()) {
	        return -1;
	    }
	    
	    // For ":" on its own, split returns an empty array, which is caught by the length check.
	    // An empty hour, as in ":30", is not an integer and gives -1.
	    String[] times = classHour.split(":");
	    double result = 0;
	    
	    if (times.length == 0 || !isIntegerString(times[0])) {
	        return -1;
	    }
	    
	    try {
	        result = Integer.parseInt(times[0]);
	    } catch (NumberFormatException e) {
	        return -1;
	    }
	    if (result < 0 || result > 23)
	    	return -1;
	    
	    // Minutes that are missing or outside 0 to 59 are ignored and not rejected, so "8:75"
	    // gives 8.0.
	    if (times.length > 1 && isIntegerString(times[1])) {
	        int minutes = Integer.parseInt(times[1]);
	        if (minutes >= 0 && minutes < 60) {
	            result += minutes / 60.;
	        }
	    }
	    return result;
	}

	/**
	 * Pad, on the left, the string representation of m until
	 * it's the size specified by n
	 */
	public static String padRight(int m, int n) {
		// convert m to string, then pad to size
		return padRight(new StringBuilder().append(m).toString(), n);
	}
	
	/**
	 * Blanks are prepended until the length is n, which right-aligns m. A string already n or
	 * longer is returned unchanged.
	 */
	public static String padRight(String m, int n) {
		while (m.length() < n) {
			m = new StringBuilder(" ").append(m).toString();
		}
		
		return m;
	}
	
	/**
	 * Pad, on the right, the string representation of m until
	 * it's the size specified by n
	 */
	public static String padLeft(String m, int n) {
		// Blanks are appended until the length is n, which left-aligns m. A string already n or
		// longer is returned unchanged.
		while (m.length() < n) {
			m = new StringBuilder().append(m).append(" ").toString();
		}
		
		return m;
	}
	
	/** Create a string of a ratio as a fraction to two decimal points.
	 * 
	 * @param numerator
	 * @param denominator
	 * @return string representing the fraction
	 */
	public static String twoPlacesFraction(int numerator, int denominator) {
		// A zero denominator gives "" and not a number. Otherwise the result is rounded to two
		// places, so 1 and 3 give "0.33".
		if (denominator == 0)
			return "";
		// The DecimalFormat is created on first use and then shared by all later calls.
		if (format == null)
			format = new DecimalFormat("0.00");
		return format.format(((double)numerator) / denominator);
	}

	/**
	 * If html is at the start of the string, remove it and return the rest.
	 * 
	 * @param s
	 * @return the string without a leading "<html>"
	 */
	public static String removeLeadingHtml(String s) {
		// This check is case-sensitive, unlike removeHtmlStart.
		if (s.startsWith("<html>"))
			return s.substring(6);
		return s;
	}

	/**
	 * Get the trailing integer from a string.  Returns defaultValue if error.
	 */
	public static int getTrailingInteger(String input, int defaultValue) {
		String value = "";
		
		// Digits are collected backwards until the first non-digit, so "item42" gives 42. No
		// trailing digits, or too many digits to fit an int, gives defaultValue.
		for (int i = input.length() - 1; i >= 0; --i) {
			if (Character.isDigit(input.charAt(i))) {
				value = input.charAt(i) + value;
			}
			else {
				break;
			}
		}
		
		try {
			return Integer.parseInt(value);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Return a string with n whitespaces.
	 * @param n
	 * @return a string of n blanks
	 */
	public static String getBlanksString(int n) {
		if (ClassqueUtility.blanksString.length() >= n) {
			return ClassqueUtility.blanksString.substring(0, n);
		}
		
		while (ClassqueUtility.blanksString.length() < n) {
			// The length grows as 2L+1, so 0, 1, 3, 7, 15. A request for 10 blanks grows the
			// buffer to 15 and returns the first 10. Later requests up to 15 reuse the buffer
			// without growing it.
			ClassqueUtility.blanksString += ClassqueUtility.blanksString + " ";
		}
		return ClassqueUtility.blanksString.substring(0, n);
	}

	/** Indent all lines in a string including the first one by the desired number of blanks.
	 * Lines are implicit at the start of the string and after newlines.
	 * @param s
	 * @param indent
	 * @return indented string
	 */
	public static String indentAllLines(String s, int indent) {
		boolean addNewline = false;
		String indentString = getBlanksString(indent);
		// The final newline is taken off before the replacement and put back afterwards, so no
		// indent is left dangling after the last line. With indent 2, "a\nb\n" becomes "  a\n
		// b\n".
		if (s.endsWith("\n")) {
			addNewline = true;
			s = s.substring(0, s.length() - 1);
		}
		s = indentString + s.replace("\n", "\n" + indentString);
		if (addNewline) {
			s += "\n";
		}
		return s;
	}

	/** Indent succeeding lines in a string by the desired number of blanks, but none
	 * of the first line.
	 * @param s
	 * @param indent
	 * @return indented string
	 */
	public static String indentLines(String s, int indent) {
		boolean addNewline = false;
		String indentString = getBlanksString(indent);
		// The same trailing-newline handling as in indentAllLines, but the first line is not
		// indented. With indent 2, "a\nb" becomes "a\n  b".
		if (s.endsWith("\n")) {
			addNewline = true;
			s = s.substring(0, s.length() - 1);
		}
		s = s.replace("\n", "\n" + indentString);
		if (addNewline) {
			s += "\n";
		}
		return s;
	}

	/** Format the string into lines no longer than w characters.
	 * @param s
	 * @param w
	 * @return converted string
	 */
	public static String formatLine(String s, int w) {
		int pos;
		s = s.trim();
		if (s.length() <= w) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		
		while (s.length() > w) {
			// This breaks at the last blank at or before index w. Because s is trimmed, a blank is
			// never found at index 0, so every pass shortens s. For example, with w=10, "aaaa bbbb
			// cccc" becomes "aaaa bbbb" and "cccc".
			pos = findBlankBack(s, w);
			if (pos < 0) {
				// When no blank is found at or before w, the break moves to the first blank after
				// w. If there is no blank at all, the result is s.length(), so the rest is emitted
				// as one over-long line.
				pos = findBlankForward(s, w);
			}
			sb.append(s.substring(0, pos) + "\n");
			s = s.substring(pos).trim();
		}
		if (s.length() > 0) {
			sb.append(s);
		}
		
		s = sb.toString();
		
		// Strip any trailing newline.
		if (s.endsWith("\n")) {
			// A trailing newline appears only when the last break took all of the remaining text.
			s = s.substring(0, s.length() - 1);
		}
		
		return s;
	}
	
	/**
	 * Returns -1 when there is no blank from start down to index 0. Callers must pass start <
	 * s.length().
	 */
	private static int findBlankBack(String s, int start) {
		while (start >= 0) {
			if (s.charAt(start) == ' ') {
				return start;
			}
			--start;
		}
		return start;
	}
	
	/**
	 * Returns s.length() when there is no blank from start to the end.
	 */
	private static int findBlankForward(String s, int start) {
		while (start < s.length()) {
			if (s.charAt(start) == ' ') {
				return start;
			}
			++start;
		}
		return start;
	}

	/** Get a list of strings as a string surrounded by brackets and separated by commas.
	 * 
	 * @param list  a list of strings
	 * @return the list as a string, surrounded by "[" and "]", with parts separated by ","
	 */
	public static String getBracketedList(ArrayList<String> list) {
		// This is the inverse of decodeBracketedList only for items that are non-empty and hold no
		// commas or brackets.
		if (list.size() == 0) {
			return "[]";
		}
		String s = "[" + list.get(0);
		for (int i=1; i<list.size(); i++) {
			s += "," + list.get(i);
		}
		return s + "]";
	}

	/** Decode a list of strings that is represeted as a string surrounded by
	 * brackets and separated by commas.
	 * 
	 * TODO: find a better way to provide separator of commas.
	 * 
	 * @param s a string such as "[a,b,c]"
	 * @return an array list of strings, in order from the input
	 */
	public static ArrayList<String> decodeBracketedList(String s) {
		if (!s.startsWith("[")) {
			return null;
		}
		if (!s.endsWith("]")) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		// The brackets and commas are all delimiters. Empty items are dropped, "[]" gives an empty
		// list, and an item holding a comma or bracket is split.
		StringTokenizer stk = new StringTokenizer(s, "[,]");
		while (stk.hasMoreTokens()) {
			list.add(stk.nextToken());
		}
		return list;
	}
	
	public static boolean isProcessedDirectory(String filename) {
		if (filename.endsWith("/processed")) {
			return true;
		}
		return filename.endsWith("\\processed");
	}

	public static boolean containsProcessedDirectory(String filename) {
		if (filename.indexOf("/processed/") >= 0) {
			return true;
		}
		if (filename.indexOf("\\processed\\") >= 0) {
			return true;
		}
		return false;
	}
	
	/** This is the identity object implementing the method to get a string. */
	private static class IdentityGetter implements StringGetter {
		@Override
		public String get(String source) {
			return source;
		}
	}

	/**
	 * Get the time that has a millisecond precision and nice looking for display
	 * @return the formatted current time
	 */
	public static String getMillisecondTimeString() {
		return millisecondTime.format(new Date());
	}

	/** Ensure that a string has the initial html designator "<html>".
	 * 
	 * @param s a string to be check for an html starting designator
	 * @return the string after ensuring that it starts with "<html>"
	 */
	public static String forceHtml(String s) {
		if (s.length() < 6) {
			return "<html>" + s;
		}
		String start = s.substring(0, 6);
		// The comparison ignores case, so "<HTML>" is accepted as already present.
		if (start.equalsIgnoreCase("<html>")) {
			// it's already there
			return s;
		}
		return "<html>" + s;
	}

	/** Remove an initial HTML marker if present.
	 * 
	 * @param s a string to be check for an html starting designator
	 * @return the string with "<html>" removed if it starts this way, else the same string
	 */
	public static String removeHtmlStart(String s) {
		if (s.length() < 6) {
			return s;
		}
		String start = s.substring(0, 6);
		if (start.equalsIgnoreCase("<html>")) {
			return s.substring(6);
		}
		return s;
	}
	
	/**
	 * Get the canonical name of the file so paths like "c:\directory/./filename" aren't returned (the function translates
	 * "directory/./filename" to "directory/filename")
	 * 
	 * @param file
	 * @return the canonical name, or the plain name if it cannot be found
	 */
	public static String getCanonicalName(File file) {
		try {
			// This resolves "." and ".." segments. If that fails, the path is returned as given.
			return file.getCanonicalFile().toString();
		} catch (IOException e) {
			return file.toString();
		}
	}
}

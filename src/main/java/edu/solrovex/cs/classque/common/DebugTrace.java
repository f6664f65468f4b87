package edu.solrovex.cs.classque.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * <b>DebugTrace</b> is a utility class for making informative logging
 * easy to write and maintain.  The rationale behind this class is this:
 * <br>
 * "Writing detailed log messages when the code is written saves much time
 * when debugging later." <br>
 * <br>
 * "Deleting detailed log messages before the code is released diminishes performance
 * even when the messages are not actually output to the console." <br>
 * <br>
 * Thus the ultimate purpose of this class is:
 * <br>
 * "Save detailed logging information without affecting performance in any way". <br>
 * <br>
 * All operations on the trace list are synchronized.
 *
 */
public class DebugTrace
{
	/**
	 * The Trace has four possible levels.  This determines how many
	 * attributes are attached to a trace element.
	 * TRACE_TYPE_NONE means no trace elements are made.  They are simply
	 * ignored.  This is used to minimize performance effects.
	 * A TRACE_TYPE_MESSAGE element includes a timestamp and a message.
	 * A TRACE_TYPE_THREAD element adds a thread and description of the thread.
	 * A TRACE_TYPE_FULL element adds a stack trace (may be expensive).
	 */
	public static final int TRACE_TYPE_NONE		= 0;
	public static final int TRACE_TYPE_MESSAGE	= 1;
	public static final int TRACE_TYPE_THREAD	= 2;
	public static final int TRACE_TYPE_FULL		= 3;
	
	/**
	 * Neither character may appear in any field text: a field containing ENCODE_SEP splits into
	 * extra tokens on decode, and one containing ENCODE_NEWLINE comes back as a newline.
	 */
	private static char ENCODE_NEWLINE = '\005';
	private static char ENCODE_SEP     = '\006';
	
	/**
	 * The Trace types include strings useful for dialogs
	 */
	public static final String[] TRACE_TYPE_STRINGS = { "None", "Message", "Thread", "Full" };
	
	// Start with no trace elements enabled
	private static int traceType = TRACE_TYPE_NONE;
	
	/**
	 * Only touched inside synchronized static methods. It grows without limit until clear() is
	 * called.
	 */
	private static ArrayList<DebugTraceElement> traceList = new ArrayList<DebugTraceElement>();
	/**
	 * Shared by every element. "h" is the 12-hour clock with no AM/PM marker, so 13:05:09.007
	 * prints as "1:05:09:007".
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm:ss:SSS");
	
	/**
	 * Adds a trace element to the list.  It is synchronized - there is
	 * no possibility of the internal trace list being corrupted or inconsistent.
	 * @param key1 Typically module or function name
	 * @param key2 Type of message - typically INFO, WARNING, or ERROR
	 * @param message Arbitrary string - log message
	 */
	public static synchronized void trace(String key1, String key2, String message)
	{
		// When tracing is off no element is built, so no timestamp, thread or stack capture is
		// paid for.
		if (traceType == TRACE_TYPE_NONE) return;
		traceList.add(new DebugTraceElement(traceType, key1, key2, message));
	}
	
	/**
	 * Used to copy the entire trace list.
	 * This code is fast, if not elegant - it makes a copy of the array list.
	 * It is assumed that DebugTraceElement is immutable, so no copies of
	 * individual trace elements are necessary.
	 * @return A list of DebugTraceElement's
	 */
	public static synchronized ArrayList<DebugTraceElement> getTraceList()
	{
		// The copy holds the same element references. Later trace() or clear() calls do not change
		// the returned list.
		ArrayList<DebugTraceElement> list = new ArrayList<DebugTraceElement>();
		for (int i = 0; i < traceList.size(); i++)
		{
			list.add(traceList.get(i));
		}
		return list;
	}
	
	/**
	 * Set the trace type to one of the TRACE_TYPE_* variables.
	 * @param n New trace type
	 */
	public static synchronized void setTraceType(int n)
	{
		// n should be 0..3, because getFullDescriptor indexes TRACE_TYPE_STRINGS with it. The
		// constructor treats any value above 3 like TRACE_TYPE_FULL.
		traceType = n;
	}
	
	/**
	 * Program and test utility function - clears the trace list.
	 */
	public static synchronized void clear()
	{
		traceList.clear();
	}
	
	/**
	 * Program and test utility function - simulates encoding and decoding.
	 */
	public static synchronized void simulateAll()
	{
		for (int i = 0; i < traceList.size(); i++)
		{
			// The round trip replaces each element with its decoded form, dropping the Thread
			// object. A string that fails to decode leaves null in that slot.
			traceList.set(i, DebugTraceElement.decode(traceList.get(i).encode()));
		}
	}
		
	/**
	 * Returns a string describing the present list state
	 */
	public static synchronized String getFullDescriptor()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Current trace type: " + TRACE_TYPE_STRINGS[traceType] + "\n");
		sb.append("Number of trace elements: " + traceList.size() + "\n");
		for (int i = 0; i < traceList.size(); i++)
		{
			sb.append(traceList.get(i).getDescriptor());
		}
		return sb.toString();
	}
	
	/**
	 * This class represents a debugging log in a programmer-friendly format.
	 * It can encode and decode itself.
	 */
	public static class DebugTraceElement
	{
		// Public and immutable variables
		public final String primaryKey;
		public final String secondaryKey;
		public final String message;
		
		// These may be null, depending on trace level
		private Thread thread           = null;
		private String threadName       = null;
		private long time;
		private StackTraceElement[] trace = null;
		private SimulatedStackTraceElement[] simulatedTrace = null;
		
		// This class is in two states.  If simulated == true, the class
		// is in decoded form.  If simulated == false, the class has 
		// non-Serializable parameters.
		private boolean simulated = false;
		private int type;
		
		
		/**
		 * Constructor 1: Creates an element from fundamental parameters.
		 * See the following constructor for the method of creating
		 * from a simulated ("encoded/decoded") element.
		 * @param n Trace level (one of the TRACE_TYPE_* variables) 
		 * @param k1 Primary task, without any specifiers
		 * @param k2 Secondary task, include if necessary
		 * @param m  Descriptive string message, a characteristic name
		 */
		public DebugTraceElement (int n, String k1, String k2, String m)
		{
			type = n;
			primaryKey = k1;
			secondaryKey = k2;
			message = m;
			time = System.currentTimeMillis();
			// The tests use >=, so each level also records everything the lower levels record.
			if (n >= DebugTrace.TRACE_TYPE_THREAD)
			{
				thread = Thread.currentThread();
				threadName = thread.toString();
			}
			
			if (n >= DebugTrace.TRACE_TYPE_FULL)
			{
				try
				{
					// Throwing and catching captures the current call stack. Its first frame is
					// this constructor.
					throw new Exception();
				}
				catch (Exception e)
				{
					trace = e.getStackTrace();
				}
			}
		}
		
		/**
		 * Constructor 2: Creates an element when receiving an encoded element
		 * @param n Trace level (one of the TRACE_TYPE_* variables)
		 * @param k1 Primary task, without any specifiers
		 * @param k2 Secondary task, include if necessary
		 * @param m  Descriptive string message, a short phrase
		 * @param tN Name of the encoded thread (not an actual thread, but the string
		 *           identifying it.
		 * @param tm Time in ms since the epoch (taken from the encoded element)
		 * @param stack The stack (may be null)
		 */
		public DebugTraceElement (int n, String k1, String k2, String m, String tN, long tm, StackTraceElement[] stack)
		{
			type = n;
			primaryKey = k1;
			secondaryKey = k2;
			message = m;
			threadName = tN;
			time = tm;
			// Elements built this way never hold a Thread object, so thread stays null.
			simulated = true;
			if (stack != null)
			{
				simulatedTrace = new SimulatedStackTraceElement[stack.length];
				for (int i = 0; i < stack.length; i++)
				{
					// Only class name, file name, line number and method name are kept from each
					// frame.
					simulatedTrace[i] = new SimulatedStackTraceElement(stack[i].getClassName(), stack[i].getFileName(),
							stack[i].getLineNumber(), stack[i].getMethodName());					
				}
			}
		}
		
		/**
		 * Constructor 3, working behind the scenes: Creates an element when given
		 * exact properties
		 * @param n Trace level (one of the TRACE_TYPE_* variables)
		 * @param k1 Primary task, without any specifiers
		 * @param k2 Secondary task, include if necessary
		 * @param m  Descriptive string message, a short phrase
		 * @param tN Name of the encoded thread (not an actual thread, but the string
		 *           identifying it.
		 * @param tm Time in ms since the epoch (taken from the encoded element)
		 * @param stack The stack (may be null)
		 */
		public DebugTraceElement (int n, String k1, String k2, String m, String tN, long tm, SimulatedStackTraceElement[] stack)
		{
			type = n;
			primaryKey = k1;
			secondaryKey = k2;
			message = m;
			threadName = tN;
			time = tm;
			simulated = true;
			// The array is stored as given, not copied.
			simulatedTrace = stack;
		}
		
		/**
		 * Returns a simulated copy of this element, built with Constructor 2.
		 * @return the simulated element
		 */
		public DebugTraceElement makeSimulated()
		{
			// trace is null below TRACE_TYPE_FULL, so the copy then carries no stack.
			return new DebugTraceElement(type, primaryKey, secondaryKey, message, threadName, time, trace);
		}
					
		/**
		 * Returns a formatted time string
		 * Currently h:mm:ss:SSS (ends in milliseconds)
		 * @return time formatted as per the internal format in SimpleDateFormat
		 */
		public String getTimeString() { return dateFormat.format(time); }
		
		/**
		 * Returns the name of the thread relative to this element
		 * @return string descriptor of the thread name
		 */
		public String getThreadName() { return threadName; }
		
		/**
		 * Returns the first key, to be compared for equality
		 * @return primary name of this trace element
		 */
		public String getKey1Name()   { return primaryKey; }
		
		/**
		 * Returns the second key, to be compared for equality
		 * @return secondary name of this trace element
		 */
		public String getKey2Name()   { return secondaryKey; }
		
		public StackTraceElement[] getTrace() { 
			return trace;
		}
		
		/**
		 * Creates an encoded string from this object.
		 * @return A fully encoded trace element
		 */
		public String encode()
		{
			if (simulated) return encodeSimulated();
			// Live elements are converted first, because Thread and StackTraceElement objects
			// cannot be written directly.
			return makeSimulated().encodeSimulated();
		}
		
		/**
		 * Creates an encoded string from a simulated trace.
		 */
		private String encodeSimulated()
		{
			StringBuilder sb = new StringBuilder();
			// decode reads the fields in this order: type, primaryKey, secondaryKey, message,
			// threadName, time, then four fields per frame. For type 1, keys "Net"/"INFO", message
			// "hi", no thread and time 1000, the result is 1,Net,INFO,hi,null,1000, with each
			// value followed by ENCODE_SEP. The null thread name is written as the text "null".
			sb.append("" +    type  + ENCODE_SEP);
			sb.append(primaryKey    + ENCODE_SEP);
			sb.append(secondaryKey  + ENCODE_SEP);
			sb.append(message       + ENCODE_SEP);
			sb.append(threadName    + ENCODE_SEP);
			sb.append("" +    time  + ENCODE_SEP);
			if (simulatedTrace != null)
			{
				for (int i = 0; i < simulatedTrace.length; i++)
				{
					sb.append(simulatedTrace[i].className + ENCODE_SEP);
					sb.append(simulatedTrace[i].fileName + ENCODE_SEP);
					sb.append("" + simulatedTrace[i].lineNumber + ENCODE_SEP);
					sb.append(simulatedTrace[i].methodName + ENCODE_SEP);
				}
			}				
			// The replacement runs after assembly, so newlines in any field survive the round
			// trip.
			return sb.toString().replace('\n', ENCODE_NEWLINE);
		}
		
		/**
		 * Retrieves a trace object from an encoded string.
		 * @param s the encoded string
		 * @return the decoded element, or null if the string cannot be decoded
		 */
		public static DebugTraceElement decode(String s)
		{
			s = s.replace(ENCODE_NEWLINE, '\n');
			SimulatedStackTraceElement[] simulatedTrace = null;
			String[] tokens = s.split("" + ENCODE_SEP, -1);
			// Empty fields are kept as empty tokens, and the trailing separator adds one empty
			// token at the end. Fewer than six tokens cannot hold the header.
			if (tokens.length < 6) return null;
			int    type;
			String k1;
			String k2;
			String message;
			String threadName;
			long   time;
			
			try
			{
				type = Integer.parseInt(tokens[0]);
				k1      = tokens[1];
				k2      = tokens[2];
				message = tokens[3];
				threadName = tokens[4];
				time = Long.parseLong(tokens[5]);
				// Each frame takes four tokens, and leftovers are ignored. For example, 9
				// remaining tokens give 2 frames and the last token is dropped.
				if (tokens.length - 6 >= 4)
				{
					simulatedTrace = new SimulatedStackTraceElement[(tokens.length - 6) / 4];
					for (int i = 0; i < simulatedTrace.length; i++)
					{
						int p = 6 + 4 * i;
						simulatedTrace[i] = new SimulatedStackTraceElement(tokens[p], tokens[p + 1],
								Integer.parseInt(tokens[p + 2]), tokens[p + 3]);
					}
				}
			}
			catch (Exception e)
			{
				// Any parse failure, such as a non-numeric type, time or line number, yields null
				// rather than a partial element.
				return null;
			}
			
			return new DebugTraceElement(type, k1, k2, message, threadName, time, simulatedTrace);
		}
		
		/**
		 * using a simple layout, returns a printable descriptor of this trace element
		 * Output format is determined by the trace element type
		 */
		public String getDescriptor()
		{
			// A type outside 1..3 produces an empty string.
			String result = "";
			if (type == TRACE_TYPE_MESSAGE)
			{
				result = dateFormat.format(new Date(time)) + " " + primaryKey + ": " + secondaryKey + ": " + message + "\n";
			}
			if (type == TRACE_TYPE_THREAD)
			{
				result = dateFormat.format(new Date(time)) + " " + primaryKey + ": " + secondaryKey + ": " + message + " from " + threadName + "\n";
			}
			if (type == TRACE_TYPE_FULL)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(dateFormat.format(new Date(time)) + " " + primaryKey + ": " + secondaryKey + ": " + message + "\n");
				// threadName is kept on both live and decoded elements.
				sb.append("   from " + threadName + "\n");
				// Decoded elements keep their frames in simulatedTrace, while live ones keep them
				// in trace.
				if (simulated)
				{
					for (int i = 0; i < simulatedTrace.length; i++)
						sb.append("     " + simulatedTrace[i].toString() + "\n");
				}
				else
				{
					for (int i = 0; i < trace.length; i++)
						sb.append("     " + trace[i].toString() + "\n");
				}
				result = sb.toString();
			}
			return result;
		}
	}
	
	// Immutable container for StackTraceElements 
	private static class SimulatedStackTraceElement
	{
		public final String className;
		public final String fileName;
		public final int    lineNumber;
		public final String methodName;
		public SimulatedStackTraceElement(String clN, String flN, int lN, String mN)
		{
			className = clN;
			fileName = flN;
			lineNumber = lN;
			methodName = mN;
		}
		
		/**
		 * Produces, for example, "Foo:Foo.java:run at 42".
		 */
		public String toString() { return className + ":" + fileName + ":" + methodName + " at " + lineNumber; }
	}
}

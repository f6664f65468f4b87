/*
 * Immutable filter over debug trace elements that compares the thread and both key names. A null
 * field acts as a wildcard, and the change methods return altered copies.
 */
package edu.solrovex.cs.classque.common;

public class TraceFilter {
	public final String thread, key1, key2;
	public final boolean include;
	public TraceFilter(String thread, String key1, String key2, boolean include)  {
		this.thread = thread;
		this.key1 = key1;
		this.key2 = key2;
		this.include = include;
		return;
	}  // end TraceFilter()
	
	public TraceFilter changeThread(String newThread) {
		return new TraceFilter(newThread, key1, key2, include);
	}
	
	/**
	 * Any key other than 1 or 2 returns null.
	 */
	public TraceFilter changeKey(int key, String newKey) {
		if (key == 1) {
			return new TraceFilter(thread, newKey, key2, include);
		}  // end if
		else if (key == 2) {
			return new TraceFilter(thread, key1, newKey, include);
		}  // end else if
		return null;
	}  // end changeKey()
	
					
	/**
	 * All three checks must pass, so thread "main" with null keys accepts every element from
	 * thread main.
	 */
	public boolean match (DebugTrace.DebugTraceElement element) {
		if(!checkMatch(thread, element.getThreadName())) return false;
		if(!checkMatch(key1, element.getKey1Name())) return false;
		if(!checkMatch(key2, element.getKey2Name())) return false;
		return true;
	}
	
	// a null source matches anything
	public static boolean checkMatch (String source, String target) {
		if (source == null) return true;
			return source.equals(target);
	}

}

/*
 * Keeps a process-wide, in-memory list of typed, keyed debug lines and returns copies of it,
 * optionally filtered by an ordered list of DebugFilter rules. Logging is off until useDebugLog
 * creates the instance; before that, log discards lines and both getEntries methods return null.
 * The synchronized static methods share the class lock, so appends and reads don't interleave.
 */
package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

public class DebugLog
{
  public static final int TYPE_FROM_STUDENT = 0;
  public static final int TYPE_FROM_TEACHER = 1;
  public static final int TYPE_TO_STUDENT = 2;
  public static final int TYPE_TO_TEACHER = 3;
  public static final int TYPE_TEACHER_PASSWORD = 4;
  public static final int TYPE_QUERY = 5;

  /**
   * Each index equals its TYPE_ constant; getTypeName relies on this order.
   */
  public static String[] TYPES = { "from student", "from teacher",
                                   "to student", "to teacher", "password",
                                   "query" };

  public static DebugLog debugLog = null;

  private ArrayList<DebugEntry> list = new ArrayList<DebugEntry>();

  /**
   * Calling it again replaces the instance and drops earlier entries.
   */
  public static synchronized void useDebugLog()
  {
    debugLog = new DebugLog();
  }

  public static synchronized void log(int type, String key, String line)
  {
    if (debugLog == null)
      return;
    debugLog.list.add(new DebugEntry(type, key, line));
  }

  public static synchronized ArrayList<DebugEntry> getEntries(
      ArrayList<DebugFilter> filters)
  {
    if (debugLog == null)
      return null;

    if ((filters == null) || (filters.size() == 0))
      return getEntries();

    ArrayList<DebugEntry> newList = new ArrayList<DebugEntry>();
    for (int i = 0; i < debugLog.list.size(); i++)
    {
      DebugEntry entry = debugLog.list.get(i);
      if (checkInclude(entry, filters))
        newList.add(entry);
    }
    return newList;
  }

  public static String getTypeName(int type)
  {
    if (type < 0)
      return "unknown";

    if (type >= TYPES.length)
      return "unknown";

    return TYPES[type];
  }

  /**
   * Returns a new list of the same entry objects, so callers can iterate while logging continues.
   */
  public static synchronized ArrayList<DebugEntry> getEntries()
  {
    if (debugLog == null)
      return null;

    ArrayList<DebugEntry> newList = new ArrayList<DebugEntry>();
    for (int i = 0; i < debugLog.list.size(); i++)
    {
      DebugEntry entry = debugLog.list.get(i);
      newList.add(entry);
    }
    return newList;
  }

  // The first matching filter decides; with no match, the opposite of the
  // first filter applies.
  private static boolean checkInclude(DebugEntry entry,
      ArrayList<DebugFilter> filters)
  {
    // Needs a non-empty list, which getEntries ensures. With [exclude "to student", include "from
    // student"], a "to teacher" entry matches neither and is included.
    for (int i = 0; i < filters.size(); i++)
      if (checkMatch(entry, filters.get(i)))
        return filters.get(i).include;

    return !(filters.get(0).include);
  }

  /**
   * A null or empty filter key matches every entry of that type.
   */
  private static boolean checkMatch(DebugEntry entry, DebugFilter filter)
  {
    if (entry.type != filter.type)
      return false;

    if ((filter.key == null) || (filter.key.length() == 0))
      return true;

    return entry.key.equals(filter.key);
  }
}

/*
 * Represents one scoring rule that gives points to integers in a range, and turns comma-separated
 * rule text into a sorted list for lookup. Entries are written "n:p" for a single value, "a-b:p"
 * for a closed range, or "a-:p" for a range open up to Integer.MAX_VALUE. parseIntoList drops
 * unparsable entries, sorts by low then high, removes duplicates and trims overlaps. parseList
 * writes the result back as text, and getPointValue(int, String) searches it.
 */
package edu.solrovex.cs.classque.common.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

public class QueryPointsRange implements Comparable<QueryPointsRange> {

  /**
   * Returned when no range matches; it cannot equal stored points because the constructor clamps
   * points to at least 0.
   */
  public static final int NO_POINTS = Integer.MIN_VALUE;
  public static final int MAX_HIGH = Integer.MAX_VALUE;
  
  private int low;
  private int high;
  private int points;
  
  /**
   * A high below low collapses to a single value and negative points become 0, so (5, 3, -2)
   * becomes "5:0".
   */
  public QueryPointsRange(int low, int high, int points) {
    if(high<low)
      high = low;
    if(points<0)
      points = 0;
    this.low = low;
    this.high = high;
    this.points = points;
  }
  
  public QueryPointsRange(int low, int points) {
    this(low, low, points);
  }
  
  public int getPointValue(int n) {
    if(n>=low  &&  n<=high)
      return points;
    return NO_POINTS;
  }
  
  /**
   * Produces the same text forms makeFromString reads, so parseList output parses back unchanged.
   */
  public String getDescriptor() {
    if(low == high)
      return "" + low + ":" + points;
    if (high == MAX_HIGH)
      return ""+low + "-" + ":" + points;
    return "" + low + "-" + high + ":" + points;
  }
  
  /**
   * Re-parses the text on every call. After parsing the ranges do not overlap, so the first match
   * is the only one; without one it returns NO_POINTS.
   */
  public static int getPointValue(int n, String s) {
    ArrayList<QueryPointsRange> list = parseIntoList(s);
    int points = NO_POINTS;
    for (int i=0; i<list.size(); i++) {
      points = list.get(i).getPointValue(n);
      if(points != NO_POINTS)
        return points;
    }
    return NO_POINTS;
  }
  
  /**
   * Any '-' selects range parsing, so a leading minus sign leaves the low field empty and returns
   * null. A missing ':' makes substring throw, which also returns null.
   */
  public static QueryPointsRange makeFromString(String s) {
    s = s.trim();
    int pos = s.indexOf("-");
    if(pos == -1) {
      try {
        pos = s.indexOf(":");
        String lowString = s.substring(0, pos);
        String pointsString = s.substring(pos+1);
        int low = Integer.parseInt(lowString);
        int points = Integer.parseInt(pointsString);
        return new QueryPointsRange(low, points);
      } catch (Exception e) {
        return null;
      }
    } else {
      try {
        String lowString = s.substring(0, pos);
        int low = Integer.parseInt(lowString);
        s = s.substring(pos+1);
        pos = s.indexOf(":");
        String highString = s.substring(0, pos);
        int high;
        if(highString.length()==0) {
          high = MAX_HIGH;
        } else {
          high = Integer.parseInt(highString);
        }
        String pointsString = s.substring(pos+1);
        int points = Integer.parseInt(pointsString);  
        return new QueryPointsRange(low, high, points);
      } catch (Exception e) {
        return null;
      }
    }
  }
  
  private static ArrayList<QueryPointsRange> parseIntoList(String s) {
    ArrayList<QueryPointsRange> list = new ArrayList<QueryPointsRange>();
    StringTokenizer stk = new StringTokenizer(s, ",");
    while(stk.hasMoreTokens()) {
      QueryPointsRange entry = makeFromString(stk.nextToken());
      if(entry != null)
        list.add(entry);
    }
    // Sorting must come first because both cleanup passes compare only neighbouring entries.
    Collections.sort(list);
    removeDuplicateEntries(list);
    removeOverlappingEntries(list);
    return list;
  }
  
  public static String parseList(String s) {
    ArrayList<QueryPointsRange> list = parseIntoList(s);
    if(list.size()==0)
      return "";
    StringBuilder sb = new StringBuilder();
    sb.append(list.get(0).getDescriptor());
    for(int i=1; i<list.size(); i++) {
      sb.append(", " + list.get(i).getDescriptor());
    }
    return sb.toString();
  }
  
  /**
   * Equal neighbours differ only in points; Collections.sort is stable, so for "3:1, 3:5" the
   * later entry, 3:5, survives.
   */
  private static void removeDuplicateEntries(ArrayList<QueryPointsRange> list) {
    for(int i=0; i<list.size()-1; i++) {
      if(list.get(i).equals(list.get(i+1))) {
        list.remove(i);
        i--;
      }
    }
  }
  
  /**
   * Among entries sharing a low value, the last one after sorting, which has the highest high, is
   * kept. Each remaining high is then cut to one below the next low, so 1-10:2 and 5-8:3 become
   * 1-4:2 and 5-8:3.
   */
  private static void removeOverlappingEntries(ArrayList<QueryPointsRange> list) {
    for(int i=0; i<list.size()-1; i++) {
      if( list.get(i).low == list.get(i+1).low) {
        list.remove(i);
        i--;
      }
    }
    for(int i=0; i<list.size()-1; i++) {
      if(list.get(i+1).low <= list.get(i).high)
        list.get(i).high = list.get(i+1).low - 1;
    }
  }
  
  /**
   * Compares only low and high; points are ignored.
   */
  public boolean equals(Object other) {
    if(!(other instanceof QueryPointsRange))
      return false;
    QueryPointsRange otherRange = (QueryPointsRange)other;
    if(low == otherRange.low  &&  high == otherRange.high)
      return true;
    return false;
  }

  public int compareTo(QueryPointsRange other) {
    if(low != other.low)
      return low - other.low;
      else
        return high - other.high;
  }
}

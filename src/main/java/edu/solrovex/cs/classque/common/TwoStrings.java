/*
 * Mutable pair of strings ordered only by s1. s2 never affects compareTo, so pairs sharing an s1
 * compare equal.
 */
package edu.solrovex.cs.classque.common;

public class TwoStrings implements Comparable<TwoStrings>
{
	public String s1, s2;
	public TwoStrings(String s1, String s2) {
		this.s1 = s1;
		this.s2 = s2;
		return;
	}

	// null s1 values sort first
	public int compareTo(TwoStrings other) {
		if (s1 == null && other.s1 == null) return 0;
		if (s1 == null) return -1;
		if (other.s1 == null) return 1;
		else return s1.compareTo(other.s1);
	}
}

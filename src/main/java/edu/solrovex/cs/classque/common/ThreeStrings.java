package edu.solrovex.cs.classque.common;

/**
 * Three strings held together, like TwoStrings.
 */
public class ThreeStrings
{
	public String s1, s2, s3;
	public ThreeStrings(String s1, String s2, String s3) {
		this.s1 = s1;
		this.s2 = s2;
		this.s3 = s3;
	}
}

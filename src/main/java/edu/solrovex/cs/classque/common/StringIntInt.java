/*
 * Immutable holder for a string and two int values.
 */
package edu.solrovex.cs.classque.common;

public class StringIntInt
{
	public final String s;
	public final int value1;
	public final int value2;

	public StringIntInt(String s, int value1, int value2)
	{
		this.s = s;
		this.value1 = value1;
		this.value2 = value2;
	}
}

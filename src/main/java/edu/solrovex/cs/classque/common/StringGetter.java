/*
 * Maps one input string to a result string.
 */
package edu.solrovex.cs.classque.common;

public interface StringGetter
{
	public String get(String in);
}

/*
 * Pairs a string with a mutable int; equals needs both parts to match, and an instance with a null
 * string equals nothing, not even itself.
 */
package edu.solrovex.cs.classque.common;

public class StringInt
{
	public final String s;
	public int value;

	public StringInt(String s, int value)
	{
		this.s = s;
		this.value = value;
	}

	public boolean equals(Object other)
	{
		if ( this.s == null )
			return false;
		if ( ! (other instanceof StringInt) )
			return false;
		StringInt otherSi = (StringInt) other;
		if ( ! this.s.equals(otherSi.s) )
			return false;
		if ( this.value != otherSi.value )
			return false;
		return true;
	}

}

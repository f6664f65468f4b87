package edu.solrovex.cs.classque.common;

public class DebugEntry
{
	// A fairly simple class to hold one debug log line with its type and key.
	
	public final int type;
	public final String key, line;
	
	public DebugEntry(int type, String key, String line)
	{
		this.type = type;
		this.key = key;
		this.line = line;
	}
	
	public String getTypeName()
	{
		return DebugLog.getTypeName(type);
	}
	
	public String toString()
	{
		return DebugLog.getTypeName(type)+": "+key+": "+line;
	}
}

package edu.solrovex.cs.classque.common;

public class DebugFilter
{
	public final int type;
	public final String key;	
	public final boolean include;
	
	// Used to include or filter out debug entries by type and key.
	
	public DebugFilter(int type, String key, boolean include)
	{
		this.type = type;
		this.key = key;
		this.include = include;
	}
}

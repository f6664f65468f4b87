package edu.solrovex.cs.classque.reports;

/**
 * Greeting for report
 */

public class ReportGreeting
{
	/**
	 * Immutable greeting text, paired with the time it was given.
	 */
	public final String greeting;
	
	// time of greeting
	public final long time;
	
	public ReportGreeting (String greeting, long time)
	{
		this.greeting = greeting;
		this.time = time;
	}
}

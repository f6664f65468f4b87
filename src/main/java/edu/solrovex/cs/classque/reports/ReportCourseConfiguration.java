/*
 * Carries three per-course strings, an output directory, course title and start hour, in final
 * fields set once at construction.
 */
package edu.solrovex.cs.classque.reports;

public class ReportCourseConfiguration {
	
	public final String outputDirectory;
	public final String courseTitle;
	public final String startHour;
	
	public ReportCourseConfiguration(String outputDirectory, 
			String courseTitle, String startHour)
	{
		super();
		
		this.outputDirectory = outputDirectory;
		this.courseTitle = courseTitle;
		this.startHour = startHour;
	}
}

/*
 * Turns the sample session into a ClassLog by feeding ClassLogStateParser a reply shaped like the
 * master's: the descriptor, the log's path, then the state-log lines. The tests then run
 * ReportMaker on that log and check the text and file names of the reports it returns. The last
 * test checks where the class start time is taken from.
 */
package edu.solrovex.cs.classque.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.solrovex.cs.classque.common.ReportMessages;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReportMakerTest
{
	/**
	 * The one type code is passed to ReportMaker, the distribution options and the report
	 * configuration alike. individual and compendium choose per-student reports, a combined
	 * report, or both.
	 */
	private static ArrayList<Report> make(int type, boolean individual, boolean compendium)
	{
		ArrayList<String> reply = new ArrayList<>(List.of(SampleCourse.DESCRIPTOR, "logs/" + SampleCourse.LOG_NAME));
		reply.addAll(SampleCourse.lines());
		ClassLog log = new ClassLogStateParser(new ReportMessages()).getClassLog(reply, "cs1");
		return new ReportMaker(type, new ReportCourseConfiguration(null, "cs1", null), new ReportDistributionOptions(type),
				new ReportReportConfiguration(individual, compendium, false, false, true, true, true, true, type),
				new ArrayList<>(List.of(log)), new ReportMessages(), "", true, true, true).makeReport();
	}

	@Test
	void studentReportsFromAStateLogHoldEachStudentsQueriesAndAnswers()
	{
		// Type 7 with individual reports gives one report per student in the log, jsmith and jdoe,
		// so two.
		ArrayList<Report> reports = make(7, true, false);
		assertEquals(2, reports.size());
		for (Report r : reports) {
			String text = r.getText();
			assertTrue(text.contains("What is 2+2?") && text.contains("Name a prime"), text);
			if (r.getUsername().equals("jdoe"))
				assertTrue(text.contains("Doe, Jane") && text.contains("2 minutes late")
						&& text.contains("Your response:\n   3\n") && text.contains("Your response:\n   seven\n"), text);
			else
				assertTrue(text.contains("Smith, John") && text.contains("1 minute late")
						&& text.contains("Your response:\n   4\n") && text.contains("No response"), text);
		}
	}

	@Test
	void studentAttendanceCompendiumIsNamedAndTitledWithSeparators()
	{
		// Type 5 with only the compendium flag set; the first report returned is the compendium.
		Report compendium = make(5, false, true).get(0);
		assertEquals("StudentAttendance_Compendium_cs1_2011_08_15_09_00_00_000.txt", compendium.getOutputFileName());
		assertTrue(compendium.getText().startsWith("Student Attendance Compendium\nNumber of students: 2\n"));
	}

	@Test
	void classStartedAtTwoMinutesPastTheHourStartsAtThatMinute()
	{
		ArrayList<String> reply = new ArrayList<>(List.of(SampleCourse.DESCRIPTOR, "logs/" + SampleCourse.LOG_NAME));
		// Only the start record's time field changes, and the line's own stamp stays at 9:00:00.
		// Reading 9:02 back therefore shows the start comes from the record's field.
		for (String line : SampleCourse.lines())
			reply.add(line.replace("`start`0`9:00`", "`start`0`9:02`"));
		ClassLog log = new ClassLogStateParser(new ReportMessages()).getClassLog(reply, "cs1");
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(log.getClassStartTime());
		assertEquals(9, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(2, start.get(Calendar.MINUTE));
	}
}

/*
 * Starts a master server over the sample cs1 course, writes a report configuration that points at
 * it, and runs ReportCreator on that file. It then polls the output and course folders until the
 * expected files appear. The first test checks the student reports' text and what processedlatest
 * does on the master. The second checks that a report limited to processed logs, finding none,
 * lets the report after it still run.
 */
package edu.solrovex.cs.classque.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportCreatorTest
{
	@Test
	void pullsTheLogsFromTheMasterServerAndSavesTheConfiguredReport(@TempDir File dir) throws Exception
	{
		int port = SampleCourse.startMaster(new File(dir, "cs1"), "127.0.0.1");
		File config = new File(dir, "cqreportconfig.txt");
		File out = new File(dir, "out");
		Files.writeString(config.toPath(), "server 127.0.0.1\nport " + port + "\npassword coursepw\ncourse cs1\n"
				+ "outputdir " + out + "\nstudentoutputdir students\nprocessedlatest\ntype Student Report\nindividual\n");

		// The settings come from -configfile; the -configfiletoday path names a file the test
		// never writes.
		new ReportCreator(new ArrayList<>(List.of("-configfile", config.toString(),
				"-configfiletoday", new File(dir, "none.txt").toString())));

		// The name joins the report type without its space, the course, the login and the log's
		// timestamp from LOG_NAME; studentoutputdir puts it under out/students.
		File jdoe = new File(out, "students/StudentReport_cs1_jdoe_2011_08_15_09_00_00_000.txt");
		// Polls up to 200 times, 50 ms apart (about 10 s), for jdoe's report, then waits a further
		// 200 ms before reading it rather than reading the instant it appears.
		for (int i = 0; i < 200 && !jdoe.exists(); i++)
			Thread.sleep(50);
		Thread.sleep(200);
		String text = Files.readString(jdoe.toPath());
		assertTrue(text.contains("Hello Jane:") && text.contains("seven"), text);
		assertTrue(new File(out, "students/StudentReport_cs1_jsmith_2011_08_15_09_00_00_000.txt").exists());

		// processedlatest: the log moves to processed, and the master's list says so
		File moved = new File(dir, "cs1/logs/processed/" + SampleCourse.LOG_NAME);
		for (int i = 0; i < 100 && !moved.exists(); i++)
			Thread.sleep(50);
		// The reply is a header line and one descriptor. DESCRIPTOR begins with 2, so once the log
		// is processed the test expects the same text beginning with 1.
		assertEquals(List.of("MASTERREPLYSTATELIST ", "1" + SampleCourse.DESCRIPTOR.substring(1)),
				SampleCourse.request("MASTERREQUESTSTATECOURSELIST cs1\n", "coursepw", port));
	}

	@Test
	void aProcessedOnlyReportWithNoProcessedLogsDoesNotStopTheLaterReports(@TempDir File dir) throws Exception
	{
		int port = SampleCourse.startMaster(new File(dir, "cs1"), "127.0.0.1");
		File config = new File(dir, "cqreportconfig.txt");
		File out = new File(dir, "out");
		Files.writeString(config.toPath(), "server 127.0.0.1\nport " + port + "\npassword coursepw\ncourse cs1\n"
				+ "outputdir " + out + "\nprocessedlatest\ntype Student Report\nindividual\nprocessed\nunprocessed no\n"
				+ "type Student Report\nindividual\n");

		new ReportCreator(new ArrayList<>(List.of("-configfile", config.toString(),
				"-configfiletoday", new File(dir, "none.txt").toString())));

		File moved = new File(dir, "cs1/logs/processed/" + SampleCourse.LOG_NAME);
		for (int i = 0; i < 200 && !moved.exists(); i++)
			Thread.sleep(50);
		// Without studentoutputdir the individual report lands directly in out.
		assertTrue(new File(out, "StudentReport_cs1_jdoe_2011_08_15_09_00_00_000.txt").exists());
		assertTrue(moved.exists());
	}
}

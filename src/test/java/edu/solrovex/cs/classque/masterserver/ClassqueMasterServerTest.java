/*
 * Starts the sample course's master server in a temporary folder and talks to it over a loopback
 * port. Plain requests return their reply lines as a list, a log save through MasterServerRequest
 * delivers its reply on a queue, and a report is mailed through the server to an embedded SMTP
 * server. The master password lists courses, and the course password reaches a course's state
 * list, contents and log saving. A wrong password is refused.
 */
package edu.solrovex.cs.classque.masterserver;

import static edu.solrovex.cs.classque.reports.SampleCourse.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.reports.ClassLog;
import edu.solrovex.cs.classque.reports.ClassLogStateParser;
import edu.solrovex.cs.classque.reports.Report;
import edu.solrovex.cs.classque.reports.ReportCourseConfiguration;
import edu.solrovex.cs.classque.reports.ReportDistributionOptions;
import edu.solrovex.cs.classque.reports.ReportMaker;
import edu.solrovex.cs.classque.reports.ReportReportConfiguration;
import edu.solrovex.cs.classque.reports.ReportUtility;
import edu.solrovex.cs.classque.reports.SampleCourse;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassqueMasterServerTest
{
	@Test
	void answersListsAndContentsAfterTheChallengeAndRefusesAWrongPassword(@TempDir File dir) throws Exception
	{
		// startMaster returns the port the server listens on, which every request below uses.
		int port = SampleCourse.startMaster(dir, "127.0.0.1");

		// Each reply's first line is its tag, with a trailing space.
		assertEquals(List.of("MASTERREPLYCOURSELIST ", "cs1"),
				request("MASTERREQUESTCOURSELIST \n", "masterpw", port));
		assertEquals(List.of("MASTERREPLYSTATELIST ", SampleCourse.DESCRIPTOR),
				request("MASTERREQUESTSTATECOURSELIST cs1\n", "coursepw", port));
		ArrayList<String> contents = request("MASTERREQUESTCONTENTS " + SampleCourse.DESCRIPTOR + "\n", "coursepw", port);
		assertEquals("MASTERREPLYCONTENTS ", contents.get(0));
		// Element 2 of the contents reply names the log file, and the log's lines follow from
		// index 3.
		assertTrue(contents.get(2).endsWith(SampleCourse.LOG_NAME));
		assertEquals(SampleCourse.lines(), contents.subList(3, 3 + SampleCourse.lines().size()));

		// A wrong password yields an empty course list rather than an error.
		assertEquals(List.of("MASTERREPLYCOURSELIST "), request("MASTERREQUESTCOURSELIST \n", "wrongpw", port));
		assertEquals(List.of("MASTERREPLYERROR ", "You do not have access to cs1"),
				request("MASTERREQUESTCONTENTS " + SampleCourse.DESCRIPTOR + "\n", "wrongpw", port));
	}

	@Test
	void savesALogToTheCourseLogFolderOnlyWithTheCoursePassword(@TempDir File dir) throws Exception
	{
		int port = SampleCourse.startMaster(dir, "127.0.0.1");
		// The target file sits in the logs folder under the temporary folder.
		File saved = new File(dir, "logs/cs1_server_state_log_2011_08_15_10_00_00_000.txt");
		LinkedBlockingQueue<ArrayList<String>> replies = new LinkedBlockingQueue<>();
		MasterServerRequest.setHeadless();

		// as TeacherClient's Save Log To Server sends it
		new MasterServerRequest(replies::add, "MASTERREQUESTSAVELOG " + saved + "\n",
				"line one\nline two\nMASTERREQUESTSAVEEND \n", "wrongpw", "127.0.0.1", port, 0);
		// The reply reaches the queue asynchronously. poll waits up to ten seconds, and a null
		// reply fails the test on the next line.
		ArrayList<String> reply = replies.poll(10, TimeUnit.SECONDS);
		assertTrue(reply.get(0).startsWith("MASTERREPLYERROR"), reply.toString());
		// The refused save must leave no file behind.
		assertFalse(saved.exists());

		new MasterServerRequest(replies::add, "MASTERREQUESTSAVELOG " + saved + "\n",
				"line one\nline two\nMASTERREQUESTSAVEEND \n", "coursepw", "127.0.0.1", port, 0);
		assertEquals("MASTERREPLYINFO ", replies.poll(10, TimeUnit.SECONDS).get(0));
		// Lines sent with \n are stored ending in \r\n, and the end marker line is not written.
		assertEquals("line one\r\nline two\r\n", Files.readString(saved.toPath()));
	}

	@Test
	void mailsAReportThroughTheMasterServerToAnSmtpServer(@TempDir File dir) throws Exception
	{
		// ReportMailer's local mode mails through port 25 of its mailhost
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			int port = SampleCourse.startMaster(dir, "127.0.0.1");
			ArrayList<String> reply = request("MASTERREQUESTCONTENTS " + SampleCourse.DESCRIPTOR + "\n", "coursepw", port);
			// The tag line is removed so only state lines reach ClassLogStateParser.
			reply.remove(0);
			ClassLog log = new ClassLogStateParser(new ReportMessages()).getClassLog(reply, "cs1");
			ReportDistributionOptions distribution = new ReportDistributionOptions(true, true, false, false,
					true, false, false, 1, 7);
			distribution.setLists(new ArrayList<>(), new ArrayList<>());
			ArrayList<Report> reports = new ReportMaker(7, new ReportCourseConfiguration(null, "cs1", null),
					distribution, new ReportReportConfiguration(true, false, false, false, true, true, true, true, 7),
					new ArrayList<>(List.of(log)), new ReportMessages(), "", true, false, false).makeReport();
			// Only the sample student's report is mailed.
			Report jdoe = reports.stream().filter(r -> "jdoe".equals(r.getUsername())).findFirst().get();

			ReportUtility.distributeReport(jdoe, "prof@example.edu", result -> {}, "coursepw", "127.0.0.1", port);

			// Waits up to fifteen seconds for one message.
			assertTrue(smtp.waitForIncomingEmail(15000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("jdoe@example.edu", mail.getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(mail).contains("Hello Jane:"));
			assertTrue(GreenMailUtil.getBody(mail).contains("seven"));
		} finally {
			// Stopping in finally frees port 25 even when an assertion fails.
			smtp.stop();
		}
	}
}

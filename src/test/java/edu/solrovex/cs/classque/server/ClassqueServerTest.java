/*
 * Launches ClassqueServerMain as a child JVM in a scratch work folder, with layered configuration
 * files and a command line. Students connect on port and teachers on port + 1, each through a Line
 * that reads until a line with a given prefix. Teachers log in by encrypting the server's
 * challenge token with a key made from a password. One server process is shared by every test, so
 * each test uses its own names and seats. Across them the tests check which password source wins,
 * sign-in replies, a query round trip and its state log, and the end time set by -duration.
 */
package edu.solrovex.cs.classque.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.solrovex.cs.classque.common.ClassqueEncryption;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ClassqueServerMain in its own JVM, in a scratch working directory that holds its
 * configuration files, and talks to it over loopback sockets line by line.
 */
class ClassqueServerTest {
	/**
	 * Static so one folder, and the server started in it, serves all tests in the class.
	 */
	@TempDir
	static Path dir;
	static Process server;
	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		Path work = Files.createDirectories(dir.resolve("work"));
		// Later sources win: cqserverconfig1.txt over cqserverconfig.txt, the command line over both.
		Files.writeString(work.resolve("cqserverconfig.txt"),
				"port 1\npassword wrongpw\nassistantpassword assist1\nlogname t4\n");
		Files.writeString(work.resolve("cqserverconfig1.txt"), "password secret77\n");
		// Passed on the command line as one more settings file; its course cs1 shows up in the log
		// as course`0`cs1`.
		Files.writeString(work.resolve("extra.txt"), "course cs1\n");
		// Draws free ports until the next number up is free too, because teachers connect on port
		// + 1.
		do {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
		} while (!free(port + 1));
		// Runs the same java binary and class path as the tests, so the server sees the same
		// classes.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// -duration 30 is what the end-time test checks, as 28 to 30 minutes ahead. All server
		// output goes to server.out beside work.
		server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				ClassqueServerMain.class.getName(), "-port", "" + port, "-duration", "30", "extra.txt")
				.directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.out").toFile()).start();
	}

	@AfterAll
	static void stopServer() {
		server.destroyForcibly();
	}

	/**
	 * True only if the port can be bound; the socket is closed again at once.
	 */
	static boolean free(int p) {
		try (ServerSocket s = new ServerSocket(p)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** One line-based connection to the server. */
	static class Line {
		final Socket socket;
		final BufferedReader in;
		final OutputStream out;

		Line(int p) throws Exception {
			Socket s = null;
			// Retries every 100 ms while the child JVM starts. After about 300 failures it
			// rethrows the last connection error.
			for (int i = 0; s == null; i++) {
				try {
					s = new Socket("127.0.0.1", p);
				} catch (Exception e) {
					if (i > 300) throw e;
					Thread.sleep(100);
				}
			}
			socket = s;
			// The 10 s read timeout makes await fail with a timeout instead of hanging when an
			// expected line never comes.
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = socket.getOutputStream();
		}

		void send(String line) throws Exception {
			out.write((line + "\n").getBytes());
			out.flush();
		}

		/** Reads until a line starts with the prefix and returns that line. */
		String await(String prefix) throws Exception {
			// Lines without the prefix are read and dropped. A null from readLine means the server
			// closed the connection, which fails the test.
			for (String l = in.readLine(); l != null; l = in.readLine()) {
				if (l.startsWith(prefix)) return l;
			}
			throw new AssertionError("connection closed before " + prefix);
		}
	}

	static Line teacher(String name, String password) throws Exception {
		Line t = new Line(port + 1);
		// The challenge is token 0 of the TOTEACHERPASSWORD line. It is encrypted with a key made
		// from the password and sent back as hex in the fourth field.
		String challenge = new TransmissionInfo(t.await("TOTEACHERPASSWORD ")).getToken(0);
		byte[] answer = ClassqueEncryption.makeEncryption(password).encrypt(challenge);
		t.send("TEACHERAUTHENTICATE `" + name + "`x`" + ClassqueEncryption.arrayToHexString(answer));
		return t;
	}

	static Line student(String signin) throws Exception {
		Line s = new Line(port);
		s.send(signin);
		return s;
	}

	@Test
	void teacherLogsInWithTeacherOrAssistantPasswordOnly() throws Exception {
		// The main password and the assistant password each get their own reply; wrongpw, from the
		// overridden file, is refused.
		teacher("teach1", "secret77").await("TOTEACHERHANDSHAKECOMPLETE `");
		teacher("assist", "assist1").await("TOTEACHERASSISTANT ");
		teacher("intruder", "wrongpw").await("TOTEACHERWRONGPASSWORD ");
	}

	@Test
	void studentSignsInPlainAndWithPassword() throws Exception {
		student("STUDENTSIGNIN `3`alice`2.00`August 15, 2011").await("TOSTUDENTCONNECTIONOK ");
		// alice is already signed in, so a second sign-in from seat 8 is refused.
		student("STUDENTSIGNIN `8`alice`2.00`August 15, 2011").await("TOSTUDENTALREADYLOGGEDIN ");
		student("STUDENTSIGNINWITHPASSWORD `1`bob`pw1`4`2.00`August 15, 2011").await("TOSTUDENTCONNECTIONOK ");
		// bob registered pw1 above, so pw2 is refused as incorrect; nobody has no account at all.
		student("STUDENTSIGNINWITHPASSWORD `0`bob`pw2`4`2.00`August 15, 2011").await("TOSTUDENTPASSWORDINCORRECT ");
		student("STUDENTSIGNINWITHPASSWORD `0`nobody`pw`5`2.00`August 15, 2011").await("TOSTUDENTPASSWORDNOACCOUNT ");
	}

	@Test
	void wrongPasswordIsRefusedAndClosedWithoutTellingTeachers() throws Exception {
		Line t = teacher("teach4", "secret77");
		t.await("TOTEACHERHANDSHAKECOMPLETE `");
		student("STUDENTSIGNINWITHPASSWORD `1`dave`pw1`6`2.00`August 15, 2011").await("TOSTUDENTCONNECTIONOK ");
		t.await("TOTEACHERINITIALCONNECT `6`dave");

		Line s = student("STUDENTSIGNINWITHPASSWORD `0`dave`pw2`6`2.00`August 15, 2011");
		s.await("TOSTUDENTPASSWORDINCORRECT ");
		// After the refusal, readLine must return null within 5 s, showing the server closed the
		// socket. A timeout would throw instead.
		s.socket.setSoTimeout(5000);
		assertNull(s.in.readLine());
		// Seat 6 is still signed in, so the refused attempt must not sign it out.
		t.send("TEACHERSERVERTERMINATEINFO ");
		for (String l = t.in.readLine(); !l.startsWith("TOTEACHERINFO `Server will terminate"); l = t.in.readLine()) {
			assertFalse(l.startsWith("TOTEACHERSTUDENTSIGNOUT `6"), l);
		}
	}

	@Test
	void queryReachesStudentAndAnswerComesBackAsStatisticsAndIsLogged() throws Exception {
		Line t = teacher("teach2", "secret77");
		t.await("TOTEACHERHANDSHAKECOMPLETE `");
		Line s = student("STUDENTSIGNIN `7`carol`2.00`August 15, 2011");
		s.await("TOSTUDENTCONNECTIONOK ");
		t.await("TOTEACHERINITIALCONNECT `7`carol");
		// The backtick inside the message body stands for its line break; the log check below
		// relies on that.
		t.send("TEACHERSTUDENTNEWMESSAGE `0`carol,`Two`lines");

		t.send(new QueryDescriptor(0, "colour", "Pick a colour", new String[] {"Red", "Blue"}).makeResetLine());
		// The serial number is taken from the student's reset line and then used to match the
		// later setup, statistics and log lines.
		int sn = new TransmissionInfo(s.await("SETUPSTUDENTRESET `")).serialNumber;
		assertTrue(s.await("SETUPSTUDENT `" + sn).contains("Pick a colour"));
		s.send("STUDENTRESPONSE `" + sn + "`Blue");
		t.await("TOTEACHERSTATISTICSLABEL `" + sn + "`1`Blue: 1");
		t.await("SETUPTEACHERDONE `" + sn + "`true");

		String log = "";
		// Polls up to 100 times, 100 ms apart, for a t4_server_state_log_ file under dir/logs
		// until it contains the response.
		for (int i = 0; i < 100 && !log.contains("STUDENTRESPONSE"); i++) {
			Thread.sleep(100);
			File[] files = dir.resolve("logs").toFile().listFiles((d, n) -> n.startsWith("t4_server_state_log_"));
			log = files == null || files.length == 0 ? "" : Files.readString(files[0].toPath());
		}
		assertTrue(log.contains("course`0`cs1`"), log);
		assertTrue(log.contains("newTeacher`"), log);
		assertTrue(log.contains("newStudent`7`carol`"), log);
		assertTrue(log.contains("newQuery`" + sn + "`colour"), log);
		assertTrue(log.contains("student`-1`carol`STUDENTRESPONSE `" + sn + "`Blue"), log);
		// The message's line break is written as the protocol writes it, so its record is one line.
		assertTrue(log.matches("(?s).*messageCreated`\\d+`\\d+`Two`lines`\r\n.*"), log);
	}

	@Test
	void teacherIsToldTheEndTimeThatDurationSets() throws Exception {
		// Extending the end time is TeacherClientTest.sessionEndTimeExtended.
		Line t = teacher("teach3", "secret77");
		t.await("TOTEACHERHANDSHAKECOMPLETE `");
		// The reply is in Date.toString format, parsed with US names. The difference in whole
		// minutes must fall between 28 and 30, allowing for the time since the server started.
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		String info = "TOTEACHERINFO `Server will terminate at ";
		t.send("TEACHERSERVERTERMINATEINFO ");
		String end = t.await(info).substring(info.length());
		long minutes = (f.parse(end).getTime() - System.currentTimeMillis()) / 60000;
		assertTrue(minutes >= 28 && minutes <= 30, end);
	}
}

/*
 * Runs ClassqueServerMain in a child JVM and drives student programs against it in this JVM. A
 * raw-socket Teacher on port + 1 queues every line it receives, and StudentClient objects use the
 * new Swing GUI on port. Actions go through client methods or through clicks on components found
 * by walking window trees. Results are checked in the teacher's queue or in Swing state polled on
 * the event thread. The server, teacher and windows are shared across tests, so each test signs in
 * its own users and seats, and a user's frame is the shown one whose title ends with ": user".
 */
package edu.solrovex.cs.classque.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.MyIntegerField;
import edu.solrovex.cs.classque.common.MyIntegerTextField;
import edu.solrovex.cs.classque.common.MyJMenuButton;
import edu.solrovex.cs.classque.common.MyJTextArea;
import edu.solrovex.cs.classque.common.ShareFrame;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.server.ClassqueServerMain;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Student programs, made as StudentMain makes them (new GUI), against a ClassqueServerMain in its
 * own JVM and scratch directory; the teacher's side is its protocol lines over a socket.
 */
class StudentClientTest {
	@TempDir
	static Path dir;
	static Process server;
	static int port;
	static Teacher teacher;

	@BeforeAll
	static void start() throws Exception {
		// Set before the display check, so it takes effect even when the tests are skipped.
		ClassqueUtility.outputType = 2;
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		boolean free;
		do {
			// Both sockets must bind together, so port and port + 1 are both free; otherwise new
			// numbers are drawn.
			try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(s.getLocalPort() + 1)) {
				port = s.getLocalPort();
				free = true;
			} catch (Exception e) {
				free = false;
			}
		} while (!free);
		File work = dir.resolve("work").toFile();
		work.mkdirs();
		// The work folder gets no settings file and only -port is given. The teacher's login line
		// then carries an empty answer and still expects the handshake to complete.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ClassqueServerMain.class.getName(), "-port", "" + port)
				.directory(work).redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
		teacher = new Teacher();
	}

	@AfterAll
	static void stop() throws Exception {
		// Null checks cover a start that stopped at the display assumption or failed before these
		// fields were set.
		if (server != null) server.destroyForcibly();
		if (teacher != null) teacher.socket.close();
		EventQueue.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/** The teacher's end: one socket, every line it receives kept in order. */
	static class Teacher {
		/**
		 * Filled by the reader thread in arrival order. await takes lines off it, so lines skipped
		 * while waiting for one prefix are gone for later awaits.
		 */
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
		final Socket socket;

		Teacher() throws Exception {
			Socket s = null;
			for (int i = 0; s == null; i++) {
				try {
					s = new Socket("127.0.0.1", port + 1);
				} catch (Exception e) {
					if (i > 100) throw e;
					Thread.sleep(100);
				}
			}
			socket = s;
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// The reader stops quietly on any exception, such as the socket being closed in stop.
			Thread reader = new Thread(() -> {
				try {
					for (String l = in.readLine(); l != null; l = in.readLine()) lines.add(l);
				} catch (Exception e) {
				}
			});
			// A daemon thread, so a reader blocked on the socket does not keep the JVM running.
			reader.setDaemon(true);
			reader.start();
			send("TEACHERAUTHENTICATE `teach`x`");
			await("TOTEACHERHANDSHAKECOMPLETE `");
		}

		void send(String... ls) throws Exception {
			for (String l : ls) socket.getOutputStream().write((l + "\n").getBytes());
		}

		String await(String prefix) throws Exception {
			// Each poll waits up to 10 s, so the test fails only after 10 s with no line at all,
			// not 10 s overall.
			for (String l = lines.poll(10, TimeUnit.SECONDS); l != null; l = lines.poll(10, TimeUnit.SECONDS)) {
				if (l.startsWith(prefix)) return l;
			}
			throw new AssertionError("teacher got no " + prefix);
		}

		/** Sends a query and returns its serial number once the student shows it. */
		int query(StudentClient student, String line) throws Exception {
			send(line);
			// Waits for the server's new-query line for its serial number, then for the student's
			// GUI to show that query.
			int sn = new TransmissionInfo(await("TOTEACHERNEWQUERY `")).serialNumber;
			waitFor(() -> student.getCurrentSerialNumber() == sn);
			return sn;
		}
	}

	static StudentClient student(String user, int seat) throws Exception {
		// Blocks until the teacher sees the student connect, so later teacher lines are sent after
		// the server knows the seat.
		StudentClient c = new StudentClient(user, seat, port, "localhost", "test course",
				new StudentSwingNewGui(user), false, false, false, false);
		teacher.await("TOTEACHERINITIALCONNECT `" + seat + '`' + user);
		return c;
	}

	/**
	 * The condition is read on the event thread, where Swing state is changed. It gets 100 tries,
	 * 100 ms apart (about 10 s), before failing.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			boolean[] ok = new boolean[1];
			EventQueue.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
			if (ok[0]) return;
			Thread.sleep(100);
		}
		throw new AssertionError("condition not met");
	}

	/**
	 * Depth-first and in order, with c itself first, so index 0 is the first match in the tree.
	 */
	static <T> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
		}
		return found;
	}

	static JFrame frame(String user) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().endsWith(": " + user)) return (JFrame) w;
		}
		return null;
	}

	static AbstractButton button(Component c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class)) {
			// Only visible buttons count. Labels are compared after removeHtmlStart, so an
			// HTML-wrapped label still matches its plain text.
			if (b.isVisible() && ClassqueUtility.removeHtmlStart(b.getText()).equals(text)) return b;
		}
		return null;
	}

	/** Presses a button of the modal dialog that the student's GUI opens. */
	static void answerDialog(String text) throws Exception {
		AbstractButton[] b = new AbstractButton[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && button(w, text) != null) b[0] = button(w, text);
			}
			return b[0] != null;
		});
		// The click is queued rather than waited on, since it may block the event thread. The wait
		// then ends once the button stops showing, meaning the dialog closed.
		EventQueue.invokeLater(b[0]::doClick);
		waitFor(() -> !b[0].isShowing());
	}

	@Test
	void signsInPlainAndWithPassword() throws Exception {
		// The seat comes from a seat file written with a line end, the user from a settings file.
		Path seat = Files.writeString(dir.resolve("seat.txt"), "5\n");
		// The seat file ends in a line break, and the settings file's user ann wins over -user
		// nobody, as the expected sign-in shows.
		Path settings = Files.writeString(dir.resolve("ann.txt"), "user ann\nseatfile " + seat + "\n");
		StudentMain.main(new String[] { "-port", "" + port, "-user", "nobody", settings.toString() });
		teacher.await("TOTEACHERINITIALCONNECT `5`ann");

		List<String> messages = new ArrayList<>();
		StudentClient.setPasswordMessageHandler(new StudentPasswordHandler() {
			public void setPasswordMessage(String message) {
				messages.add(message);
			}

			public void reset() {
				messages.add("reset");
			}
		});
		// dan first signs in with true and pw1. A later call with false and pw2 is refused as
		// incorrect, and one with true and pw3 as a password that already exists.
		new StudentClient("dan", 6, port, "localhost", "c", true, "pw1", new StudentSwingNewGui("dan"));
		teacher.await("TOTEACHERINITIALCONNECT `6`dan");
		new StudentClient("dan", 6, port, "localhost", "c", false, "pw2", new StudentSwingNewGui("dan"));
		new StudentClient("dan", 6, port, "localhost", "c", true, "pw3", new StudentSwingNewGui("dan"));
		// Each refusal resets the sign-in form for a second try.
		waitFor(() -> messages.contains("Incorrect Password")
				&& messages.contains("A password already exists for this user")
				&& messages.stream().filter("reset"::equals).count() == 2);
		// With no user name given, the password sign-in sends the one the client resolves.
		new StudentClient(null, 8, port, "localhost", "c", true, "pw", new StudentSwingNewGui(null));
		// With a null user the client signs in as ClassqueUtility.getUsername().
		teacher.await("TOTEACHERINITIALCONNECT `8`" + ClassqueUtility.getUsername());
	}

	@Test
	void answerOfEachTypeReachesTheServerAndComesBackOnRefresh() throws Exception {
		StudentClient eve = student("eve", 9);
		JFrame f = frame("eve");

		int sn = teacher.query(eve, "TEACHERRESETQUERY `0`colour`Pick one``2`Red``Blue``0`0`0`");
		// Sends the choice as if the radio button was picked. refresh then fetches the question
		// again, and the GUI must show the stored answer selected.
		eve.queryRadioChanged("Blue");
		teacher.await("TOTEACHERSTATISTICSLABEL `" + sn + "`1`Blue: 1");
		eve.refresh();
		waitFor(() -> button(f, "Blue").isSelected() && !button(f, "Red").isSelected());

		sn = teacher.query(eve, "TEACHERRESETQUERY `2`tools`Which``2`pen``ink``0`0`0`");
		eve.queryCheckboxChanged("ink", true);
		teacher.await("TOTEACHERSTATISTICSLABEL `" + sn + "`1`ink: 1");
		eve.refresh();
		waitFor(() -> button(f, "ink").isSelected() && !button(f, "pen").isSelected());

		// For type 1 the line break comes back as a space, "line one". For type 3, sent through
		// the code method, the answer comes back with its line break.
		String[][] texts = { { "1", "line\none", "line one" }, { "3", "int a;\nint b;", "int a;\nint b;" } };
		for (String[] t : texts) {
			int s = teacher.query(eve, "TEACHERRESETQUERY `" + t[0] + "`text`Write``0`0");
			if (t[0].equals("3")) eve.queryTextFieldCodeChanged(t[1], '`');
			else eve.queryTextFieldChanged(t[1], ' ');
			teacher.await("SETUPTEACHERDONE `" + s + "`true");
			eve.refresh();
			waitFor(() -> find(f, MyJTextArea.class).stream().anyMatch(a -> a.getAreaText().equals(t[2])));
		}

		sn = teacher.query(eve, "TEACHERRESETQUERY `4`count`How many``0`0`1-5:2");
		eve.queryIntegerTextAreaValueSent("42");
		teacher.await("SETUPTEACHERDONE `" + sn + "`true");
		eve.refresh();
		waitFor(() -> find(f, MyIntegerField.class).stream().anyMatch(a -> a.getAreaText().equals("42")));
	}

	@Test
	void surveyStopsAtHardBarrierUntilPassedAndThenLocksEarlierAnswers() throws Exception {
		// A survey of two questions around a type-8 barrier; the size the teacher is told is 2, so
		// the barrier is not counted.
		teacher.send("TEACHERSURVEYSTART `quiz", "TEACHERRESETQUERY `1`s1`First``0`0",
				"TEACHERRESETQUERY `8`wall`Barrier``0`0", "TEACHERRESETQUERY `1`s2`Second``0`0", "TEACHERSURVEYEND ");
		teacher.await("TOTEACHERSURVEYSIZE `2");
		StudentClient sam = student("sam", 11);
		JFrame f = frame("sam");
		waitFor(() -> button(f, "Next") != null && button(f, "Next").isShowing());
		waitFor(() -> sam.getCurrentSerialNumber() > 0); // the survey's start and size come before its question
		int first = sam.getCurrentSerialNumber();
		Runnable next = button(f, "Next")::doClick;

		// Next is clicked with invokeLater because it opens a modal dialog, which answerDialog
		// then closes.
		EventQueue.invokeLater(next);
		answerDialog("OK"); // all earlier questions must be answered first
		sam.queryTextFieldChanged("done", ' ');
		sam.refresh(); // as the size buttons do: the question comes back with its answer
		waitFor(() -> find(f, MyJTextArea.class).stream().anyMatch(a -> a.getAreaText().equals("done")));
		EventQueue.invokeLater(next);
		// Declining at the barrier keeps the first question. After 500 ms the serial number must
		// not have moved.
		answerDialog("No");
		Thread.sleep(500);
		assertEquals(first, sam.getCurrentSerialNumber());

		EventQueue.invokeLater(next);
		answerDialog("Yes");
		waitFor(() -> sam.getCurrentSerialNumber() > first && button(f, "Prev").isEnabled());
		EventQueue.invokeLater(button(f, "Prev")::doClick);
		waitFor(() -> sam.getCurrentSerialNumber() == first);
		waitFor(() -> find(f, MyJTextArea.class).stream().anyMatch(a -> a.getAreaText().equals("done")));
		// The earlier answer shows again, but no editable text area may hold it, so going past the
		// barrier locked it.
		for (JTextArea a : find(f, JTextArea.class)) {
			assertFalse(a.getText().equals("done") && a.isEditable());
		}
	}

	@Test
	void helpRequestAndReplyToTeachersMessageReachTheTeacher() throws Exception {
		student("max", 16);
		JFrame f = frame("max");
		// Allowing help must bring up the Request Help button, whose click then appears on the
		// teacher's help list.
		teacher.send("TEACHERALLOWHELP `1");
		waitFor(() -> button(f, "Request Help") != null);
		EventQueue.invokeAndWait(button(f, "Request Help")::doClick);
		teacher.await("TOTEACHERHELPLIST `max`");

		teacher.send("TEACHERSTUDENTNEWMESSAGE `1`max,`Come and see`me");
		JTextArea[] message = new JTextArea[1];
		waitFor(() -> (message[0] = find(f, JTextArea.class).stream()
				.filter(a -> a.getText().equals("Come and see\nme")).findFirst().orElse(null)) != null);
		EventQueue.invokeAndWait(() -> {
			// The panel two levels above the message area holds the editable reply box and the
			// Send button used below.
			Container panel = message[0].getParent().getParent();
			find(panel, JTextArea.class).stream().filter(JTextArea::isEditable).findFirst().get().setText("on my way");
			button(panel, "Send").doClick();
		});
		assertTrue(teacher.await("TOTEACHERMESSAGEREPLY `").contains("`max`16`on my way"));

		// A message kept for a student who signs in later keeps its line break.
		teacher.send("TEACHERSTUDENTNEWMESSAGE `0`zed,`Two`lines");
		// A student who is not yet signed in gets the message held; the force-update line confirms
		// it before zed signs in.
		assertTrue(teacher.await("TOTEACHERMESSAGEFORCEUPDATE `").contains("`zed`")); // kept before zed signs in
		student("zed", 17);
		waitFor(() -> button(frame("zed"), "Request Help") != null); // help was allowed before zed came
		// The backtick sent by the teacher shows as a line break in zed's window.
		waitFor(() -> find(frame("zed"), JTextArea.class).stream().anyMatch(a -> a.getText().equals("Two\nlines")));
	}

	static Component tab(String user, String title) {
		// Uses the first tabbed pane in the user's frame and the tab with that exact title.
		JTabbedPane tabs = find(frame(user), JTabbedPane.class).get(0);
		return tabs.getComponentAt(tabs.indexOfTab(title));
	}

	static JTextArea shareArea(String user) {
		return find(tab(user, "Shares"), JTextArea.class).get(0);
	}

	@Test
	void reviewOfAnAnswerShowsUnderItsAuthorsQuestion() throws Exception {
		// The flag line is sent as it is spelled; with these values the Reviews tab exists.
		teacher.send("TEAHCERSETSTUDENTFLAGS `0`0`1`1`1");
		StudentClient kim = student("kim", 14);
		StudentClient lee = student("lee", 15);
		int sn = teacher.query(kim, "TEACHERRESETQUERY `1`why`Why``0`0");
		waitFor(() -> lee.getCurrentSerialNumber() == sn);
		kim.queryTextFieldChanged("because", ' ');
		lee.queryTextFieldChanged("so", ' ');
		// total: 2 means both answers were counted before lee asks for one to review.
		teacher.await("TOTEACHERSTATISTICSLABEL `" + sn + "`1`total: 2 ");

		lee.handleReviewRequest();
		Component reviews = tab("lee", "Reviews");
		waitFor(() -> button(reviews, "Send") != null);
		EventQueue.invokeAndWait(() -> {
			List<MyJTextArea> areas = find(reviews, MyJTextArea.class); // the answer, then the comment
			// The last MyJTextArea in the tab is the comment box; the one before it shows the
			// answer.
			areas.get(areas.size() - 1).setAreaText("insightful");
			button(reviews, "Send").doClick();
		});
		// lee's comment must reach kim, the answer's author, in a JEditorPane.
		waitFor(() -> find(frame("kim"), JEditorPane.class).stream().anyMatch(p -> p.getText().contains("insightful")));
	}

	@Test
	void gradedReviewIsSentAndCounted() throws Exception {
		teacher.send("TEAHCERSETSTUDENTFLAGS `0`0`1`1`1");
		StudentClient ivy = student("ivy", 18);
		StudentClient jon = student("jon", 19);
		// The final field 5 makes the answer graded by students out of 5, so the review also needs
		// a score.
		int sn = teacher.query(ivy, "TEACHERRESETQUERY `1`how`How``0`5"); // graded out of 5 by students
		waitFor(() -> jon.getCurrentSerialNumber() == sn);
		ivy.queryTextFieldChanged("slowly", ' ');
		jon.queryTextFieldChanged("fast", ' ');
		teacher.await("TOTEACHERSTATISTICSLABEL `" + sn + "`1`total: 2 ");

		jon.handleReviewRequest();
		Component reviews = tab("jon", "Reviews");
		waitFor(() -> button(reviews, "Send") != null);
		EventQueue.invokeAndWait(() -> {
			List<MyJTextArea> areas = find(reviews, MyJTextArea.class); // the answer, then the comment
			areas.get(areas.size() - 1).setAreaText("clear");
			find(reviews, MyIntegerTextField.class).get(0).setText("4");
			button(reviews, "Send").doClick();
		});
		// Checked right after the click with no wait: Send is gone and the counter reads 1.
		assertEquals(null, button(reviews, "Send"));
		assertTrue(find(reviews, JLabel.class).stream().anyMatch(l -> l.getText().equals("Reviews sent: 1")));
	}

	@Test
	void shareIsEditedByTwoStudents() throws Exception {
		student("amy", 12);
		StudentClient ben = student("ben", 13);
		// Shares and reviews turned on together give both tabs.
		teacher.send("TEAHCERSETSTUDENTFLAGS `1`1`1`1`1", "TEACHERCREATESHARES `amy`notes");
		teacher.await("TOTEACHERSETSHARELIST `amy`notes");
		teacher.send("TEACHERSHAREAREACHANGED `teach`amy`notes`from teacher", "TEACHERSTUDENTJOINSHARE `ben`amy`notes");
		waitFor(() -> ben.findShareFrame("amy", "notes") != null && frame("ben") != null);
		// Joined, ben is sent the text so far, with the owner, not himself, as writer.
		waitFor(() -> shareArea("ben").getText().equals("from teacher"));
		assertTrue(find(tab("ben", "Shares"), JLabel.class).stream().anyMatch(l -> l.getText().equals("writer: amy")));

		EventQueue.invokeAndWait(() -> shareArea("amy").setText("from amy"));
		waitFor(() -> shareArea("ben").getText().equals("from amy"));

		ShareFrame sf = ben.findShareFrame("amy", "notes");
		MyJMenuButton write = (MyJMenuButton) button(frame("ben"), "Request Write");
		EventQueue.invokeAndWait(() -> {
			// The action is called with the button's own label; the second call with the same
			// label ends the write.
			sf.jMenuButtonAction(write.getText(), write);
			shareArea("ben").append(", ben");
		});
		waitFor(() -> shareArea("amy").getText().equals("from amy, ben"));
		// Ending the write shows the owner as writer again in ben's own window.
		EventQueue.invokeAndWait(() -> sf.jMenuButtonAction(write.getText(), write));
		waitFor(() -> find(tab("ben", "Shares"), JLabel.class).stream().anyMatch(l -> l.getText().equals("writer: amy")));

		// Handed over to ben, the share keeps its text for both.
		teacher.send("TEACHERSETSHAREOWNER `amy`notes`ben");
		waitFor(() -> ben.findShareFrame("ben", "notes") != null);
		// After the handover, the share is looked up under ben as owner, and both windows must
		// still hold the full text.
		Thread.sleep(500);
		waitFor(() -> shareArea("ben").getText().equals("from amy, ben")
				&& shareArea("amy").getText().equals("from amy, ben"));
	}
}

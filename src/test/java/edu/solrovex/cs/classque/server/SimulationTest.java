package edu.solrovex.cs.classque.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.masterserver.MasterServerMain;
import edu.solrovex.cs.classque.masterserver.MasterServerRequest;
import edu.solrovex.cs.classque.masterserver.ResumeFromServerFrame;
import edu.solrovex.cs.classque.student.StudentClient;
import edu.solrovex.cs.classque.teacher.KeyedJLabel;
import edu.solrovex.cs.classque.teacher.SeatPanel;
import edu.solrovex.cs.classque.teacher.TeacherClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The simulation in this JVM, with the data files shipped in the working folder: the simulated
 * class, playback of a state log and a resume from a master server on this machine.
 */
class SimulationTest {
	@TempDir
	static Path dir;

	/** A class server's state log: a teacher, two students, a choice query and both answers. */
	static final String LOG = "serverStart`0`2.00, August 15, 2011`\ncourse`0`c1`\n"
			+ "teacher`1``TEACHERAUTHENTICATE `prof`x`\nnewTeacher`1`prof``\n"
			+ "newStudent`1`bobama`\nnewStudent`13`gbush`\n"
			+ "teacher`1``TEACHERRESETQUERY `0`Color`Which color?``2`Red``Blue``0`0`0`\n"
			+ "teacher`1``TEACHERSTUDENTNEWMESSAGE `0`gbush`See me\n"
			+ "student`-1`gbush`STUDENTRESPONSE `1`Blue\nstudent`-1`bobama`STUDENTRESPONSE `1`Blue\n";

	@BeforeAll
	static void logsUnderTarget() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// State logs go to target/ rather than beside the working folder.
		new ServerStateLog().logReset("target" + File.separator + "simulation-logs", "");
	}

	/** Later tests start socket clients, and look for their windows by title. */
	@AfterAll
	static void socketClientsAgain() throws Exception {
		TeacherClient.setSimulatedServer(null);
		StudentClient.setSimulatedServer(null);
		EventQueue.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	@Test
	void simulatedClassAnswersAQuestion() throws Exception {
		SimulationMain.main(new String[0]);
		click("Teacher sim teacher", "Ask");
		for (String name : new String[] {"bobama", "gbush", "bclinton"}) {
			click("ClassQue for CS 1013: " + name, "Red");
		}
		waitFor("Statistics: CS 1013", c -> c instanceof KeyedJLabel && ((KeyedJLabel) c).getCount() == 3);
		waitFor("Statistics: CS 1013", c -> c instanceof JLabel && "total: 3 out of 3".equals(((JLabel) c).getText()));
		click("Teacher sim teacher", "New Student");
		waitFor("Teacher sim teacher", c -> c instanceof SeatPanel && "~login01".equals(((SeatPanel) c).getLogin()));
	}

	@Test
	void stateLogPlaysBackToTheEnd() throws Exception {
		Path log = dir.resolve("c1_server_state_log_2026_01_05_09_00_00_000.txt");
		Files.writeString(log, stamp(LOG));
		TeacherClient teacher = newSimulation();
		String signedIn = "Signed in as " + teacher.getUsername();
		waitFor(teacher.getUsername(), c -> c instanceof JLabel && signedIn.equals(((JLabel) c).getText()));
		// A student of this class who is not in the log, so not counted in the playback.
		SimulationMain.addStudent("zed", 5);
		waitFor(teacher.getUsername(), c -> c instanceof SeatPanel && "zed".equals(((SeatPanel) c).getLogin()));
		teacher.writeLine("TEACHERSTARTPLAYBACKFILE `" + log);
		waitFor("Teacher prof", c -> c instanceof JLabel && "Playback done".equals(((JLabel) c).getText()));
		waitFor("Statistics: playback course", c -> c instanceof KeyedJLabel
				&& "Blue".equals(((KeyedJLabel) c).getText()) && ((KeyedJLabel) c).getCount() == 2);
		waitFor("Statistics: playback course", c -> c instanceof JLabel && "total: 2 out of 2".equals(((JLabel) c).getText()));
	}

	@Test
	void resumeFromMasterServerRenamesTheTeacherKeepsTheAnswersAndSavesTheLog() throws Exception {
		Path logs = Files.createDirectories(dir.resolve("course/logs"));
		Files.writeString(logs.resolve("c1_server_state_log_2026_01_06_09_00_00_000.txt"), stamp(LOG));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path config = dir.resolve("master.txt");
		Files.writeString(config, "port " + port + "\npassword masterpw\ncourse c1\ndirectory "
				+ dir.resolve("course") + "\nlogdir logs\n");
		MasterServerMain.main(new String[] {config.toString()});
		TeacherClient.setMasterServer("localhost");
		TeacherClient.setMasterPort(port);
		TeacherClient teacher = newSimulation();
		// A resume replays a line every 10 ms, and each listener handles its lines on its own thread, so
		// on a loaded machine an answer can overtake its query; the test replays at playback speed.
		ClassqueUtility.fastPlaybackDelay = ClassqueUtility.playbackDelay;
		// As the frame's Resume Latest button does.
		ResumeFromServerFrame frame = new ResumeFromServerFrame(teacher, "abcxyz", "localhost", port, false,
				null, new ReportMessages());
		new MasterServerRequest(frame, "MASTERREQUESTLATESTCONENTS c1\n", "abcxyz", "localhost", port, 0);

		// The fresh teacher takes the name of the teacher who sent the message, and the old answers.
		waitFor("Teacher teacher1", c -> c instanceof SeatPanel && "bobama".equals(((SeatPanel) c).getLogin())
				&& !((SeatPanel) c).getConnected());
		waitFor("Statistics: CS 1013", c -> c instanceof KeyedJLabel
				&& "Blue".equals(((KeyedJLabel) c).getText()) && ((KeyedJLabel) c).getCount() == 2);
		click("Teacher teacher1", "Save Log To Server");
		for (int i = 0; i < 100 && logs.toFile().list().length < 2; i++) {
			Thread.sleep(100);
		}
		assertTrue(logs.toFile().list().length == 2, "the resumed log saved beside the old one");
	}

	/** A fresh simulated server with one teacher, as SimulationMain sets them up. */
	static TeacherClient newSimulation() {
		ClassqueServer server = new ClassqueServer(-2, 0, "abcxyz", "abcxyz1", "CS 1013", "9:00");
		TeacherClient.setSimulatedServer(server);
		StudentClient.setSimulatedServer(server);
		return SimulationMain.makeTeacher(false);
	}

	static String stamp(String lines) {
		return lines.replaceAll("(?m)^", "Mon Jan 05 09:00:00 UTC 2026`1767603600000`");
	}

	static void click(String title, String text) throws Exception {
		Component c = waitFor(title, b -> b instanceof AbstractButton && ((AbstractButton) b).getText().contains(text));
		EventQueue.invokeAndWait(() -> ((AbstractButton) c).doClick());
	}

	/** Waits until a component of a shown window whose title holds the text matches. */
	static Component waitFor(String title, Predicate<Component> p) throws Exception {
		Component[] found = new Component[1];
		for (int i = 0; i < 150 && found[0] == null; i++) {
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					String t = w instanceof Frame ? ((Frame) w).getTitle()
							: w instanceof Dialog ? ((Dialog) w).getTitle() : "";
					if (found[0] == null && w.isShowing() && t.contains(title)) {
						found[0] = search(w, p);
					}
				}
			});
			if (found[0] == null) {
				Thread.sleep(100);
			}
		}
		assertTrue(found[0] != null, "nothing matched in " + title);
		return found[0];
	}

	static Component search(Container c, Predicate<Component> p) {
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			if (p.test(child)) {
				return child;
			}
			if (child instanceof Container) {
				Component r = search((Container) child, p);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
}

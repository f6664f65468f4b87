/*
 * Tests the teacher program by starting a class server in this JVM on a free pair of loopback
 * ports, opening teacher windows that sign in to it, and driving their Swing components, which are
 * found by window title and a predicate. Students are plain sockets that exchange newline-ended
 * protocol lines whose fields are split by backticks. The tests share the static port and the
 * server. Each test signs in its own teacher under its own course name, so its windows and
 * statistics windows have titles no other test uses. Tests that change static client settings
 * (seat offset, connection wait time, simulated server) restore them in finally. The waitFor
 * helper polls on the event thread, and the find helpers walk windows and menus breadth-first.
 */
package edu.solrovex.cs.classque.teacher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.server.ClassqueServer;
import edu.solrovex.cs.classque.student.StudentClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The teacher program against the real class server over loopback, as TeacherMain starts it.
 * Students are plain socket clients that speak the student protocol.
 */
class TeacherClientTest {

  /**
   * Shared by every test here; it holds the class list, the query file and the state logs.
   */
  @TempDir
  static Path dir;
  /**
   * Student port; every teacher connects to port + 1.
   */
  static int port;

  @BeforeAll
  static void startServer() throws Exception {
    // Two prepared queries, then survey S1 of two questions with a barrier line between them. The
    // survey test relies on this order, and the query tests pick the free-form query at index 1.
    port = startServer(dir, "choice`Colour`Which colour?``3`Red``Green``Blue``0`\nfreeform`Why`Why?``0`0`\n"
        + "surveystart`S1`\nchoice`Q1`First?``2`Yes``No``0`\nteacherbaarrier`Wait`Wait``0`\n"
        + "freeform`Q2`Second?``0`0`\nsurveyend\n", 600);
  }

  /**
   * Starts a class server in this JVM for the class list and the query file given, with its state
   * logs in the scratch folder, and returns its student port (teachers use the next one).
   */
  static int startServer(Path dir, String queries, int duration) throws Exception {
    // Skips every test when there is no display, since the teacher and student programs open Swing
    // windows.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    // A header line, then two students at seats 3 and 4 with logins ann and bob. Logins outside
    // this list, such as cid or gil, still sign in.
    Files.writeString(dir.resolve("students.txt"),
        "Seat Name\n3 Smith, Ann : login=ann\n4 Jones, Bob : login=bob\n");
    Files.writeString(dir.resolve("queries.txt"), queries);
    // Clears any earlier state logs under the scratch folder before the server starts.
    new ServerStateLog().logReset(dir.resolve("logs").toString(), "");
    // Static settings the server reads, so they also hold for TeacherWindowsTest when it runs in
    // the same JVM.
    ClassqueUtility.studentsFilename = dir.resolve("students.txt").toString();
    ClassqueUtility.preparedQueriesFilename = dir.resolve("queries.txt").toString();
    // The student port and the next one, the teacher port, must both be free.
    int port;
    // Port 0 gives an ephemeral port. Opening the next port as well shows both are free. If the
    // next one is taken, the IOException leads to another pair. Both sockets close when the try
    // ends, so the server can bind them.
    while (true) {
      try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(s.getLocalPort() + 1)) {
        port = s.getLocalPort();
        break;
      } catch (java.io.IOException e) {
        // try another pair
      }
    }
    // The server's constructor goes on to serve teachers, so it runs on its own thread; the
    // teachers wait for it to come up.
    int studentPort = port;
    // The copy exists because the lambda needs an effectively final value, and port is assigned
    // inside the loop. The tests sign in teachers with "secret" and an assistant with "helper".
    Thread server = new Thread(() -> new ClassqueServer(studentPort, duration, "secret", "helper", "course", null));
    // A daemon thread, so the server that never returns does not keep the JVM alive after the
    // tests.
    server.setDaemon(true);
    server.start();
    // Applies to teacher clients made after this call. The applet test lowers it to 0 and puts
    // back 10.
    TeacherClient.setConnectionWaitTime(10);
    return port;
  }

  /**
   * Closes the windows so no later test finds them; a teacher window's close handler closes its
   * connection.
   */
  @AfterAll
  static void closeWindows() throws Exception {
    // Runs on the event thread and waits, so every window is gone before the next test class runs.
    EventQueue.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  @Test
  void loginAsTeacherAssistantOrWithWrongPassword() throws Exception {
    // Four teachers in one course: one uses the teacher password, one the assistant password, one
    // a wrong password and one an empty password. Each window's title holds its login.
    new TeacherClient("prof", port + 1, "localhost", "c1", "secret", false);
    new TeacherClient("helper", port + 1, "localhost", "c1", "helper", false);
    new TeacherClient("intruder", port + 1, "localhost", "c1", "guess", false);
    new TeacherClient("silent", port + 1, "localhost", "c1", "", false);
    waitFor("prof", c -> c instanceof JLabel && "Signed in as prof".equals(((JLabel) c).getText()));
    waitFor("Assistant helper", c -> c instanceof JLabel
        && "Signed in as helper".equals(((JLabel) c).getText()));
    waitFor("intruder", c -> c instanceof JLabel
        && "Wrong password: not signed in".equals(((JLabel) c).getText()));
    waitFor("silent", c -> c instanceof JLabel
        && "No password given: not signed in".equals(((JLabel) c).getText()));
    // A teacher that failed to sign in has its Ask button disabled.
    assertFalse(find("intruder", c -> c instanceof JButton
        && "Ask".equals(((JButton) c).getText())).isEnabled());
  }

  @Test
  void preparedQueryAskedAndAnswersShown() throws Exception {
    new TeacherClient("asker", port + 1, "localhost", "c2", "secret", false);
    waitFor("asker", c -> c instanceof JLabel && "Signed in as asker".equals(((JLabel) c).getText()));
    // The constructor returns only after the server's sign-in lines have arrived.
    Student ann = new Student("ann", 3);
    Student bob = new Student("bob", 4);
    // Waits until bob's seat shows connected, so both students receive the query that Ask sends.
    waitFor("asker", c -> c instanceof SeatPanel && "bob".equals(((SeatPanel) c).getLogin())
        && ((SeatPanel) c).getConnected());

    click("asker", "Ask");
    // Each answer must carry the serial number of the query it answers.
    int sn = ann.waitForQuery();
    bob.waitForQuery();
    ann.send("STUDENTRESPONSE `" + sn + "`Green");
    bob.send("STUDENTRESPONSE `" + sn + "`Green");
    // Both answers must be counted under Green before the free-form step starts.
    waitFor("Statistics: c2", c -> c instanceof KeyedJLabel && "Green".equals(((KeyedJLabel) c).getText())
        && ((KeyedJLabel) c).getCount() == 2);
    waitFor("Statistics: c2", c -> c instanceof JLabel && ((JLabel) c).getText().startsWith("total: 2 out of"));

    // A free-form query, shown without the students' logins.
    EventQueue.invokeAndWait(() -> {
      ((JCheckBox) find("Statistics: c2", c -> c instanceof JCheckBox
          && "Anonymous".equals(((JCheckBox) c).getText()))).doClick();
    });
    // The query is stopped first. The button then reads Allow Answers, and the next Ask sends the
    // newly selected query.
    click("asker", "Stop Answers");
    waitFor("asker", c -> c instanceof JButton && "Allow Answers".equals(((JButton) c).getText()));
    // The prepared-query box is the combo box with two items; index 1 is the free-form query Why.
    EventQueue.invokeAndWait(() -> {
      ((javax.swing.JComboBox<?>) find("asker", c -> c instanceof javax.swing.JComboBox
          && ((javax.swing.JComboBox<?>) c).getItemCount() == 2)).setSelectedIndex(1);
    });
    click("asker", "Ask");
    // Stop Answers shows again once the free-form query has gone out.
    waitFor("asker", c -> c instanceof JButton && "Stop Answers".equals(((JButton) c).getText()));
    int sn2 = ann.waitForQuery();
    ann.send("STUDENTRESPONSE `" + sn2 + "`warm colours");
    // With Anonymous ticked, the text holds the answer but not the login ann.
    waitFor("Statistics: c2", c -> c instanceof MyJEditorPane
        && ((MyJEditorPane) c).getSavedText().contains("colours")
        && !((MyJEditorPane) c).getSavedText().contains("ann"));
  }

  @Test
  void seatsFollowSigninAndSignoutWithSeatOffset() throws Exception {
    // With offset 100, a student signing in at seat 105 is shown on seat panel 5.
    TeacherClient.setSeatOffset(100);
    try {
      new TeacherClient("seater", port + 1, "localhost", "c3", "secret", false);
      waitFor("seater", c -> c instanceof JLabel && "Signed in as seater".equals(((JLabel) c).getText()));
      Student cid = new Student("cid", 105);
      waitFor("seater", c -> c instanceof SeatPanel && ((SeatPanel) c).getSeatNumber() == 5
          && "cid".equals(((SeatPanel) c).getLogin()) && ((SeatPanel) c).getConnected());
      // After a disconnect, the panel keeps the login and shows it as not connected.
      cid.socket.close();
      waitFor("seater", c -> c instanceof SeatPanel && ((SeatPanel) c).getSeatNumber() == 5
          && "cid".equals(((SeatPanel) c).getLogin()) && !((SeatPanel) c).getConnected());
    } finally {
      // Reset so that later tests see seats as signed in.
      TeacherClient.setSeatOffset(0);
    }
  }

  @Test
  void surveyWithTeacherBarrierHeldUntilReleased() throws Exception {
    new TeacherClient("surveyor", port + 1, "localhost", "c4", "secret", false);
    waitFor("surveyor", label("Signed in as surveyor"));
    Student[] students = {new Student("dan", 6), new Student("eve", 8)};
    waitFor("surveyor", c -> c instanceof SeatPanel && "eve".equals(((SeatPanel) c).getLogin())
        && ((SeatPanel) c).getConnected());
    // menu posts the click on the event thread and returns, so a dialog the item opens cannot
    // block the test.
    menu("surveyor", "Start S1");
    // The survey starts on its first question, with one unreleased barrier: the one that follows
    // Q1.
    waitFor("surveyor", label("Survey S1: question 1 of 2, unreleased barriers: 1"));
    int sn = 0;
    for (Student s : students) {
      // Each student answers, asks for the next question, and is held at the barrier until the
      // teacher releases it.
      sn = s.waitForQuery();
      s.send("STUDENTRESPONSE `" + sn + "`Yes");
      s.send("STUDENTSURVEYNEXT `" + sn);
      s.waitFor("TOSTUDENTBARRIERMAYNOTBEPASSEDYET ");
    }
    // Releasing the barrier drops the count to 0. Students who ask again then move past it.
    menu("surveyor", "Release Barrier");
    waitFor("surveyor", label("Survey S1: question 1 of 2, unreleased barriers: 0"));
    for (Student s : students) {
      s.send("STUDENTSURVEYNEXT `" + sn);
      // The next question gets a higher serial number than the one answered.
      assertTrue(s.waitForQuery() > sn);
    }
    menu("surveyor", "Next Question");
    waitFor("surveyor", label("Survey S1: question 2 of 2"));
    // Next Question moves the teacher and its statistics window to the survey's second question.
    waitFor("Statistics: c4", label("Q2"));
  }

  @Test
  void answerHistoryOfAStudentOverTwoQueries() throws Exception {
    new TeacherClient("historian", port + 1, "localhost", "c5", "secret", false);
    waitFor("historian", label("Signed in as historian"));
    Student gil = new Student("gil", 9);
    waitFor("historian", c -> c instanceof SeatPanel && "gil".equals(((SeatPanel) c).getLogin()));
    // The first Ask sends the choice query, answered Blue. The second sends the free-form query,
    // answered because.
    click("historian", "Ask");
    gil.send("STUDENTRESPONSE `" + gil.waitForQuery() + "`Blue");
    EventQueue.invokeAndWait(() -> ((javax.swing.JComboBox<?>) find("historian",
        c -> c instanceof javax.swing.JComboBox && ((javax.swing.JComboBox<?>) c).getItemCount() == 2))
        .setSelectedIndex(1));
    click("historian", "Ask");
    gil.send("STUDENTRESPONSE `" + gil.waitForQuery() + "`because");
    waitFor("Statistics: c5", c -> c instanceof MyJEditorPane
        && ((MyJEditorPane) c).getSavedText().contains("because"));

    // The dialog asks for a login. Its result window lists one entry per answered query, in an
    // order the test does not assume.
    menu("historian", "Answer History...");
    answer("Answer History", "gil");
    JList<?> list = (JList<?>) waitFor("Answers of gil", c -> c instanceof JList
        && ((JList<?>) c).getModel().getSize() == 2);
    String both = list.getModel().getElementAt(0) + " " + list.getModel().getElementAt(1);
    assertTrue(both.contains("Blue") && both.contains("because"), both);

    // The query before the free-form one is shown again.
    menu("historian", "Previous Query");
    // Going back shows the choice query's statistics again, with Blue counted once.
    waitFor("Statistics: c5", c -> c instanceof KeyedJLabel && "Blue".equals(((KeyedJLabel) c).getText())
        && ((KeyedJLabel) c).getCount() == 1);
  }

  @Test
  void studentPermissionsAndHelpRequests() throws Exception {
    new TeacherClient("guide", port + 1, "localhost", "c8", "secret", false);
    waitFor("guide", label("Signed in as guide"));
    Student hal = new Student("hal", 10);
    menu("guide", "Student Permissions...");
    // The permissions dialog starts with every box unticked, so ticking Join shares gives flag
    // string 0 1 0 0 0.
    JCheckBox join = (JCheckBox) waitFor("Student Permissions", c -> c instanceof JCheckBox
        && "Join shares".equals(((JCheckBox) c).getText()));
    EventQueue.invokeAndWait(() -> join.doClick());
    click("Student Permissions", "OK");
    // The students' flags are create, join, write, evaluate, see.
    assertEquals("TOSTUDENTSETFLAGS `0`1`0`0`0", hal.waitFor("TOSTUDENTSETFLAGS "));
    waitFor("guide", label("Students may: join shares"));
    menu("guide", "Allow Help");
    // Help is allowed first; only then does the student's request raise the count to 1.
    hal.waitFor("TOSTUDENTALLOWHELP `1");
    hal.send("STUDENTHELPREQUEST ");
    waitFor("guide", label("Help requests: 1"));
  }

  @Test
  void studentAddedAndRemovedInOneJvm() throws Exception {
    // The server makes an added student in its own JVM, so this runs as the simulation does.
    ClassqueServer sim = new ClassqueServer(-2, -1, null, null, "sim", null);
    // Both clients get the in-JVM server before the teacher is made. Both are cleared in finally,
    // so later tests use sockets again.
    TeacherClient.setSimulatedServer(sim);
    StudentClient.setSimulatedServer(sim);
    try {
      new TeacherClient("simprof", -1, "simulated server", "c6", null, false);
      waitFor("simprof", label("Signed in as simprof"));
      menu("simprof", "Add Student...");
      // The answer gives the seat, then the login.
      answer("Add Student", "5 zed");
      waitFor("simprof", c -> c instanceof SeatPanel && ((SeatPanel) c).getSeatNumber() == 5
          && "zed".equals(((SeatPanel) c).getLogin()) && ((SeatPanel) c).getConnected());
      menu("simprof", "Student List Report");
      // The report separates its lines with CRLF.
      waitFor("Student List: c6", c -> c instanceof javax.swing.JTextArea
          && ((javax.swing.JTextArea) c).getText().contains("not in teachers's list\r\nName"));
      menu("simprof", "Remove Student...");
      // A removed student keeps its seat panel, shown as not connected.
      answer("Remove Student", "zed");
      waitFor("simprof", c -> c instanceof SeatPanel && ((SeatPanel) c).getSeatNumber() == 5
          && "zed".equals(((SeatPanel) c).getLogin()) && !((SeatPanel) c).getConnected());
    } finally {
      TeacherClient.setSimulatedServer(null);
      StudentClient.setSimulatedServer(null);
    }
  }

  @Test
  void removedStudentSignedOutAndDisconnectedAtOnce() throws Exception {
    new TeacherClient("remover", port + 1, "localhost", "c9", "secret", false);
    waitFor("remover", label("Signed in as remover"));
    Student kit = new Student("kit", 7);
    waitFor("remover", c -> c instanceof SeatPanel && "kit".equals(((SeatPanel) c).getLogin())
        && ((SeatPanel) c).getConnected());
    menu("remover", "Remove Student...");
    answer("Remove Student", "kit");
    // Removing the student sends it a kill line.
    kit.waitFor("TOSTUDENTKILL ");
    // The student's end stays open, as the student program's does after its window closes.
    waitFor("remover", c -> c instanceof SeatPanel && "kit".equals(((SeatPanel) c).getLogin())
        && !((SeatPanel) c).getConnected());
    // The server then closes its end, so the next read hits the end of the stream.
    assertEquals(null, kit.in.readLine());
  }

  @Test
  void sessionEndTimeExtended() throws Exception {
    new TeacherClient("keeper", port + 1, "localhost", "c7", "secret", false);
    waitFor("keeper", label("Signed in as keeper"));
    // The label text is read before the extension, then parsed back into a time.
    menu("keeper", "Server End Time");
    String start = "Server will terminate at ";
    String before = ((JLabel) waitFor("keeper", label(start))).getText();
    menu("keeper", "Keep Server Alive...");
    answer("Keep Server Alive", "30");
    // The pattern matches java.util.Date's toString in the US locale, and it carries seconds, so
    // parsing loses nothing. For example, an end of 10:00:00 becomes 10:30:00 after adding 30 ×
    // 60000 ms.
    SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    long end = f.parse(before.substring(start.length())).getTime() + 30 * 60000L;
    waitFor("keeper", label(start + f.format(new java.util.Date(end))));
  }

  @Test
  void appletSignInThatReachesNoServerCanBeTriedAgain() throws Exception {
    int free;
    // The port is closed before the sign-in, so nothing listens on it.
    try (ServerSocket s = new ServerSocket(0)) {
      free = s.getLocalPort();
    }
    // Set to 0 for this sign-in and put back to 10 in finally for the other tests.
    TeacherClient.setConnectionWaitTime(0);
    try {
      EventQueue.invokeAndWait(() -> AppletHost.main(new String[] {"teacher", "PORT=" + free}));
      // The login field is the text field that is not the password field.
      EventQueue.invokeAndWait(() -> ((JTextField) find("ClassQue sign in", c -> c instanceof JTextField
          && !(c instanceof JPasswordField))).setText("absent"));
      click("ClassQue sign in", "Sign In");
      waitFor("absent", label("Cannot connect to localhost port " + free));
      // After the failed connection, Sign In is enabled again, so the user can retry.
      assertTrue(find("ClassQue sign in", c -> c instanceof JButton
          && "Sign In".equals(((JButton) c).getText())).isEnabled());
    } finally {
      TeacherClient.setConnectionWaitTime(10);
    }
  }

  /** A student that signs in and answers through the student protocol. */
  static class Student {
    /**
     * The student program's end of the connection; nothing else closes it.
     */
    final Socket socket;
    final BufferedReader in;
    final PrintWriter out;

    Student(String login, int seat) throws Exception {
      socket = new Socket("localhost", port);
      // The 10-second read timeout makes waitFor fail instead of hanging when an expected line
      // never comes.
      socket.setSoTimeout(10000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      out = new PrintWriter(socket.getOutputStream(), true);
      // The seat and login fields go first, followed by two fixed fields sent as the student
      // program sends them.
      send("STUDENTSIGNIN `" + seat + '`' + login + "`2.00`August 15, 2011");
      // The sign-in lines, with the query asked before, end with this one.
      waitFor("TOSTUDENTDISABLEANSWERS ");
    }

    void send(String line) {
      // Every line ends in a bare \n, whatever the platform's line separator is.
      out.print(line + "\n");
      out.flush();
    }

    int waitForQuery() throws Exception {
      // The serial number is the second backtick field. For "SETUPSTUDENTRESET `17`..." the split
      // gives ["SETUPSTUDENTRESET ", "17", ...], so the result is 17.
      return Integer.parseInt(waitFor("SETUPSTUDENTRESET `").split("`")[1]);
    }

    String waitFor(String start) throws Exception {
      // Lines that don't match are read and dropped. A closed stream gives null and ends the loop.
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        if (line.startsWith(start)) {
          return line;
        }
      }
      throw new AssertionError("connection closed before " + start);
    }
  }

  private static void click(String title, String text) throws Exception {
    // The lookup does not wait, so the button must already be showing; if it is missing, the cast
    // succeeds on null and doClick throws.
    EventQueue.invokeAndWait(() -> ((JButton) find(title, c -> c instanceof JButton
        && text.equals(((JButton) c).getText()))).doClick());
  }

  /** Polls the windows whose title holds the given text until a component matches. */
  static Component waitFor(String title, Predicate<Component> p) throws Exception {
    // A one-element array, because the lambda on the event thread cannot assign a local variable.
    Component[] found = new Component[1];
    // Up to 100 tries 100 ms apart, about ten seconds, before the assertion fails.
    for (int i = 0; i < 100 && found[0] == null; i++) {
      Thread.sleep(100);
      EventQueue.invokeAndWait(() -> found[0] = find(title, p));
    }
    assertTrue(found[0] != null, "nothing matched in window " + title);
    return found[0];
  }

  private static Predicate<Component> label(String start) {
    // A label with null text never matches, instead of throwing.
    return c -> c instanceof JLabel && ((JLabel) c).getText() != null
        && ((JLabel) c).getText().startsWith(start);
  }

  /** Clicks a menu item of a main window later, as its dialog may wait for an answer. */
  private static void menu(String title, String text) throws Exception {
    JMenuItem item = (JMenuItem) waitFor(title, c -> c instanceof JMenuItem
        && text.equals(((JMenuItem) c).getText()));
    // invokeLater, not invokeAndWait: a modal dialog the item opens would otherwise block this
    // thread until it closed.
    EventQueue.invokeLater(() -> item.doClick());
  }

  /** Types the answer into the question dialog with this title and presses OK. */
  private static void answer(String title, String text) throws Exception {
    // The first text field found in the dialog, which must exist by the time waitFor returns.
    JTextField field = (JTextField) waitFor(title, c -> c instanceof JTextField);
    EventQueue.invokeAndWait(() -> field.setText(text));
    // Uses the non-waiting click; OK is already showing alongside the field.
    click(title, "OK");
  }

  static Component find(String title, Predicate<Component> p) {
    for (Window w : Window.getWindows()) {
      // Windows other than frames and dialogs count as having an empty title, so they match only
      // an empty title.
      String t = w instanceof JFrame ? ((JFrame) w).getTitle()
          : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
      // An empty title matches every window. Disposed windows, which getWindows still returns, are
      // skipped.
      if (w.isDisplayable() && t.contains(title)) {
        Component c = find(w, p);
        if (c != null) {
          return c;
        }
      }
    }
    return null;
  }

  static Component find(Container parent, Predicate<Component> p) {
    // A queue of components, searched breadth-first, so a match nearer the window's root is found
    // first.
    ArrayList<Component> list = new ArrayList<Component>();
    list.add(parent);
    while (!list.isEmpty()) {
      Component c = list.remove(0);
      if (p.test(c)) {
        return c;
      }
      // The items of a menu bar's menus too.
      if (c instanceof javax.swing.JMenu) {
        // A menu's items belong to its popup menu, not to the menu itself, so the popup is queued
        // to reach them.
        list.add(((javax.swing.JMenu) c).getPopupMenu());
      }
      if (c instanceof Container) {
        for (Component child : ((Container) c).getComponents()) {
          list.add(child);
        }
      }
    }
    return null;
  }
}

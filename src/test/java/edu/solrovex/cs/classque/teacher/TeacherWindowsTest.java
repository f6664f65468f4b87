/*
 * Drives the teacher's message, review, share and trace windows against an in-JVM class server,
 * with two real student programs signed in. The server, the teacher and the two students are
 * started once before all tests, and every test shares them. Components are found with
 * TeacherClientTest's find and waitFor, matching window titles such as "cs: ann" for a student and
 * "prof" for the teacher. The student GUI flag is saved before the tests change it, and restored
 * with the windows closed afterwards.
 */
package edu.solrovex.cs.classque.teacher;

import static edu.solrovex.cs.classque.teacher.TeacherClientTest.find;
import static edu.solrovex.cs.classque.teacher.TeacherClientTest.waitFor;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.ShareFrame;
import edu.solrovex.cs.classque.student.StudentClient;
import edu.solrovex.cs.classque.student.StudentSwingGui;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The teacher's windows against the real class server over loopback, with two real student
 * programs signed in: a message, a review, a share per group and a student's trace.
 */
class TeacherWindowsTest {

  @TempDir
  static Path dir;
  static int port;
  static TeacherClient teacher;
  static StudentClient ann;
  static StudentClient bob;
  static boolean newGui;

  @BeforeAll
  static void start() throws Exception {
    // The student programs here use the window layout whose share frames hold their own text.
    newGui = ClassqueUtility.useNewStudentGui;
    ClassqueUtility.useNewStudentGui = false;
    // Only a free-form query, for the review test, and a duration of -1.
    port = TeacherClientTest.startServer(dir, "freeform`Why`Why?``0`0`\n", -1);
    teacher = new TeacherClient("prof", port + 1, "localhost", "cs", "secret", false);
    waitFor("prof", c -> c instanceof JLabel && "Signed in as prof".equals(((JLabel) c).getText()));
    // Two real student programs, at the seats the class list gives them.
    ann = new StudentClient("ann", 3, port, "localhost", "cs", new StudentSwingGui(), false, false, false, false);
    bob = new StudentClient("bob", 4, port, "localhost", "cs", new StudentSwingGui(), false, false, false, false);
    // Tests begin only once both students show as connected on the teacher.
    waitFor("prof", c -> c instanceof SeatPanel && "bob".equals(((SeatPanel) c).getLogin())
        && ((SeatPanel) c).getConnected());
  }

  @AfterAll
  static void restore() throws Exception {
    // Restores the flag that start changed, then closes every window.
    ClassqueUtility.useNewStudentGui = newGui;
    TeacherClientTest.closeWindows();
  }

  @Test
  void messageAckedAndRepliedTo() throws Exception {
    click("prof", "Messages");
    String window = "Send Message To Students";
    EventQueue.invokeAndWait(() -> ((JTextArea) find(window, c -> c instanceof JTextArea)).setText("Ready?"));
    click(window, "Reply");
    // The button text is HTML, so only the exact markup matches.
    click(window, "<html>Select<br>&nbsp;&nbsp;&nbsp;All");
    click(window, "Send");
    // Student windows are titled "course: login". ann replies yes and bob replies with empty text,
    // and both seats reach state 3.
    for (String student : new String[] {"cs: ann", "cs: bob"}) {
      waitFor(student, c -> c instanceof JTextArea && "Ready?".equals(((JTextArea) c).getText()));
      EventQueue.invokeAndWait(() -> {
        Container panel = (Container) find(student, c -> c instanceof JPanel
            && ((JPanel) c).getBorder() instanceof TitledBorder
            && "Your Response".equals(((TitledBorder) ((JPanel) c).getBorder()).getTitle()));
        ((JTextArea) find(panel, c -> c instanceof JTextArea)).setText(student.endsWith("ann") ? "yes" : "");
        ((AbstractButton) find(panel.getParent(), c -> c instanceof AbstractButton
            && "Send".equals(((AbstractButton) c).getText()))).doClick();
      });
    }
    // Each reply comes back to its seat in the message window.
    waitFor(window, c -> c instanceof SeatPanel && "ann".equals(((SeatPanel) c).getLogin())
        && ((SeatPanel) c).getSelectedState() == 3 && "yes".equals(((SeatPanel) c).getResponse()));
    waitFor(window, c -> c instanceof SeatPanel && "bob".equals(((SeatPanel) c).getLogin())
        && ((SeatPanel) c).getSelectedState() == 3);
  }

  @Test
  void answerReviewedAndGraded() throws Exception {
    click("prof", "Ask");
    // The predicate ignores the component, so any component in ann's window makes it poll until
    // the query's serial number has arrived.
    waitFor("cs: ann", c -> ann.getCurrentSerialNumber() > 0);
    // Sends a raw protocol line as ann's answer, as in TeacherClientTest.
    ann.writeLine("STUDENTRESPONSE `" + ann.getCurrentSerialNumber() + "`because");
    waitFor("Statistics: cs", c -> c instanceof MyJEditorPane
        && ((MyJEditorPane) c).getSavedText().contains("because"));
    // The login in the statistics links to the answer under review.
    EventQueue.invokeAndWait(() -> teacher.linkActive("ann", null));
    waitFor("Review: ann", c -> c instanceof JTextArea && ((JTextArea) c).getText().contains("because"));
    EventQueue.invokeAndWait(() -> {
      JLabel grade = (JLabel) find("Review: ann", c -> c instanceof JLabel
          && ((JLabel) c).getText().startsWith("Grade:"));
      // Sets the grade to 4 through the teacher's label handler, as changing the label would.
      teacher.intLabelChanged(grade, 4);
      ((JTextArea) find("Review: ann", c -> c instanceof JTextArea && ((JTextArea) c).isEditable()))
          .setText("good reason");
    });
    click("Review: ann", "Send Review");
    // Once sent, the review shows next to the answer in the statistics.
    waitFor("Statistics: cs", c -> c instanceof MyJEditorPane
        && ((MyJEditorPane) c).getSavedText().contains("(reviewed, grade 4)"));
  }

  @Test
  void shareMadeForGroupEditedByStudentSeenByTeacher() throws Exception {
    click("prof", "Shares");
    // An empty title matches every window, so Groups is found wherever it appears after Shares
    // opens it.
    click("", "Groups");
    String groups = "Group Manager for cs";
    waitFor(groups, c -> c instanceof JLabel && ((JLabel) c).getText().contains("bob"));
    // The group field is the only text field five columns wide.
    EventQueue.invokeAndWait(() -> ((JTextField) find(groups, c -> c instanceof JTextField
        && ((JTextField) c).getColumns() == 5)).setText("1"));
    EventQueue.invokeAndWait(() -> ((AbstractButton) find(groups, c -> c instanceof javax.swing.JButton
        && "Distribute by Number".equals(((AbstractButton) c).getText()))).doClick());
    click(groups, "Create Shares");
    // Only one student owns the new share; that owner is the leader, and the other is the member.
    waitFor("cs: ann", c -> ownedShare(ann) != null || ownedShare(bob) != null);
    StudentClient leader = ownedShare(ann) != null ? ann : bob;
    StudentClient member = leader == ann ? bob : ann;
    ShareFrame share = ownedShare(leader);
    // The member's copy of the share is found by owner and share name.
    waitFor("cs: ann", c -> member.findShareFrame(leader.getUsername(), share.getShareName()) != null);

    click("prof", "Shares");
    click("", "Watch Shares");
    // Shares are listed in the watch window as "owner: share name".
    click("Share: prof", leader.getUsername() + ": " + share.getShareName());
    waitFor("Share: prof", c -> c instanceof JTextArea);
    // Searches the leader's own share frame; text typed there shows up in the teacher's watch
    // window.
    EventQueue.invokeAndWait(() -> ((JTextArea) find(share, c -> c instanceof JTextArea)).setText("x = 1"));
    waitFor("Share: prof", c -> c instanceof JTextArea && "x = 1".equals(((JTextArea) c).getText()));
    // The member writes, then ends writing: the owner is the writer again.
    member.shareAreaChanged(leader.getUsername(), share.getShareName(), "x = 2");
    waitFor("Share: prof", c -> c instanceof JLabel
        && ("writer: " + member.getUsername()).equals(((JLabel) c).getText()));
    member.releaseShareWrite(leader.getUsername(), share.getShareName());
    waitFor("Share: prof", c -> c instanceof JLabel
        && ("writer: " + leader.getUsername()).equals(((JLabel) c).getText()));
  }

  @Test
  void studentTraceTypeSet() throws Exception {
    // Both student programs run in this JVM and share DebugTrace, so it is cleared here for the
    // student's change to be seen.
    DebugTrace.setTraceType(DebugTrace.TRACE_TYPE_NONE);
    DebugTrace.clear();
    click("prof", "Traces");
    waitFor("Trace Frame", c -> c instanceof AbstractButton && "bob".equals(((AbstractButton) c).getText()));
    EventQueue.invokeAndWait(() -> {
      ((AbstractButton) find("Trace Frame", c -> c instanceof AbstractButton
          && "ann".equals(((AbstractButton) c).getText()))).setSelected(true);
      ((AbstractButton) find("Trace Frame", c -> c instanceof javax.swing.JCheckBox
          && "Trace Message".equals(((AbstractButton) c).getText()))).setSelected(true);
    });
    click("Trace Frame", "OK");
    // The student program turns tracing on: a trace is kept from then on.
    waitFor("cs: ann", c -> {
      // A probe trace is added on each poll; the list grows only once the student has turned
      // tracing on.
      DebugTrace.trace("test", "probe", "");
      return DebugTrace.getTraceList().size() > 0;
    });
    // Tracing is switched off again so later tests start from none.
    DebugTrace.setTraceType(DebugTrace.TRACE_TYPE_NONE);
  }

  @Test
  void allStudentsTraceTypeSetFromRemoteMenu() throws Exception {
    DebugTrace.setTraceType(DebugTrace.TRACE_TYPE_NONE);
    click("prof", "Traces");
    // The items of this menu are reached through its popup menu, which find walks.
    JMenu students = (JMenu) waitFor("Trace Frame", c -> c instanceof JMenu
        && "All Students".equals(((JMenu) c).getText()));
    EventQueue.invokeAndWait(() -> ((AbstractButton) find(students, c -> c instanceof AbstractButton
        && "Trace Full".equals(((AbstractButton) c).getText()))).doClick());
    // Polls until DebugTrace reports the full trace type.
    waitFor("cs: ann", c -> DebugTrace.getFullDescriptor().startsWith("Current trace type: Full"));
    DebugTrace.setTraceType(DebugTrace.TRACE_TYPE_NONE);
  }

  /**
   * Returns the first share frame the student owns, or null when there is none.
   */
  private static ShareFrame ownedShare(StudentClient student) {
    for (ShareFrame sf : student.getShareFrames()) {
      if (student.getUsername().equals(sf.getShareOwner())) {
        return sf;
      }
    }
    return null;
  }

  /** Waits for a button or menu item, then clicks it. */
  private static void click(String title, String text) throws Exception {
    // Unlike TeacherClientTest's click, this one waits for the item and accepts menu items too.
    AbstractButton b = (AbstractButton) waitFor(title, c -> c instanceof AbstractButton
        && text.equals(((AbstractButton) c).getText()));
    EventQueue.invokeAndWait(() -> b.doClick());
  }
}

package edu.solrovex.cs.classque.teacher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.server.ClassqueServer;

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
import java.util.ArrayList;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The teacher program against the real class server over loopback, as TeacherMain starts it.
 * Students are plain socket clients that speak the student protocol.
 */
class TeacherClientTest {

  @TempDir
  static Path dir;
  static int port;

  @BeforeAll
  static void startServer() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    Files.writeString(dir.resolve("students.txt"),
        "Seat Name\n3 Smith, Ann : login=ann\n4 Jones, Bob : login=bob\n");
    Files.writeString(dir.resolve("queries.txt"),
        "choice`Colour`Which colour?``3`Red``Green``Blue``0`\nfreeform`Why`Why?``0`0`\n");
    ClassqueUtility.studentsFilename = dir.resolve("students.txt").toString();
    ClassqueUtility.preparedQueriesFilename = dir.resolve("queries.txt").toString();
    // The student port and the next one, the teacher port, must both be free.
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
    Thread server = new Thread(() -> new ClassqueServer(port, -1, "secret", "helper", "course", null));
    server.setDaemon(true);
    server.start();
    TeacherClient.setConnectionWaitTime(10);
  }

  @Test
  void loginAsTeacherAssistantOrWithWrongPassword() throws Exception {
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
    assertFalse(find("intruder", c -> c instanceof JButton
        && "Ask".equals(((JButton) c).getText())).isEnabled());
  }

  @Test
  void preparedQueryAskedAndAnswersShown() throws Exception {
    new TeacherClient("asker", port + 1, "localhost", "c2", "secret", false);
    waitFor("asker", c -> c instanceof JLabel && "Signed in as asker".equals(((JLabel) c).getText()));
    Student ann = new Student("ann", 3);
    Student bob = new Student("bob", 4);
    waitFor("asker", c -> c instanceof SeatPanel && "bob".equals(((SeatPanel) c).getLogin())
        && ((SeatPanel) c).getConnected());

    click("asker", "Ask");
    int sn = ann.waitForQuery();
    bob.waitForQuery();
    ann.send("STUDENTRESPONSE `" + sn + "`Green");
    bob.send("STUDENTRESPONSE `" + sn + "`Green");
    waitFor("Statistics: c2", c -> c instanceof KeyedJLabel && "Green".equals(((KeyedJLabel) c).getText())
        && ((KeyedJLabel) c).getCount() == 2);
    waitFor("Statistics: c2", c -> c instanceof JLabel && ((JLabel) c).getText().startsWith("total: 2 out of"));

    // A free-form query, shown without the students' logins.
    EventQueue.invokeAndWait(() -> {
      ((JCheckBox) find("Statistics: c2", c -> c instanceof JCheckBox
          && "Anonymous".equals(((JCheckBox) c).getText()))).doClick();
    });
    click("asker", "Stop Answers");
    waitFor("asker", c -> c instanceof JButton && "Allow Answers".equals(((JButton) c).getText()));
    EventQueue.invokeAndWait(() -> {
      ((javax.swing.JComboBox<?>) find("asker", c -> c instanceof javax.swing.JComboBox
          && ((javax.swing.JComboBox<?>) c).getItemCount() == 2)).setSelectedIndex(1);
    });
    click("asker", "Ask");
    waitFor("asker", c -> c instanceof JButton && "Stop Answers".equals(((JButton) c).getText()));
    int sn2 = ann.waitForQuery();
    ann.send("STUDENTRESPONSE `" + sn2 + "`warm colours");
    waitFor("Statistics: c2", c -> c instanceof MyJEditorPane
        && ((MyJEditorPane) c).getSavedText().contains("colours")
        && !((MyJEditorPane) c).getSavedText().contains("ann"));
  }

  @Test
  void seatsFollowSigninAndSignoutWithSeatOffset() throws Exception {
    TeacherClient.setSeatOffset(100);
    try {
      new TeacherClient("seater", port + 1, "localhost", "c3", "secret", false);
      waitFor("seater", c -> c instanceof JLabel && "Signed in as seater".equals(((JLabel) c).getText()));
      Student cid = new Student("cid", 105);
      waitFor("seater", c -> c instanceof SeatPanel && ((SeatPanel) c).getSeatNumber() == 5
          && "cid".equals(((SeatPanel) c).getLogin()) && ((SeatPanel) c).getConnected());
      cid.socket.close();
      waitFor("seater", c -> c instanceof SeatPanel && ((SeatPanel) c).getSeatNumber() == 5
          && "cid".equals(((SeatPanel) c).getLogin()) && !((SeatPanel) c).getConnected());
    } finally {
      TeacherClient.setSeatOffset(0);
    }
  }

  /** A student that signs in and answers through the student protocol. */
  static class Student {
    final Socket socket;
    final BufferedReader in;
    final PrintWriter out;

    Student(String login, int seat) throws Exception {
      socket = new Socket("localhost", port);
      socket.setSoTimeout(10000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      out = new PrintWriter(socket.getOutputStream(), true);
      send("STUDENTSIGNIN `" + seat + '`' + login + "`2.00`August 15, 2011");
    }

    void send(String line) {
      out.print(line + "\n");
      out.flush();
    }

    int waitForQuery() throws Exception {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        if (line.startsWith("SETUPSTUDENTRESET `")) {
          return Integer.parseInt(line.split("`")[1]);
        }
      }
      return -1;
    }
  }

  private static void click(String title, String text) throws Exception {
    EventQueue.invokeAndWait(() -> ((JButton) find(title, c -> c instanceof JButton
        && text.equals(((JButton) c).getText()))).doClick());
  }

  /** Polls the windows whose title holds the given text until a component matches. */
  private static void waitFor(String title, Predicate<Component> p) throws Exception {
    Component[] found = new Component[1];
    for (int i = 0; i < 100 && found[0] == null; i++) {
      Thread.sleep(100);
      EventQueue.invokeAndWait(() -> found[0] = find(title, p));
    }
    assertTrue(found[0] != null, "nothing matched in window " + title);
  }

  private static Component find(String title, Predicate<Component> p) {
    for (Window w : Window.getWindows()) {
      String t = w instanceof JFrame ? ((JFrame) w).getTitle()
          : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
      if (w.isDisplayable() && t.contains(title)) {
        Component c = find(w, p);
        if (c != null) {
          return c;
        }
      }
    }
    return null;
  }

  private static Component find(Container parent, Predicate<Component> p) {
    ArrayList<Component> list = new ArrayList<Component>();
    list.add(parent);
    while (!list.isEmpty()) {
      Component c = list.remove(0);
      if (p.test(c)) {
        return c;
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

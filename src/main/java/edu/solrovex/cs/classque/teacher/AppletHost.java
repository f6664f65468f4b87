package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.server.SimulationMain;
import edu.solrovex.cs.classque.student.StudentApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Example host for the sign-in applets, doing what a browser did: it creates TeacherApplet or
 * StudentApplet (or the simulation, SimulationMain), hands it its parameters and shows it in a frame.
 * Usage: AppletHost teacher|student|simulation [NAME=value ...], e.g. PORT=12651 COURSE="CS 1713".
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
  private final Properties parameters = new Properties();

  public static void main(String[] args) {
    AppletHost host = new AppletHost();
    for (int i = 1; i < args.length; i++) {
      int pos = args[i].indexOf('=');
      if (pos < 0) {
        continue;
      }
      host.parameters.setProperty(args[i].substring(0, pos), args[i].substring(pos + 1));
    }
    String kind = args.length > 0 ? args[0] : "teacher";
    Applet applet = kind.equals("student") ? new StudentApplet()
        : kind.equals("simulation") ? new SimulationMain() : new TeacherApplet();
    applet.setStub(host);
    JFrame frame = new JFrame("ClassQue sign in");
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.add(applet);
    applet.init();
    applet.start();
    frame.setSize(500, 300);
    frame.setVisible(true);
  }

  public String getParameter(String name) {
    return parameters.getProperty(name);
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return null;
  }

  public URL getCodeBase() {
    return null;
  }

  public AppletContext getAppletContext() {
    return null;
  }

  public void appletResize(int width, int height) {
  }
}

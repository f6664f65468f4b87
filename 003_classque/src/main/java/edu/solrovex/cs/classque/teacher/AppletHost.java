package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.student.StudentApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Example host for the sign-in applets, doing what a browser did: it creates TeacherApplet or
 * StudentApplet, hands it its parameters and shows it in a frame.
 * Usage: AppletHost teacher|student [NAME=value ...], e.g. PORT=12651 COURSE="CS 1713".
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
  private final Properties parameters = new Properties();

  public static void main(String[] args) {
    AppletHost host = new AppletHost();
    for (int i = 1; i < args.length; i++) {
      int pos = args[i].indexOf('=');
      host.parameters.setProperty(args[i].substring(0, pos), args[i].substring(pos + 1));
    }
    Applet applet = (args.length > 0 && args[0].equals("student"))
        ? new StudentApplet() : new TeacherApplet();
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

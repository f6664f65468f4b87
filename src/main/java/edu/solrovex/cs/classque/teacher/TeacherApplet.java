/*
 * A Swing applet that shows a teacher sign-in form and starts a TeacherClient. jbInit reads the
 * SERVERNAME, PORT, USERNAME, SEATNUM and COURSE applet parameters, using defaults where one is
 * missing or unparsable, and builds the form. Sign In copies any non-blank form field over the
 * matching parameter value, disables the form and constructs a TeacherClient; the form is enabled
 * again if the client reports no connection or throws. Debug toggles a parameter summary and the
 * rows collected in debugComponentList. Create Account adds a retype-password row, and a red label
 * reports mismatched passwords until either password is edited.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.MyFixedSizePanel;
import edu.solrovex.cs.classque.common.MyJButton;
import edu.solrovex.cs.classque.common.MyMinimumHeightPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class TeacherApplet extends JApplet
  implements ClassqueValues, ActionListener, DocumentListener {

  private JTextField userField;
  private JPasswordField passwordField;
  private JTextField courseField;
  private JTextField hostField;
  private JTextField portField;
  private JButton signinButton;
  private JButton debugButton;
  private JButton newAccountButton;

  /**
   * These four start from the applet parameters and are overwritten by non-blank form fields at
   * sign in, then passed to the TeacherClient constructor.
   */
  private String serverName;
  private String userName;
  private int port;
  private String course;
  /**
   * Filled by makePromptPanel with the course, machine, host and port rows, so the Debug button
   * can show or hide them as a group.
   */
  private ArrayList<Component> debugComponentList;

  /**
   * Built and given grid-bag constraints in makePromptPanel but added to centerPanel only by the
   * Create Account button.
   */
  private JLabel retypeLabel;
  private JPasswordField retypePasswordField;
  private JPanel centerPanel;

  /**
   * Once true it stays true: sign in then requires both password fields to match, and
   * attemptSignin keeps Create Account disabled.
   */
  private boolean newAccountFlag=false;

  /**
   * Holds the five parameter labels; it sits inside topPanel only while debugFlag is true.
   */
  private JPanel topPanelHolder;
  private JPanel topPanel;
  private JLabel passwordLabel;
  private boolean debugFlag = false;

  public void init() {

    // Set before the form is built; if building throws, the trace is printed and the applet stays
    // partly built.
    ClassqueUtility.appletFlag = true;
    try {
      this.jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {

    // Must exist before makePromptPanel runs at centerPanel creation, because that method adds
    // components to it.
    debugComponentList = new ArrayList<Component>();

    serverName = getParameter("SERVERNAME");
    if (serverName == null) {
      serverName = "localhost";
    }
    try {
      // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
      // a missing or bad PORT both give 12650.
      port = Integer.parseInt(getParameter("PORT"));
    }
    catch (Exception e) {
        port = 12650;
    }

    // No default here: a missing USERNAME leaves userName null, and the label below reads "user:
    // null".
    userName = getParameter("USERNAME");
    int seatNum;

    try {
      seatNum = Integer.parseInt(getParameter("SEATNUM"));
    }
    catch (Exception e) {
      // The seat number is used only in the "machine" label, so -1 simply shows when SEATNUM is
      // missing or not a number.
      seatNum = -1;
    }

    course = getParameter("COURSE");
    if (course == null) {
      course = "CS Course Unknown";
    }

    setLayout(new GridLayout(1,1));

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    add(mainPanel);

    // topPanel starts empty; the Debug handler puts topPanelHolder in it or removes it.
    topPanel = new MyMinimumHeightPanel();
    mainPanel.add(topPanel);
    topPanel.setLayout(new GridLayout(1,1));
    topPanelHolder =new JPanel();
    topPanelHolder.setLayout(new GridLayout(5,1));
    topPanelHolder.add(new JLabel("Server: "+serverName));
    topPanelHolder.add(new JLabel("port: "+port));
    topPanelHolder.add(new JLabel("user: "+userName));
    topPanelHolder.add(new JLabel("machine: "+seatNum));
    topPanelHolder.add(new JLabel("course: "+course));


    JPanel myStrut =new MyFixedSizePanel(10, 10);
    mainPanel.add(myStrut);

    JPanel titlePanel = new MyMinimumHeightPanel();
    titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
    titlePanel.add(Box.createHorizontalStrut(10));
    JLabel titleLabel = new JLabel("ClassQue Sign In for "+course);
    titleLabel.setFont(new Font("Serif", Font.BOLD, 20));
    titlePanel.add(titleLabel);
    titlePanel.add(Box.createHorizontalGlue());
    mainPanel.add(titlePanel);
    mainPanel.add(Box.createVerticalStrut(10));

    // Kept in a field so the Create Account handler can add the retype row to it later.
    centerPanel = makePromptPanel();
    mainPanel.add(centerPanel);
    myStrut = new MyFixedSizePanel(10, 20);
    mainPanel.add(myStrut);

    JPanel signinPanel = new MyMinimumHeightPanel();
    signinPanel.setLayout(new BoxLayout(signinPanel, BoxLayout.X_AXIS));
    signinPanel.add(Box.createHorizontalStrut(10));
    newAccountButton = new MyJButton("Create Account");
    newAccountButton.addActionListener(this);
    signinPanel.add(newAccountButton);
    signinPanel.add(Box.createHorizontalGlue());
    debugButton = new MyJButton("Debug");
    debugButton.addActionListener(this);
    signinPanel.add(debugButton);
    signinPanel.add(Box.createHorizontalGlue());
    signinButton = new MyJButton("Sign In");
    signinButton.addActionListener(this);
    signinPanel.add(signinButton);
    signinPanel.add(Box.createHorizontalStrut(10));
    mainPanel.add(signinPanel);

    mainPanel.add(Box.createVerticalGlue());

    // Hides the debug rows at start, matching debugFlag's initial false.
    for (int i=0; i<debugComponentList.size(); i++) {
      debugComponentList.get(i).setVisible(false);
    }


  }

  /**
   * When the client cannot be made or does not reach the server, the failure is shown and the form
   * is enabled again for another attempt. The teacher window shows a refused password itself.
   */
  private void attemptSignin(String password) {

    try{
      // A connected client ends the method with the form left disabled; a false result or an
      // exception falls through to enable it again.
      if (new TeacherClient(userName, port, serverName, course, password, false).getConnected()) {
        return;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      ClassqueUtility.showMessage("Unable to sign in: " + e.getMessage());
    }
    signinButton.setEnabled(true);
    userField.setEnabled(true);
    passwordField.setEnabled(true);
    retypePasswordField.setEnabled(true);
    courseField.setEnabled(true);
    hostField.setEnabled(true);
    portField.setEnabled(true);
    // The account fields are added only once, so the button stays off in new-account mode.
    newAccountButton.setEnabled(!newAccountFlag);
  }

  /**
   * One GridBagConstraints is reused throughout; GridBagLayout.setConstraints stores a copy, so
   * changing c afterwards does not move components already set. Rows from gridy 0 are: username,
   * strut, password, retype password, message label in column 1, strut, course, machine, host,
   * port. Rows 3 and 4 are left empty until Create Account adds their components.
   */
  private JPanel makePromptPanel() {
    JPanel panel = new MyMinimumHeightPanel();
    GridBagLayout gridbag = new GridBagLayout();
    panel.setLayout(gridbag);

    GridBagConstraints c = new GridBagConstraints();

    JLabel label;
    Component strut;

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0.0;
    // Set once and kept for every cell below, so each component fills its grid cell.
    c.fill = GridBagConstraints.BOTH;
    label = new JLabel("    username: ", SwingConstants.RIGHT );
    gridbag.setConstraints(label, c);
    panel.add(label);

    userField = new JTextField(30);
    c.gridx = 1;
    c.weightx = 1.0;
    gridbag.setConstraints(userField, c);
    panel.add(userField);

    c.gridx = 2;
    c.weightx = 0.0;
    strut = Box.createHorizontalStrut(30);
    gridbag.setConstraints(strut, c);
    panel.add(strut);

    c.gridx = 0;
    c.gridy++;
    c.weightx = 0.0;
    JPanel buttonPanelStrut =new MyFixedSizePanel(5, 5);
    gridbag.setConstraints(buttonPanelStrut, c);
    panel.add(buttonPanelStrut);

    c.gridx = 0;
    c.gridy++;
    c.weightx = 0.0;
    label = new JLabel("    password: ", SwingConstants.RIGHT );
    gridbag.setConstraints(label, c);
    panel.add(label);

    passwordField = new JPasswordField(30);
    // Every edit to the password clears the mismatch message through the DocumentListener methods.
    passwordField.getDocument().addDocumentListener(this);

    c.gridx = 1;
    c.weightx = 1.0;
    gridbag.setConstraints(passwordField, c);
    panel.add(passwordField);

    // create new account stuff; these are added to the panel only when
    // a new account is requested:


    c.gridx = 0;
    c.gridy++;
    c.weightx = 0.0;
    retypeLabel = new JLabel("    retype password: ", SwingConstants.RIGHT );
    // Only the constraints are registered here; the later plain add in actionPerformed picks them
    // up, placing the label at column 0, row 3.
    gridbag.setConstraints(retypeLabel, c);

    retypePasswordField = new JPasswordField(30);
    retypePasswordField.getDocument().addDocumentListener(this);
    c.gridx = 1;
    c.weightx = 1.0;
    gridbag.setConstraints(retypePasswordField, c);

    c.gridx = 1;
    c.gridy++;
    c.weightx = 0.0;
    passwordLabel = new JLabel(" ");
    passwordLabel.setForeground(Color.red);
    gridbag.setConstraints(passwordLabel, c);

    c.gridx = 0;
    c.gridy++;
    c.weightx = 0.0;
    JPanel buttonPanelStrut2 =new MyFixedSizePanel(5, 5);
    gridbag.setConstraints(buttonPanelStrut2, c);
    panel.add(buttonPanelStrut2);

    c.gridx = 0;
    c.gridy++;
    c.weightx = 0.0;
    label = new JLabel("    course: ", SwingConstants.RIGHT );
    // These rows are listed so the Debug button can toggle them; they are hidden at the end of
    // jbInit.
    debugComponentList.add(label);
    gridbag.setConstraints(label, c);
    panel.add(label);

    courseField = new JTextField(30);
    debugComponentList.add(courseField);
    c.gridx = 1;
    c.weightx = 1.0;
    gridbag.setConstraints(courseField, c);
    panel.add(courseField);

    c.gridx = 0;
    c.gridy++;
    c.weightx = 0.0;
    label = new JLabel("    machine: ", SwingConstants.RIGHT );
    debugComponentList.add(label);
    gridbag.setConstraints(label, c);
    panel.add(label);

    c.gridx = 0;
    c.gridy++;
    c.weightx = 0.0;
    label = new JLabel("    host: ", SwingConstants.RIGHT );
    debugComponentList.add(label);
    gridbag.setConstraints(label, c);
    panel.add(label);

    hostField = new JTextField(30);
    debugComponentList.add(hostField);
    c.gridx = 1;
    c.weightx = 1.0;
    gridbag.setConstraints(hostField, c);
    panel.add(hostField);

    c.gridx = 0;
    c.gridy++;
    c.weightx = 0.0;
    label = new JLabel("    port: ", SwingConstants.RIGHT );
    debugComponentList.add(label);
    gridbag.setConstraints(label, c);
    panel.add(label);

    portField = new JTextField(30);
    debugComponentList.add(portField);
    c.gridx = 1;
    c.weightx = 1.0;
    gridbag.setConstraints(portField, c);
    panel.add(portField);

    return panel;
  }

  /**
   * The three source checks are separate ifs, but each compares against a different button, so one
   * event runs at most one branch.
   */
  public void actionPerformed(ActionEvent event) {

    if (event.getSource() == signinButton) {

      String password = new String(passwordField.getPassword());
      if(newAccountFlag) {
        String password2 = new String(retypePasswordField.getPassword());
        // On a mismatch the form stays enabled and only the red label changes, so the user can
        // correct either field.
        if (!password.equals(password2)) {
          passwordLabel.setText("Passwords do not argree");
          return;
        }
      }
      passwordLabel.setText(" ");
      // The whole form is disabled while the attempt runs; attemptSignin re-enables it if the
      // client does not connect.
      signinButton.setEnabled(false);
      userField.setEnabled(false);
      passwordField.setEnabled(false);
      retypePasswordField.setEnabled(false);
      courseField.setEnabled(false);
      hostField.setEnabled(false);
      portField.setEnabled(false);
      newAccountButton.setEnabled(false);
      // A blank field keeps the matching parameter value.
      if (userField.getText().trim().length() > 0) {
        userName = userField.getText().trim();
      }
      if (courseField.getText().trim().length() > 0) {
        course = courseField.getText().trim();
      }
      if (hostField.getText().trim().length() > 0) {
        serverName = hostField.getText().trim();
      }
      // Text that does not parse is ignored, so "abc" leaves port at its earlier value, such as
      // the 12650 default.
      if (portField.getText().trim().length() > 0) {
        try {
          port = Integer.parseInt(portField.getText().trim());
        }
        catch (NumberFormatException e) {
        }
      }
      attemptSignin(password);

    }
    if (event.getSource() == debugButton) {
      debugFlag = !debugFlag;
      // topPanel is emptied on every toggle and refilled only when debug is now on; validate then
      // lays the applet out again.
      topPanel.removeAll();
      if (debugFlag) {
        topPanel.add(topPanelHolder);
      }

      for (int i=0; i<debugComponentList.size(); i++) {
        debugComponentList.get(i).setVisible(debugFlag);
      }
      this.validate();
    }
    if (event.getSource() == newAccountButton) {
      // Added without constraints; the layout uses those set in makePromptPanel, putting them in
      // rows 3 and 4. The button is disabled so these components are added only once.
      centerPanel.add(retypeLabel);
      centerPanel.add(retypePasswordField);
      centerPanel.add(passwordLabel);
      newAccountButton.setEnabled(false);
      newAccountFlag = true;
      validate();
    }
  }

  /**
   * Any change to either password document blanks the message; " " is the same text used elsewhere
   * for "no message".
   */
  public void changedUpdate(DocumentEvent event) {
    passwordLabel.setText(" ");
  }

  public void insertUpdate(DocumentEvent event) {
    passwordLabel.setText(" ");
  }

  public void removeUpdate(DocumentEvent event) {
    passwordLabel.setText(" ");
  }
}

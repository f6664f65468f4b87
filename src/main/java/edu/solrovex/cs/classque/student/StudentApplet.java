package edu.solrovex.cs.classque.student;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *	Sign-in applet for the student client side.  Reads the server,
 *	port, username and course from the applet parameters.
 *
 */
public class StudentApplet extends JApplet implements ClassqueValues,
	ActionListener, DocumentListener, StudentPasswordHandler {
	private JTextField userField,seatField,courseField,hostField,portField;
	private JPasswordField passwordField,retypePasswordField;
	private JButton signinButton,debugButton,newAccountButton;
	private int seatNum;
	private String serverName;
	private String userName;
	private int port;
	private String course;
	private ArrayList<Component> debugComponentList;
	private JLabel retypeLabel;
	private JPanel centerPanel;
	private boolean newAccountFlag = false;
	private JPanel topPanelHolder;
	private JPanel topPanel;
	private JLabel passwordLabel;
	private JLabel errorLabel;

	private boolean debugFlag = false;

	/**
	 *	Initializes the applet
	 *
	 */
	public void init() {
		try {
			jbInit();
		}	catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *	Main function to initialize, gets parameters from the applet
	 *	if they're there.
	 *
	 */
	private void jbInit() throws Exception {
		debugComponentList = new ArrayList<Component>();

		ClassqueUtility.outputType = 2;

		serverName = getParameter("SERVERNAME");
		// Missing parameters fall back to localhost and to the course label below. A missing
		// USERNAME leaves userName null until a non-blank username is typed.
		if(serverName == null) serverName = "localhost";
		// A missing or malformed port parameter falls back to the default port:
		try {
			port = Integer.parseInt(getParameter("PORT"));
		}	catch(Exception e) {
			port = 12650;
		}

		userName = getParameter("USERNAME");
		course = getParameter("COURSE");

		if(course == null) course = "CS Course Unknown";

		ClassqueUtility.debugOut("Version 2.00, August 15, 2011");

		// A single-cell grid lets mainPanel fill the whole applet.
		setLayout(new GridLayout(1,1));

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		this.add(mainPanel);

		// The following chunk of code handle the top of the
		// screen, which has the version number and so forth.
		// This is further clumped together to unclump it
		// (so that it doesn't take up the whole screen if you
		// maximize the main window) by the code following the chunk.
		topPanel = new MyMinimumHeightPanel();
		mainPanel.add(topPanel);
		topPanel.setLayout(new GridLayout(1,1));
		topPanelHolder = new JPanel();
		topPanelHolder.setLayout(new GridLayout(3,1));
		topPanelHolder.add(new JLabel(" ClassQue version: 2.00, August 15, 2011"));
		topPanelHolder.add(new JLabel(" Server: " + serverName));
		topPanelHolder.add(new JLabel(" port: " + port));
		topPanel.add(topPanelHolder);

		// Keep the top part from getting too large by adding a non-glue panel:
		JPanel myStrut = new MyFixedSizePanel(10,10);
		mainPanel.add(myStrut);

		// The following code handles the message
		// in bold about signing in for the course
		// near the top of the screen:
		JPanel titlePanel = new MyMinimumHeightPanel();
		titlePanel.setLayout(new BoxLayout(titlePanel,BoxLayout.X_AXIS));
		titlePanel.add(Box.createHorizontalStrut(10));
		JLabel titleLabel = new JLabel("ClassQue Sign In for " + course);
		titleLabel.setFont(new Font("Serif",Font.BOLD,20));
		titlePanel.add(titleLabel);
		titlePanel.add(Box.createHorizontalGlue());
		mainPanel.add(titlePanel);

		mainPanel.add(Box.createVerticalStrut(10));

		// The following panel (centerPanel) handles the part
		// of the screen which asks for the password, seat number,
		// etc.:
		centerPanel = makePromptPanel();
		mainPanel.add(centerPanel);

		myStrut = new MyFixedSizePanel(10,20);
		mainPanel.add(myStrut);

		// The following handles the create account button,
		// the debug button, and the sign in button:
		JPanel signinPanel = new MyMinimumHeightPanel();
		signinPanel.setLayout(new BoxLayout(signinPanel,BoxLayout.X_AXIS));
		signinPanel.add(Box.createHorizontalStrut(10));
		newAccountButton = new MyJButton("Create Account");
		newAccountButton.addActionListener(this);
		signinPanel.add(newAccountButton);
		signinPanel.add(Box.createHorizontalGlue());
		debugButton = new MyJButton("Debug");
		debugButton.addActionListener(this);
		debugButton.setVisible(false);
		signinPanel.add(debugButton);
		signinPanel.add(Box.createHorizontalGlue());
		signinButton = new MyJButton("Sign In");
		signinButton.addActionListener(this);
		signinPanel.add(signinButton);
		signinPanel.add(Box.createHorizontalStrut(10));
		mainPanel.add(signinPanel);

		// It's easiest to make up the screen if you just have one bit of glue-like
		// components kind of floating in the middle of the panel, which will move
		// around a lot when the panel is resized.
		mainPanel.add(Box.createVerticalGlue());

		// Hides the course, host and port rows that makePromptPanel registered. This must run
		// after makePromptPanel has filled the list.
		for(int i = 0;i < debugComponentList.size();++i)
			debugComponentList.get(i).setVisible(false);

		// Registered last, so passwordLabel already exists when StudentClient calls
		// setPasswordMessage.
		StudentClient.setPasswordMessageHandler(this);
	}

	/**
	 *	Displays an error message about the username and password
	 *	to the user.
	 *
	 */
	public void setPasswordMessage(String message) {
		passwordLabel.setText(message);
		passwordLabel.setVisible(true);
		System.out.println("PasswordLabel visible is " + passwordLabel.isVisible());
		System.out.println("Text is " + passwordLabel.getText());
	}

	/**
	 *	Resets, reenables everything like when a window shows up
	 *	again
	 *
	 */
	public void reset() {
		System.out.println("reset of StudentApplet");
		// Re-enables everything disabled at sign-in. newAccountFlag is not cleared, so new-account
		// mode stays on.
		signinButton.setEnabled(true);
		userField.setEnabled(true);
		passwordField.setEnabled(true);
		retypePasswordField.setEnabled(true);
		courseField.setEnabled(true);
		seatField.setEnabled(true);
		hostField.setEnabled(true);
		portField.setEnabled(true);
		newAccountButton.setEnabled(true);
	}

	/**
	 *	Called to attempt to actually make a StudentClient object using
	 *	the values here.
	 */
	private void attemptSignin(String password) {
		try {
			// Any exception from the constructor is shown to the user and the fields disabled in
			// actionPerformed are enabled again.
			if(ClassqueUtility.useNewStudentGui)
				new StudentClient(userName,seatNum,port,
					serverName,course,newAccountFlag,password,new StudentSwingNewGui(userName));
			else
				new StudentClient(userName,seatNum,port,
					serverName,course,newAccountFlag,password, new StudentSwingGui());
		} catch(Exception e) {
			e.printStackTrace();
			reset();
			errorLabel.setText("Unable to sign in: " + e.getMessage());
			errorLabel.setVisible(true);
		}
	}

	/**
	 *	Make the panel which asks for the username, seat number, password, etc.
	 */
	private JPanel makePromptPanel() {
		// Rows advance by incrementing gridy. Column 0 labels have weightx 0 and column 1 fields
		// have weightx 1, so the fields take all the extra width.
		JPanel panel = new MyMinimumHeightPanel();
		GridBagLayout gridbag = new GridBagLayout();
		panel.setLayout(gridbag);
		// setConstraints stores a copy of the constraints, so a single
		// constraints object is reused and modified for every component:
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.BOTH;

		JLabel label = new JLabel("    username: ",JLabel.RIGHT);
		gridbag.setConstraints(label,c);
		panel.add(label);

		userField = new JTextField(30);
		c.gridx = 1;
		c.weightx = 1;
		gridbag.setConstraints(userField,c);
		panel.add(userField);

		// The following extra component is
		// in the third colum so the columns
		// don't get too scrunched if the
		// panel is resized too small:
		c.gridx = 2;
		c.weightx = 0;
		Component rightPad = Box.createHorizontalStrut(30);
		gridbag.setConstraints(rightPad,c);
		panel.add(rightPad);

		// Add some space below user field:
		c.gridx = 0; ++c.gridy;
		c.weightx = 0;
		JPanel strut = new MyFixedSizePanel(5,5);
		gridbag.setConstraints(strut,c);
		panel.add(strut);

		c.gridx = 0;
		++c.gridy;
		c.weightx = 0;

		label = new JLabel("    password: ",JLabel.RIGHT);
		gridbag.setConstraints(label,c);
		panel.add(label);

		passwordField = new JPasswordField(30);
		passwordField.getDocument().addDocumentListener(this);
		c.gridx = 1;
		c.weightx = 1;
		gridbag.setConstraints(passwordField,c);
		panel.add(passwordField);

		c.gridx = 0;
		++c.gridy;
		c.weightx = 0;

		retypeLabel = new JLabel("    retype password: ",JLabel.RIGHT);
		gridbag.setConstraints(retypeLabel,c);
		panel.add(retypeLabel);

		retypePasswordField = new JPasswordField(30);
		retypePasswordField.getDocument().addDocumentListener(this);
		c.gridx = 1;
		c.weightx = 1;
		gridbag.setConstraints(retypePasswordField,c);
		panel.add(retypePasswordField);

		// The retype row is laid out now but stays hidden until Create Account is pressed.
		retypeLabel.setVisible(false);
		retypePasswordField.setVisible(false);

		c.gridx = 1;
		++c.gridy;
		c.weightx = 0;

		// A single space rather than empty text keeps the label's height, so the layout does not
		// shift when a message appears.
		passwordLabel = new JLabel(" ");
		passwordLabel.setForeground(Color.red);
		gridbag.setConstraints(passwordLabel,c);
		panel.add(passwordLabel);

		c.gridx = 1;
		++c.gridy;
		c.weightx = 0;

		errorLabel = new JLabel(" ");
		errorLabel.setForeground(Color.red);
		errorLabel.setVisible(false);
		gridbag.setConstraints(errorLabel,c);
		panel.add(errorLabel);

		// Add some space below passwordField and passwordLabel:
		c.gridx = 0; ++c.gridy;
		c.weightx = 0;
		strut = new MyFixedSizePanel(5,5);
		gridbag.setConstraints(strut,c);
		panel.add(strut);

		c.gridx = 0;
		++c.gridy;
		c.weightx = 0;

		label = new JLabel("    seat number: ",JLabel.RIGHT);
		gridbag.setConstraints(label,c);
		panel.add(label);

		seatField = new JTextField(30);
		c.gridx = 1;
		c.weightx = 1;
		gridbag.setConstraints(seatField,c);
		panel.add(seatField);

		c.gridx = 0;
		++c.gridy;
		c.weightx = 0;

		label = new JLabel("    course: ",JLabel.RIGHT);
		// Course, host and port rows go in debugComponentList so the Debug toggle shows and hides
		// them together.
		debugComponentList.add(label);
		gridbag.setConstraints(label,c);
		panel.add(label);

		courseField = new JTextField(30);
		debugComponentList.add(courseField);
		c.gridx = 1;
		c.weightx = 1;
		gridbag.setConstraints(courseField,c);
		panel.add(courseField);

		c.gridx = 0;
		++c.gridy;
		c.weightx = 0;

		label = new JLabel("    host: ",JLabel.RIGHT);
		debugComponentList.add(label);
		gridbag.setConstraints(label,c);
		panel.add(label);

		hostField = new JTextField(30);
		debugComponentList.add(hostField);
		c.gridx = 1;
		c.weightx = 1;
		gridbag.setConstraints(hostField,c);
		panel.add(hostField);

		c.gridx = 0;
		++c.gridy;
		c.weightx = 0;

		label = new JLabel("    port: ",JLabel.RIGHT);
		debugComponentList.add(label);
		gridbag.setConstraints(label,c);
		panel.add(label);

		portField = new JTextField(30);
		debugComponentList.add(portField);
		c.gridx = 1;
		c.weightx = 1;
		gridbag.setConstraints(portField,c);
		panel.add(portField);

		return panel;
	}

	/**
	 *	Handles an action event.
	 *
	 */
	public void actionPerformed(ActionEvent event) {
		// Any button press first clears the previous seat-number error.
		errorLabel.setText("");
		errorLabel.setVisible(false);
		if(event.getSource() == signinButton) {
			ClassqueUtility.debugOut("Got signin button");

			String password = new String(passwordField.getPassword());

			// Handle the retype password field if visible:
			if(newAccountFlag) {
				// Only checked in new-account mode. On a mismatch, sign-in stops with all fields
				// still enabled.
				String password2 = new String(retypePasswordField.getPassword());
				if(!password.equals(password2)) {
					passwordLabel.setText("Passwords do not argree");
					return;
				}
			}

			// Handle the seat number:
			seatNum = -1;
			// -1 marks bad input. "abc" stays -1 and " 12 " parses as 12. Negative input is
			// rejected, but 0 passes the check below.
			try {
				seatNum = Integer.parseInt(seatField.getText().trim());
			}	catch(Exception e) {
				System.out.println("Invalid seat number");
			}

			System.out.println("Seat number is " + seatNum);

			if(seatNum < 0) {
				System.out.println("Setting label");
				errorLabel.setText("Seat number must be a positive integer");
				errorLabel.setVisible(true);
				return;
			}

			passwordLabel.setText(" ");

			// Disabled so another sign-in cannot be started from here until reset.
			signinButton.setEnabled(false);
			userField.setEnabled(false);
			passwordField.setEnabled(false);
			retypePasswordField.setEnabled(false);
			courseField.setEnabled(false);
			seatField.setEnabled(false);
			hostField.setEnabled(false);
			portField.setEnabled(false);
			newAccountButton.setEnabled(false);

			// A blank field keeps the USERNAME or COURSE parameter value.
			if(userField.getText().trim().length() > 0)
				userName = userField.getText().trim();
			if(courseField.getText().trim().length() > 0)
				course = courseField.getText().trim();

			ClassqueUtility.debugOut("Attempting to sign in");

			attemptSignin(password);
		}
		if(event.getSource() == debugButton) {
			debugFlag = !debugFlag;
			// After a toggle, the server and port block is shown only while debugFlag is true.
			topPanel.removeAll();
			if(debugFlag) topPanel.add(topPanelHolder);
			for(int i = 0;i < debugComponentList.size();++i)
				debugComponentList.get(i).setVisible(debugFlag);
			// Needed to lay out again after components are added, removed or shown.
			this.validate();
		}
		if(event.getSource() == newAccountButton) {
			// New-account mode is one-way here: the button is disabled and the flag is never
			// cleared in this class.
			retypeLabel.setVisible(true);
			retypePasswordField.setVisible(true);
			passwordLabel.setVisible(true);
			newAccountButton.setEnabled(false);
			newAccountFlag = true;
			this.validate();
		}
	}

	/**
	 *	Handles a document event on the password field.
	 *
	 */
	public void changedUpdate(DocumentEvent event) {
		// Both password fields share this listener, so any edit in either one clears the message.
		passwordLabel.setText(" ");
	}

	/**
	 *	Handles a document event on the password field.
	 *
	 */
	public void insertUpdate(DocumentEvent event) {
		passwordLabel.setText(" ");
	}

	/**
	 *	Handles a document event on the password field.
	 *
	 */
	public void removeUpdate(DocumentEvent event) {
		passwordLabel.setText(" ");
	}
}

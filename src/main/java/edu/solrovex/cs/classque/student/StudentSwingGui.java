/*
 * Builds and drives the student's Swing window: a main frame holding a status bar, a survey
 * navigation row, a hidden message panel, the query display and a toolbar row, plus a review frame
 * and a see-reviews frame built on first use, share frames, and a modal setup dialog. Calls
 * arriving off the event thread go through the methods ending in "Later", which hand work to the
 * event queue. Every button reports to one actionPerformed, which dispatches by event source and
 * writes backtick-separated command lines through studentClient. setupFrame must run before most
 * other methods, since it stores studentClient and creates the components they use. The visibility
 * flag and the scaled response font size are shared by all frames and widgets built here.
 */
package edu.solrovex.cs.classque.student;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.ConnectionError;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.MyFixedSizePanel;
import edu.solrovex.cs.classque.common.MyFixedWidthPanel;
import edu.solrovex.cs.classque.common.MyIntegerTextField;
import edu.solrovex.cs.classque.common.MyJButton;
import edu.solrovex.cs.classque.common.MyJTextArea;
import edu.solrovex.cs.classque.common.MyMinimumHeightPanel;
import edu.solrovex.cs.classque.common.MyMinimumSizePanel;
import edu.solrovex.cs.classque.common.QueryDisplayWidgetGui;
import edu.solrovex.cs.classque.common.ShareFrame;
import edu.solrovex.cs.classque.common.TraceFrame;
import edu.solrovex.cs.classque.common.TransmissionInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The class is itself the ActionListener for every button it creates, so actionPerformed tells
 * buttons apart by comparing the event source against the stored button fields.
 */
public class StudentSwingGui implements StudentGui, ClassqueValues, ClassqueSwingValues, ActionListener {
	/**
	 * Static, so one position is shared by every instance in the JVM; -1 means no position has
	 * been set, and setupFrame then leaves placement to the platform.
	 */
	private static int testPositionX = -1;
	private static int testPositionY = -1;

	public static void setFramePosition(int x, int y) {
		testPositionX = x;
		testPositionY = y;
	}
	/**
	 * Adds to both coordinates even while they still hold -1, so (-1, -1) plus (5, 5) gives (4,
	 * 4), which setupFrame then treats as a real position.
	 */
	public static void adjustFramePosition(int x, int y) {
		testPositionX += x;
		testPositionY += y;
	}
	/**
	 * Steps x across the screen and wraps to x = 10 one row (100 pixels) lower once the new x
	 * would come within 100 pixels of the right edge. Example: screen width 1920, x = 1700, step
	 * 200 gives 1900, which is not below 1820, so x becomes 10 and y grows by 100.
	 */
	public static void addToFramePositionX(int x) {
		Toolkit tk = Toolkit.getDefaultToolkit();
		int w = tk.getScreenSize().width;
		if (testPositionX + x < w - 100) {
			testPositionX += x;
		} else {
			testPositionX = 10;
			testPositionY += 100;
			}
		}


	/**
	 * These texts also serve as the help state: actionPerformed reads the button's current text to
	 * decide which help command to send.
	 */
	private static final String HELP_BUTTON_TEXT_HELP = "Request Help";
	private static final String HELP_BUTTON_TEXT_NOHELP = "No Help Needed";
	/**
	 * frameMinimumWidth is applied before the first pack in setupFrame and again in
	 * setMinimumFrameSize; frameMinimumHeight is only used by setMinimumFrameSize.
	 */
	private int frameMinimumWidth = 300;
	private int frameMinimumHeight = 100;
	private JFrame frame;
	/**
	 * Both stay null until their button is first clicked, which is why so many methods check them
	 * before use.
	 */
	private JFrame reviewFrame = null;
	private JFrame seeReviewFrame = null;
	private TraceFrame traceFrame = null;
	private StudentClient studentClient;
	private JLabel statusLabel;
	private JButton connectButton;
	private JButton createReviewButton;
	private JButton seeReviewButton;
	private JButton helpButton;
	private JButton joinShareButton;
	private JButton createShareButton;
	private JButton sizeUpButton;
	private JButton sizeDownButton;
	private JButton nextSurveyQuestionButton;
	private JButton previousSurveyQuestionButton;
	private JLabel surveyNameLabel;
	private JLabel connectionInfoLabel;
	private JPanel messagePanel;
	private JTextArea messageLabel;
	private JButton messageAckButton;
	private JPanel messageResponsePanel;
	private JTextArea messageResponseArea;
	private QueryDisplayWidgetGui displayWidgetGui;
	private JLabel reviewsSentLabel;

	private JPanel reviewAnswerPanel;
	private JLabel reviewPromptLabel;
	private Component reviewAnswerPanelStrut;
	private JPanel reviewCommentPanel;
	private JPanel reviewButtonPanel;
	private JButton reviewSendButton;
	private JButton reviewDiscardButton;
	private TitledBorder reviewCommentTitleBorder;
	private MyJTextArea reviewCommentArea;
	private JScrollPane reviewScrollPane;
	private JButton reviewRequestButton;
	private JPanel reviewGradePanel;
	private JLabel reviewGradeLabel;
	private MyIntegerTextField reviewGradeField;
	private Component reviewRequestButtonStrut;
	/**
	 * Counts comments sent from the review frame; incremented in handleReviewSend and zeroed by
	 * resetReviewsSentAndReceived.
	 */
	private int reviewsSent = 0;

	private JEditorPane seeReviewPane;
	private JButton seeReviewsRefreshButton;
	private JButton seeReviewAutoUpdateButton;

	/**
	 * Cascade counter for share frames: each new one is placed 10 pixels further right and down
	 * per frame already created.
	 */
	private int shareFramesCreated = 0;
	/**
	 * Set by fillReviewPanel only when it receives a nonzero id, and sent as the first field of
	 * the review commands.
	 */
	private int reviewId;
	private int defaultResponseFontSize = 12;
	/**
	 * Kept as a double so repeated 1.2 scaling does not drift from rounding; readers round it by
	 * adding 0.5 and truncating to int.
	 */
	private double responseFontSize = defaultResponseFontSize; //set from default here and relative amount later

	/**
	 * Set by the size buttons just before they trigger packFrame, which moves the mouse to it and
	 * then clears it so later packs leave the mouse alone.
	 */
	private Component moveComponent = null;

	/**
	 * Serial number of the question whose answer sits in the review panel; -1 until
	 * fillReviewPanel first runs.
	 */
	private int reviewSn = -1;

	private boolean visibility = true;
	/**
	 * Upper bound used to clamp a sent grade; zero keeps the grade panel hidden.
	 */
	private int maxGrade = 0;




	public StudentSwingGui() {
	}

	/**
	 * Showing re-shows only the main frame; the review, see-reviews and trace frames stay hidden
	 * until reopened. studentClient is used unconditionally, so setupFrame must have run first.
	 */
	public void setVisibility(boolean visible) {
		visibility = visible;
		if (visible && frame != null) {
			frame.setVisible(true);
		} else {
			if (frame != null) {
				frame.setVisible(false);}
			if (reviewFrame != null) {
				reviewFrame.setVisible(false);}
			if (seeReviewFrame != null) {
				seeReviewFrame.setVisible(false);}
			if (traceFrame != null) {
				traceFrame.setVisible(false);}
			}
		studentClient.setShareFramesVisible(visible);
		}

	public boolean getVisibility() {
		return visibility;
		}

	/**
	 * Newlines become HTML breaks and the text is prefixed with an html tag so the label renders
	 * them, e.g. "Lost\nRetry" is shown as two lines. setStatusLabel resets the colour to black
	 * and sets the text unchanged.
	 */
	public void setStatusLabelRed(String text) {
		String label = text;
		statusLabel.setForeground(Color.red);
		label = label.replace("\n", "<br>");
		statusLabel.setText("<html>" + label); //html so that the <br> line breaks are rendered
	}

	public void setStatusLabel(String text) {
		statusLabel.setForeground(Color.black);
		statusLabel.setText(text);
		}

	public void setConnectionInfoLabel(String text) {
		connectionInfoLabel.setText(text);
		}

	public void setConnectButtonEnabled(boolean enabled) {
		connectButton.setEnabled(enabled);
		}

	/**
	 * For callers off the event thread; the change is applied through the event queue.
	 */
	public void setConnectButtonEnabledLater(boolean enabled) {
		ClassqueSwingUtility.setEnabledLater(connectButton, enabled);
		}

	/**
	 * Only the main and trace frames are disposed here; the review frame has its own
	 * disposeReviewFrame.
	 */
	public void disposeFrame() {
		if (frame != null) {
			frame.dispose();}
		if (traceFrame != null) {
			traceFrame.dispose();}
		}

	public void setHelpButtonVisible(boolean visible) {
		helpButton.setVisible(visible);
	}

	public void setMainPanelMinimumToPreferredSize() {
		displayWidgetGui.setMainPanelMinimumToPreferredSize();
	}

	/**
	 * The pending mouse target is consumed by exactly one pack.
	 */
	public void packFrame() {
		frame.pack();
		frame.repaint();
		moveToComponent(moveComponent);
		moveComponent = null;
	}

	/**
	 * A nonzero replyInt shows the response area and relabels the button "Send"; zero hides it and
	 * shows "OK". The response area is cleared each time so an earlier reply is not resent with
	 * the new acknowledgement.
	 */
	public void setMessagePanel(String message, int replyInt) {
		messageLabel.setText(message);
		messageResponseArea.setText("");
		if (replyInt != 0) {
			messageAckButton.setText("Send");
			messageResponsePanel.setVisible(true);
		} else {
			messageAckButton.setText("OK");
			messageResponsePanel.setVisible(false);}
		messagePanel.setVisible(true);
		frame.toFront();
		packFrame();
		}

	/**
	 * Lets a non-Swing thread update the survey row; the actual change runs on the event thread.
	 */
	public void setSurveyNameLabelLater(final String name, final boolean previousEnable, final boolean nextEnable) {
		EventQueue.invokeLater(new Runnable() {public void run() {
			setSurveyNameLabel(name, previousEnable, nextEnable);
			}});
		}

	/**
	 * The raw line is traced on the calling thread; all parsing in handleNetworkInputGUI then runs
	 * on the event thread, where it may touch Swing components.
	 */
	public void handleNetworkInputLater(final String input) {
		DebugTrace.trace("student raw receive", studentClient.getUsername(), input);
		EventQueue.invokeLater(new Runnable() {public void run() {
			studentClient.handleNetworkInputGUI(input);
			}});
		}

	private void setSurveyNameLabel(String text, boolean previousEnable, boolean nextEnable) {
		surveyNameLabel.setText(text);
		previousSurveyQuestionButton.setEnabled(previousEnable);
		nextSurveyQuestionButton.setEnabled(nextEnable);
		}

	/**
	 * Null check covers calls made before setupFrame has built the display widget.
	 */
	public void sendIfNecessary() {
		if (displayWidgetGui != null) {
			displayWidgetGui.sendIfNecessary();
			}
		}

	/**
	 * Creates at most one trace frame, placed flush against the right edge of the main frame;
	 * nothing is created while the GUI is hidden or before setupFrame.
	 */
	public void showSingleTraceFrame() {
		if (traceFrame != null) return;
		if (frame == null) return;
		Rectangle bounds = frame.getBounds();
		if (visibility) {
			traceFrame = new TraceFrame(bounds.x + bounds.width, bounds.y, null);
			}
		}

	/**
	 * studentClient is stored first because the title, username string and display widget all read
	 * from it; the frame is packed, then its minimum size is locked to the packed size, then it is
	 * positioned and shown.
	 */
	public void setupFrame(StudentClient studentClient, boolean simulatedFlag) {
		this.studentClient = studentClient;
		frame = new JFrame("Student Panel");
		ClassqueSwingUtility.setStandardFrameIcon(frame);
		frame.setTitle(studentClient.getCourse() + ": " + studentClient.getUsername());
		try {
			// Only a non-simulated client exits the JVM when its frame is closed.
			if (! simulatedFlag) frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			} catch (Exception e) {};

		Border statusBorder = ClassqueSwingUtility.makeTripleBorder(
			1, standardBackground,
			1, standardLineBorderColor,
			2);
		Border areaBorder = ClassqueSwingUtility.makeTripleBorder(
			1, standardBackground,
			1, standardLineBorderColor,
			1);
		Border primaryOuterBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, standardLineBorderColor,
			1, 1, 1, 1, standardBackground);
		Border messageBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, messageBorderColor,
			1, 1, 1, 1, standardBackground);
		Border connectBorder = BorderFactory.createMatteBorder(4, 2, 2, 2, standardBackground);
		Border primaryTopBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, topBorderColor,
			8, 8, 8, 9, standardBackground);

		//main panel
		JPanel primary = ClassqueSwingUtility.makeVerticalBoxPanel(); //got vertical layout
		JPanel primaryOuter = new JPanel();
		primaryOuter.setLayout(new BorderLayout());
		primaryOuter.setBorder(primaryOuterBorder);
		JPanel primaryTop = new JPanel();
		primaryTop.setLayout(new BorderLayout());
		primaryTop.setBorder(primaryTopBorder);
		primaryOuter.add("Center", primaryTop);
		primary.add(new MyFixedSizePanel(200, 1));
		primary.add(primaryOuter);
		primary.add(Box.createVerticalStrut(3));

		//status panel
		statusLabel = new JLabel("Trying to connect ...");
		// Builds the status text, e.g. user "amy" on simulated host 3 at port 7000 gives "amy on 3
		// (port 7000)"; without a simulated host the "on" part is dropped.
		if (studentClient.getSimulatedHostNumber() != -1) {
			studentClient.setUsernameString(studentClient.getUsername() + " on " + studentClient.getSimulatedHostNumber());
		} else {
            studentClient.setUsernameString(studentClient.getUsername());
			}
		studentClient.setUsernameString(studentClient.getUsernameString() + " (port " + studentClient.getPort() + ")");

		//create buttons
		connectButton = new MyJButton("Connect");
		connectButton.addActionListener(this);
		createReviewButton = new MyJButton("Create Review");
		createReviewButton.addActionListener(this);
		createReviewButton.setVisible(false);
		seeReviewButton = new MyJButton("See Reviews");
		seeReviewButton.addActionListener(this);
		seeReviewButton.setVisible(false);
		helpButton = new MyJButton(HELP_BUTTON_TEXT_HELP);
		helpButton.addActionListener(this);
		helpButton.setVisible(false);
		joinShareButton = new MyJButton("Join Share");
		joinShareButton.addActionListener(this);
		joinShareButton.setVisible(false);
		createShareButton = new MyJButton("Create Share");
		createShareButton.addActionListener(this);
		createShareButton.setVisible(false);

		sizeDownButton = new MyJButton("v");
		sizeDownButton.addActionListener(this);
		// If the icon image cannot be read, makeToolbarButton falls back to a text button showing
		// the single letter.
		sizeUpButton = makeToolbarButton("U", "Size Up", "UpSize16.gif", this);
		sizeDownButton = makeToolbarButton("D", "Size Down", "DownSize16.gif", this);

		//survey main panel
		JPanel surveyPanel = ClassqueSwingUtility.makeHorizontalBoxPanel(); //got horizontal layout
		nextSurveyQuestionButton = new MyJButton("Next");
		previousSurveyQuestionButton = new MyJButton("Prev");
		nextSurveyQuestionButton.addActionListener(this);
		previousSurveyQuestionButton.addActionListener(this);

		//connect panel
		JPanel connectPanel = ClassqueSwingUtility.makeHorizontalBoxPanel(); //got horizontal layout
		connectionInfoLabel = new JLabel("Trying to connect ...");
		surveyNameLabel = new JLabel("");

		//surveyPanel is empty

		surveyPanel.add(Box.createHorizontalStrut(5));
		surveyPanel.add(previousSurveyQuestionButton);
		surveyPanel.add(Box.createHorizontalStrut(5));
		surveyPanel.add(nextSurveyQuestionButton);
		surveyPanel.add(Box.createHorizontalGlue());
		surveyPanel.add(surveyNameLabel);
		surveyPanel.add(Box.createHorizontalStrut(5));

		surveyPanel.setBorder(connectBorder);

		//message panel...........................................................................................
		Border messagePanelBorder = BorderFactory.createTitledBorder(
		    messageBorder,
		    "Message",
		    TitledBorder.LEFT,
		    TitledBorder.TOP,
		    null, //font
		    messageBorderColor);

		//messagePanel
		messagePanel = ClassqueSwingUtility.makeVerticalBoxPanel(); //got vertical layout

		// A read-only text area stands in for a label so multi-line messages wrap into several
		// lines.
		messageLabel = new JTextArea(1, 30);
		messageLabel.setBorder(areaBorder);
		messageLabel.setEditable(false);

		JPanel messageHolder = ClassqueSwingUtility.makeHorizontalBoxPanel(); //got horizontal layout
		messageHolder.add(messageLabel);
		messageHolder.add(Box.createHorizontalGlue());

		messageLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		messagePanel.add(messageHolder);

		// Its text flips between "OK" and "Send" in setMessagePanel.
		messageAckButton = new MyJButton("OK");
		messageAckButton.addActionListener(this);
		JPanel messageAckPanel = ClassqueSwingUtility.makeHorizontalBoxPanel(); //got horizontal layout
		messageAckPanel.add(Box.createHorizontalGlue());
		messageAckPanel.add(messageAckButton);

		//message response area
		messageResponsePanel = new JPanel();
		messageResponsePanel.setLayout(new GridLayout(1, 1));
		messageResponseArea = new JTextArea(5, 30);
		JScrollPane pane = new JScrollPane(messageResponseArea);
		messageResponsePanel.add(pane);
		messageResponsePanel.setBorder(BorderFactory.createTitledBorder("Your Response"));

		messagePanel.add(messageResponsePanel);
		messagePanel.add(messageAckPanel);

		messagePanel.setBorder(messagePanelBorder);

		// Hidden until setMessagePanel fills and shows it.
		messagePanel.setVisible(false);
		//............................................................................................................

		JPanel surveyMessagePanel = ClassqueSwingUtility.makeVerticalBoxPanel(); //got vertical layout
		surveyMessagePanel.add(surveyPanel);
		surveyMessagePanel.add(messagePanel);
		//assemble connect panel

		connectPanel.add(sizeUpButton);
		connectPanel.add(sizeDownButton);
		connectPanel.add(Box.createHorizontalStrut(5));
		connectPanel.add(connectionInfoLabel);
		connectPanel.add(Box.createHorizontalStrut(5));
		connectPanel.add(Box.createHorizontalGlue());
		connectPanel.add(helpButton);
		connectPanel.add(Box.createHorizontalStrut(5));
		connectPanel.add(seeReviewButton);
		connectPanel.add(Box.createHorizontalStrut(5));
		connectPanel.add(createReviewButton);
		connectPanel.add(Box.createHorizontalStrut(5));
		connectPanel.add(createShareButton);
		connectPanel.add(Box.createHorizontalStrut(5));
		connectPanel.add(joinShareButton);
		connectPanel.add(Box.createHorizontalStrut(5));
		// Survey navigation starts hidden and the survey name blank until a survey enables the
		// buttons.
		setSurveyButtonsVisible(false);
		connectPanel.add(connectButton);
		connectPanel.setBorder(connectBorder);

		//status panel
		JPanel statusPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
		statusPanel.setBorder(statusBorder);
		statusPanel.add(statusLabel);
		statusPanel.add(Box.createHorizontalGlue());
		statusPanel.add(new JLabel(" Version 2.00"));
		primary.add(statusPanel);

		//queries
		displayWidgetGui = new QueryDisplayWidgetGui(studentClient);
		// Rounds the double size, so the default 12.0 gives 12.
		displayWidgetGui.setNoQueriesFontSize((int)(responseFontSize + 0.5));
		JPanel mainContainer = new JPanel();
		mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.X_AXIS)); //got horizontal layout
		mainContainer.add((JPanel)displayWidgetGui.getWidget());
		primaryTop.add("Center", mainContainer); //BorderLayout
		primaryOuter.add("South", connectPanel);
		primaryOuter.add("North", surveyMessagePanel);

		//add main panel to frame
		frame.getContentPane().add(primary);
		// Width floor applied first so the pack below cannot come out narrower; the packed bounds
		// then become the minimum so the window cannot shrink below its initial layout.
		frame.setMinimumSize(new Dimension(frameMinimumWidth, 100));
		packFrame();
		Rectangle currentSize = frame.getBounds();
		frame.setMinimumSize(new Dimension(currentSize.width, currentSize.height));

		// Only applied when a test position was set through the static setters.
		if (testPositionX != -1) ClassqueSwingUtility.setFrameLocation(frame, testPositionX, testPositionY);
		statusLabel.setText(studentClient.getUsernameString());
		// When the client inhibits the GUI the frame stays hidden regardless of the visibility
		// flag.
		if (! StudentClient.getInhibitGui()) {
			frame.setVisible(visibility);}
		}

	/**
	 * Icon buttons get a thin empty border in place of the usual button padding; both kinds report
	 * to the given listener.
	 */
	private JButton makeToolbarButton(String text, String tip, String imageName, ActionListener listener) {
		ImageIcon icon = ClassqueSwingUtility.readImageIcon(imageName);
		JButton button;

		if (icon != null) {
			button = new JButton();
			button.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
			button.setIcon(icon);
		} else {
			button = new MyJButton(text);}
		button.addActionListener(listener);
		return button;
		}

	/**
	 * Requires setupFrame to have run, since the new frame is placed against the main frame's
	 * right edge. reviewFrame is assigned first and every review component is built before
	 * clearReviewPanel, which uses all of them and packs the frame.
	 */
	private void setupReviewFrame() {
		Border primaryBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, standardOuterLineBorderColor,
			10, 10, 10, 10, standardBackground);

		//create frame
		reviewFrame = new JFrame("Review");
		ClassqueSwingUtility.setStandardFrameIcon(reviewFrame);

		//create main panel
		JPanel primary = ClassqueSwingUtility.makeVerticalBoxPanel(); //got vertical layout

		//strut too much space to the left
		primary.add(new MyFixedWidthPanel(500));
		primary.add(new MyFixedSizePanel(300, 0));

		JPanel labelPanel = new MyMinimumHeightPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS)); //got horizontal layout
		reviewsSentLabel = new JLabel();
		labelPanel.add(reviewsSentLabel);
		labelPanel.add(Box.createHorizontalGlue());
		// Called only after the label exists; earlier calls are skipped by its null check.
		setReviewsLabels();

		primary.add(labelPanel);

		primary.add(Box.createVerticalStrut(10));
		primary.add(makeReviewPromptPanel());
		primary.add(makeReviewAnswerPanel());
		// Stored so handleReviewRequest can show the spacer again together with the answer panel.
		reviewAnswerPanelStrut = Box.createVerticalStrut(10);
		primary.add(reviewAnswerPanelStrut);
		reviewCommentPanel = makeReviewCommentPanel();
		primary.add(reviewCommentPanel);
		primary.add(Box.createVerticalStrut(10));

		//button panel
		reviewButtonPanel = makeReviewButtonPanel();
		// Send, Discard and grade stay hidden until fillReviewPanel enables the panel for a real
		// answer.
		reviewSendButton.setVisible(false);
		reviewDiscardButton.setVisible(false);
		reviewGradePanel.setVisible(false);
		primary.add(reviewButtonPanel);

		//start the frame here
		primary.setBorder(primaryBorder);
		clearReviewPanel();
		reviewFrame.getContentPane().add(primary);
		reviewFrame.pack();
		Rectangle location = frame.getBounds();

		ClassqueSwingUtility.setFrameLocation(reviewFrame, location.x + location.width, location.y);
		}

	/**
	 * The panel is kept in a field because fillReviewPanel and clearReviewPanel swap its single
	 * child.
	 */
	private JPanel makeReviewAnswerPanel() {
		Border reviewAnswerBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, standardTitledLineBorderColor,
			2, 4, 2, 2, standardBackground);
		Border reviewAnswerTitleBorder = BorderFactory.createTitledBorder(
		    reviewAnswerBorder, "Answer");

		JPanel main = new MyMinimumHeightPanel();
		main.setLayout(new GridLayout(1, 1));
		main.setBorder(reviewAnswerTitleBorder);

		reviewAnswerPanel = main;
		return main;
		}

	private JPanel makeReviewPromptPanel() {
		Border reviewPromptBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, standardTitledLineBorderColor,
			2, 4, 2, 2, standardBackground);
		Border reviewPromptTitleBorder = BorderFactory.createTitledBorder(
		    reviewPromptBorder, "Prompt");

		JPanel main = new MyMinimumHeightPanel();
		main.setLayout(new GridLayout(1, 1));
		main.setBorder(reviewPromptTitleBorder);

		reviewPromptLabel = new JLabel("");
		main.add(reviewPromptLabel);

		return main;
		}

	private JPanel makeReviewCommentPanel() {
		Border reviewCommentBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, standardTitledLineBorderColor,
			2, 4, 2, 2, standardBackground);
		reviewCommentTitleBorder = BorderFactory.createTitledBorder(
		    reviewCommentBorder, "Comment");

		JPanel main = new JPanel();
		main.setLayout(new GridLayout(1, 1));

		// Backtick typing is blocked because outgoing commands use backtick as the field separator
		// and convertCommentString turns newlines into backticks.
		reviewCommentArea = new MyJTextArea(5, 20, false, true, false);
		Font f = new Font("Monospaced", Font.PLAIN, 14);
		reviewCommentArea.setNewFont(f);
		reviewCommentArea.setInhibitTab(true);
		reviewCommentArea.setEditable(false);
		reviewCommentArea.setInhibitChar('`');

		reviewScrollPane = new JScrollPane(reviewCommentArea);

		main.add(reviewScrollPane);

		main.setBorder(reviewCommentTitleBorder);

		return main;
		}

	private JPanel makeReviewButtonPanel() {
		Border reviewButtonsBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, standardTitledLineBorderColor,
			2, 4, 2, 2, standardBackground);
		JPanel main = new MyMinimumHeightPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.X_AXIS)); //got horizontal layout

		// Clicking this updates the review layout locally and asks the client to request an answer
		// to review.
		reviewRequestButton = new MyJButton("Get Answer to Review");
		reviewRequestButton.addActionListener(this);
		main.add(reviewRequestButton);
		reviewRequestButtonStrut = Box.createHorizontalStrut(20);
		main.add(reviewRequestButtonStrut);

		//add grade panel
		reviewGradePanel = new MyMinimumSizePanel();
		reviewGradePanel.setLayout(new BoxLayout(reviewGradePanel, BoxLayout.X_AXIS)); //got horizontal layout
		reviewGradeLabel = new JLabel("Grade: ");
		reviewGradePanel.add(reviewGradeLabel);
		reviewGradeField = new MyIntegerTextField(3, false);
		reviewGradePanel.add(reviewGradeField);
		reviewGradePanel.add(Box.createHorizontalStrut(20));
		reviewGradePanel.setVisible(false);

		main.add(reviewGradePanel);

		main.add(Box.createHorizontalGlue());

		reviewDiscardButton = new MyJButton("Discard");
		reviewDiscardButton.addActionListener(this);
		main.add(reviewDiscardButton);

		main.add(Box.createHorizontalStrut(10));

		reviewSendButton = new MyJButton("Send");
		reviewSendButton.addActionListener(this);
		main.add(reviewSendButton);
		reviewSendButton.setVisible(false);

		main.setBorder(reviewButtonsBorder);
		return main;
		}

	/**
	 * No-op until the review frame has been built; the panel is kept when the serial number
	 * matches the answer already shown.
	 */
	public void clearReviewPanelIfDifferent(int serialNumber) {
		if (reviewAnswerPanel == null) return;
		if (serialNumber != reviewSn) {
			clearReviewPanel();}
		}

	public void setReviewPanelNotReviewable(boolean reviewable) {
		}

	/**
	 * Needs the review frame and all its components to exist; only reached after setupReviewFrame,
	 * or through callers that check reviewFrame or reviewAnswerPanel first.
	 */
	private void clearReviewPanel() {
		reviewAnswerPanel.removeAll();
		setReviewPanelDisabled();
		reviewAnswerPanel.repaint();
		reviewPromptLabel.setText("");
		reviewFrame.pack();
		}

	/**
	 * Disabled means the comment area shows the instruction in red, accepts no typing, and Send,
	 * Discard and grade are all hidden.
	 */
	private void setReviewPanelDisabled() {
		reviewCommentArea.setAreaText("Push the Get Answer to Review Button");
		reviewCommentArea.setTextColor(Color.red);
		reviewCommentArea.setEditable(false);
		reviewSendButton.setVisible(false);
		reviewDiscardButton.setVisible(false);
		reviewGradePanel.setVisible(false);
		}

	/**
	 * Discard stays hidden even in the enabled state; the grade panel appears only for a nonzero
	 * maxGrade.
	 */
	private void setReviewPanelEnabled(int maxGrade) {
		reviewCommentArea.setTextColor(Color.black);
		reviewCommentArea.setEditable(true);
		reviewSendButton.setVisible(true);
		reviewDiscardButton.setVisible(false);
		reviewGradePanel.setVisible(maxGrade != 0);
		}

	/**
	 * The label exists only once the review frame has been built, so counter resets before that
	 * just update the number.
	 */
	private void setReviewsLabels() {
		if (reviewsSentLabel != null) {
			reviewsSentLabel.setText("Reviews sent: " + reviewsSent);
			}
		}

	/**
	 * Mirrors setupReviewFrame: requires the main frame for placement, and the auto-update label
	 * is set last, once its button exists.
	 */
	private void setupSeeReviewFrame() {
		Border primaryBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, standardOuterLineBorderColor,
			10, 10, 10, 10, standardBackground);

		//create frame
		seeReviewFrame = new JFrame("Reviews of My Answer");
		ClassqueSwingUtility.setStandardFrameIcon(seeReviewFrame);

		//create main panel
		JPanel primary = ClassqueSwingUtility.makeVerticalBoxPanel(); //got vertical layout

		//strut too much space to the left
		primary.add(new MyFixedWidthPanel(500));
		primary.add(new MyFixedSizePanel(300, 0));

		primary.add(makeSeeReviewCommentPanel());
		primary.add(Box.createVerticalStrut(10));

		//button panel
		JPanel buttonPanel = makeSeeReviewButtonPanel();
		primary.add(buttonPanel);

		//start the frame here
		primary.setBorder(primaryBorder);
		clearSeeReviewPanel();
		seeReviewFrame.getContentPane().add(primary);
		seeReviewFrame.pack();
		Rectangle location = frame.getBounds();

		ClassqueSwingUtility.setFrameLocation(seeReviewFrame, location.x + location.width, location.y);

		setReviewAutoUpdateLabel();
		}

	private JPanel makeSeeReviewCommentPanel() {
		Border reviewCommentBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, standardTitledLineBorderColor,
			2, 4, 2, 2, standardBackground);
		Border reviewCommentTitleBorder = BorderFactory.createTitledBorder(
		    reviewCommentBorder, "Reviews");

		JPanel main = new JPanel();
		main.setLayout(new GridLayout(1, 1));
		main.setBorder(reviewCommentTitleBorder);

		// An HTML editor pane, so review text sent as markup is rendered, including the thumbs
		// images cached below.
		seeReviewPane = new JEditorPane("text/html", "");

		//url error avoidance - make sure that image object itself is cached into document's property, not just its url
		setupImageCache(seeReviewPane, "thumbs_down_orange_14.gif");
		setupImageCache(seeReviewPane, "thumbs_up_orange_14.gif");
		setupImageCache(seeReviewPane, "thumbs_down_orange_14s.gif");
		setupImageCache(seeReviewPane, "thumbs_up_orange_14s.gif");

		seeReviewPane.addHyperlinkListener(new MyHyperlinkListener());
		// Makes the pane use its component font and colours for text that carries no styling of
		// its own.
		seeReviewPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);

		seeReviewPane.setPreferredSize(new Dimension(300, 100));
		seeReviewPane.setEditable(false);

		JScrollPane pane = new JScrollPane(seeReviewPane);
		main.add(pane);

		return main;
		}

	/**
	 * Handles clicks on links whose description has the form "VVV:;serial:value". Example:
	 * "VVV:;42:1" gives serial 42 and value 1, which are sent as an evaluation before the reviews
	 * are re-requested. A description with no colon or non-numeric parts throws inside the try and
	 * the click is ignored.
	 */
	private class MyHyperlinkListener implements HyperlinkListener {
		public void hyperlinkUpdate(HyperlinkEvent event) {
			if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				if (event.getDescription().startsWith("VVV:;")) {
					String link = event.getDescription().substring("VVV:;".length());
					try {
						//convert the link description (taken from an HTML hyperlink anchor)
						int ind = link.indexOf(":");
						int serialNumber = Integer.parseInt(link.substring(0, ind));
						int value = Integer.parseInt(link.substring(ind + 1));
						studentClient.setReviewEvaluation(serialNumber, value);
						refreshSeeMyReviews();
					} catch (Exception e) {return;}
					}
				}
			}
		}

	private JPanel makeSeeReviewButtonPanel() {
		Border reviewButtonsBorder = ClassqueSwingUtility.makeDualBorder(
			1, 1, 1, 1, standardTitledLineBorderColor,
			2, 4, 2, 2, standardBackground);
		JPanel main = new MyMinimumHeightPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.X_AXIS)); //got horizontal layout

		seeReviewsRefreshButton = new MyJButton("Refresh");
		seeReviewsRefreshButton.addActionListener(this);
		main.add(seeReviewsRefreshButton);

		main.add(Box.createHorizontalGlue());

		seeReviewAutoUpdateButton = new MyJButton("Manual Update");
		seeReviewAutoUpdateButton.addActionListener(this);
		// Hidden, but setReviewAutoUpdateLabel keeps its text in step with the client's
		// auto-update setting.
		seeReviewAutoUpdateButton.setVisible(false);
		main.add(seeReviewAutoUpdateButton);

		main.setBorder(reviewButtonsBorder);
		return main;
		}

	/**
	 * Null checks cover calls made before the see-reviews frame has built its button.
	 */
	private void setReviewAutoUpdateLabel() {
		if (studentClient.getReviewAutoUpdate()) {
			if (seeReviewAutoUpdateButton != null) {
				seeReviewAutoUpdateButton.setText("Auto Update");}
		} else {
			if (seeReviewAutoUpdateButton != null) {
				seeReviewAutoUpdateButton.setText("Manual Update");}
			}
		refreshReviewButtonPanelLater();
		}

	/**
	 * Deferred so visibility changes made in the current event are in place before the review
	 * frame is re-packed; does nothing until the review frame exists.
	 */
	public void refreshReviewButtonPanelLater() {
		if (reviewFrame == null) return;
		EventQueue.invokeLater(new Runnable() {public void run() {
			if (reviewButtonPanel == null) return;
			reviewButtonPanel.invalidate();
			if (reviewFrame != null) {
				reviewFrame.pack();}
			}});
		}

	public void resetReviewsSentAndReceived() {
		reviewsSent = 0;
		setReviewsLabels();
		}

	public boolean seeReviewFrameIsVisible() {
		if (seeReviewFrame == null) return false;
		if (seeReviewFrame.isVisible()) return true;
		return false;
		}

	/**
	 * Each panel is cleared before its frame is hidden, so reopening starts from the empty state.
	 */
	private void hideReviewWindows() {
		if (seeReviewFrame != null) {
			clearSeeReviewPanel();
			seeReviewFrame.setVisible(false);}
		if (reviewFrame != null) {
			clearReviewPanel();
			reviewFrame.setVisible(false);}
		}

	private void clearSeeReviewPanel() {
		}

	/**
	 * Only clears while the window is showing; a hidden window keeps its last text.
	 */
	public void clearSeeReviewFrame() {
		if (seeReviewFrame == null) return;
		if (seeReviewFrame.isVisible()) {
			seeReviewPane.setText("");
			}
		}

	public void setSurveyButtonsVisibleRemote(final boolean visible) {
		EventQueue.invokeLater(new Runnable() {public void run() {
			setSurveyButtonsVisible(visible);}});
		}

	/**
	 * The request is sent only while the see-reviews window is showing, tagged with the current
	 * question's serial number.
	 */
	public void refreshSeeMyReviews() {
		if (seeReviewFrame == null) return;
		if (seeReviewFrame.isVisible()) {
			studentClient.writeLine("STUDENTGETMYREVIEWS `" + studentClient.getCurrentSerialNumber());
			}
		}

	/**
	 * Hiding also blanks the survey name so no stale title remains.
	 */
	private void setSurveyButtonsVisible(boolean visible) {
		nextSurveyQuestionButton.setVisible(visible);
		previousSurveyQuestionButton.setVisible(visible);
		if (! visible) {
			surveyNameLabel.setText("");}
		}

	public void clearLayout() {
		displayWidgetGui.clearLayout();
		}

	public void clearMainPanel() {
		displayWidgetGui.clearMainPanel();
		}

	public void setConnectButton(String text) {
		connectButton.setText(text);
		}

	public void setConnectButtonLater(String text) {
		ClassqueSwingUtility.setTextLater(connectButton, text);
		}

	/**
	 * The error object is handed the connect button.
	 */
	public void newConnectionError(String serverName, int port) {
		new ConnectionError(serverName, port, connectButton);
		}

	/**
	 * Replaces the packed minimum locked in by setupFrame with the fixed 300 by 100 floor.
	 */
	public void setMinimumFrameSize() {
		frame.setMinimumSize(new Dimension(frameMinimumWidth, frameMinimumHeight));
		}

	/**
	 * Shows the answer area and its spacer, retitles the comment box, and re-adds the scroll pane
	 * as the comment panel's only child before re-packing.
	 */
	private void handleReviewRequest() {
		reviewAnswerPanel.setVisible(true);
		reviewAnswerPanelStrut.setVisible(true);
		reviewCommentTitleBorder.setTitle("My Review of This Answer");
		reviewCommentPanel.removeAll();
		reviewCommentPanel.add(reviewScrollPane);
		refreshReviewButtonPanelLater();
		}

	public void disposeReviewFrame() {
		if (reviewFrame != null) {
			reviewFrame.dispose();}
		}

	/**
	 * Unlike setSeeReviewPaneText, this does nothing when the see-reviews frame has not been
	 * built.
	 */
	public void setSeeReivewPaneText(String text) {
		if (seeReviewPane != null) {
			seeReviewPane.setText(text);}
		}

	/**
	 * Button visibility follows the client's current permissions; review enablement is then
	 * recomputed and the frame re-packed to fit the changed row.
	 */
	public void resetButtonPanel() {
		createReviewButton.setVisible(studentClient.getAllowReviewCreate());
		seeReviewButton.setVisible(studentClient.getAllowReviewSee());
		joinShareButton.setVisible(studentClient.getAllowJoin());
		createShareButton.setVisible(studentClient.getAllowCreate());
		resetReviewButtons();
		frame.pack();
		}

	/**
	 * When the client inhibits reviewing the current item, both review buttons are disabled and
	 * any open review windows are cleared and hidden.
	 */
	public void resetReviewButtons() {
		boolean inhibit = studentClient.getInhibitThisReview();
		createReviewButton.setEnabled(! inhibit);
		seeReviewButton.setEnabled(! inhibit);
		if (inhibit) {
			hideReviewWindows();}
		}

	/**
	 * Does nothing before the review frame exists. An id of 0 means nothing to review: the answer
	 * text is shown as a plain label with the panel disabled and reviewId left unchanged.
	 * Otherwise a response widget for the given type replaces the answer, the comment is emptied
	 * and the panel enabled, e.g. maxGrade 10 labels the field "Grade out of 10: ".
	 */
	public void fillReviewPanel(int type, int id, int serialNumber, String prompt, String answer, int maxGrade) {
		if (reviewFrame == null) return;
		reviewGradeLabel.setText("Grade out of " + maxGrade + ": ");
		this.maxGrade = maxGrade;

		if (id == 0) {
			//nothing to review, show the text only
			reviewSn = serialNumber;
			reviewAnswerPanel.removeAll();
			JLabel lab = new JLabel(answer);
			reviewAnswerPanel.add(lab);
			setReviewPanelDisabled();
			reviewPromptLabel.setText(prompt);
			reviewAnswerPanel.repaint();
			reviewFrame.pack();
			return;
			}

		reviewAnswerPanel.removeAll();
		reviewAnswerPanel.add(ClassqueSwingUtility.getResponseWidget(type, answer));
		reviewCommentArea.setAreaText("");
		reviewPromptLabel.setText(prompt);
		setReviewPanelEnabled(maxGrade);
		reviewSn = serialNumber;
		reviewId = id;
		reviewAnswerPanel.repaint();
		reviewFrame.pack();
		}

	public void setSeeReviewPaneText(String text) {
		seeReviewPane.setText(text);
		}

	/**
	 * The rounded font size is passed so the queries match the current size steps.
	 */
	public void fillPanelFromCommands(ArrayList<TransmissionInfo> pendingCommands, boolean disable, boolean gradeable, int maxGrade) {
		displayWidgetGui.fillFromCommands(pendingCommands, (int)(responseFontSize + 0.5), disable, gradeable, maxGrade);
		}

	public boolean isMessagePanelVisible() {
		return messagePanel.isVisible();
		}

	public boolean isNextSurveyQuestionButtonVisible() {
		return nextSurveyQuestionButton.isVisible();
		}

	public void clearShareFramesCreated() {
		shareFramesCreated = 0;
		}

	/**
	 * An empty comment sends nothing and leaves the panel as it is. A grade is added only when the
	 * grade panel is showing and its field is non-empty; a grade above maxGrade is clamped, e.g.
	 * maxGrade 10 and typed 15 sends 10, so reviewId 7 with comment "ok" gives
	 * "STUDENTREVIEWGRADESEND `7`10`ok". If the grade does not parse, the plain send command goes
	 * out without it.
	 */
	private void handleReviewSend() {
		String comment = reviewCommentArea.getAreaText();
		if (comment.length() == 0) return;

		comment = convertCommentString(comment);

		boolean gradeSent = false;
		if (reviewGradePanel.isVisible()) {
			String gradeString = reviewGradeField.getText();
			if (gradeString.length() > 0) {
				try {
					int grade = Integer.parseInt(gradeString);
					if (grade > maxGrade) grade = maxGrade;
					studentClient.writeLine("STUDENTREVIEWGRADESEND `" + reviewId + "`" + grade + "`" + comment);
					gradeSent = true;
				} catch (Exception ex) {};
				}
			}

		if (! gradeSent) studentClient.writeLine("STUDENTREVIEWSEND `" + reviewId + "`" + comment);

		reviewSendButton.setVisible(false);
		reviewDiscardButton.setVisible(false);
		reviewGradePanel.setVisible(false);
		refreshReviewButtonPanelLater();
		reviewsSent++;
		setReviewsLabels();
		clearReviewPanel();
		}

	/**
	 * Drops the comment without sending anything and returns the panel to its cleared, disabled
	 * state.
	 */
	private void handleReviewDiscard() {
		reviewSendButton.setVisible(false);
		reviewDiscardButton.setVisible(false);
		reviewGradePanel.setVisible(false);
		refreshReviewButtonPanelLater();
		clearReviewPanel();
		}

	public void hideReviewWindowsLater() {
		EventQueue.invokeLater(new Runnable() {public void run() {
			hideReviewWindows();}});
		}

	public void hideAllShareWindowsLater() {
		EventQueue.invokeLater(new Runnable() {public void run() {
			studentClient.hideAllShareWindows();}});
		}

	public void setAllowHelpLater(final boolean allowed) {
		EventQueue.invokeLater(new Runnable() {public void run() {
			setHelpButtonVisible(allowed);
			}});
		}

	/**
	 * Example: "a<b\nc" becomes "a&lt;b`c". Backtick cannot be typed into the comment area, so in
	 * the result every backtick marks a line break.
	 */
	private String convertCommentString(String comment) {
		//take CR to `, which is what this system uses for a "line"
		comment = comment.replace('\n', '`');
		//escape HTML markup
		comment = comment.replace("<", "&lt;");
		comment = comment.replace(">", "&gt;");
		return comment;
		}

	/**
	 * For callers off the event thread; the frame is built on the event thread.
	 */
	public void createShareFrameLater(final String shareInfo) {
		EventQueue.invokeLater(new Runnable() {public void run() {
			createShareFrame(shareInfo);
			}});
		}

	public void createShareFrameAndJoinLater(final String shareKey, final String joinKey) {
		EventQueue.invokeLater(new Runnable() {public void run() {
			createShareFrameAndJoin(shareKey, joinKey);
			}});
		}


	/**
	 * Frames cascade from the main frame's right edge: main at x 100, width 400, y 50 with two
	 * share frames already created places this one at (520, 70). The frame is registered with the
	 * client before the new share is created so the client already knows it.
	 */
	private void createShareFrame(String shareInfo) {
		ShareFrame shareFrame = new ShareFrame(studentClient.getUsername(), true, studentClient, true);
		Rectangle location = frame.getBounds();
		ClassqueSwingUtility.setFrameLocation(shareFrame, location.x + location.width + 10 * shareFramesCreated, location.y + 10 * shareFramesCreated);
		shareFramesCreated++;
		studentClient.addShareFrame(shareFrame);
		shareFrame.setVisible(visibility);
		studentClient.createNewShare(shareFrame, shareInfo);
	}

	/**
	 * The frame is registered and made the current share frame before the join command goes out,
	 * so the client can route the server's reply to it.
	 */
	private void createShareFrameAndJoin(String shareKey, String joinKey) {
		ShareFrame shareFrame = new ShareFrame(studentClient.getUsername(), false, studentClient, true);
		Rectangle location = frame.getBounds();
		ClassqueSwingUtility.setFrameLocation(shareFrame, location.x + location.width + 10 * shareFramesCreated, location.y + 10 * shareFramesCreated);
		shareFramesCreated++;
		studentClient.addShareFrame(shareFrame);
		shareFrame.setVisible(visibility);
		studentClient.setCurrentShareFrame(shareFrame);
		studentClient.writeLine("STUDENTFORECEJOINSHARE `"+shareKey+"`"+joinKey);
	}

	/**
	 * Each step multiplies by 1.2: 12 becomes 14.4 (shown as 14), then 17.28 (17). The frame is
	 * re-packed only when the empty-queries text size actually changed, while the client always
	 * refreshes.
	 */
	public void sizeUp() {
		responseFontSize *= 1.2;
		if (displayWidgetGui.setNoQueriesFontSize((int)(responseFontSize + 0.5))) {
			packFrame();}
		studentClient.refresh();
		}

	/**
	 * Divides by 1.2, so 12 becomes 10.0 (shown as 10).
	 */
	public void sizeDown() {
		responseFontSize /= 1.2;
		if (displayWidgetGui.setNoQueriesFontSize((int)(responseFontSize + 0.5))) {
			packFrame();}
		studentClient.refresh();
		}

	/**
	 * Example: steps = -2 turns 12 into 12 / 1.44 = 8.33, read as 8. Nothing is redrawn; the new
	 * size is used the next time it is read, as in setupFrame or fillPanelFromCommands.
	 */
	public void fixInitialFontSize(int steps) {
		//scales the initial font size by the given number of steps without refreshing
		for (; steps < 0; steps++) {
			responseFontSize /= 1.2;
			}
		for (; steps > 0; steps--) {
			responseFontSize *= 1.2;
			}
		}

	/**
	 * Shown with setVisible(true) whatever the visibility flag, then told to start a new share.
	 */
	public void createNewShareFrame() {
		ShareFrame shareFrame = new ShareFrame(studentClient.getUsername(), studentClient.getAllowCreate(), studentClient, true);
		Rectangle location = frame.getBounds();
		ClassqueSwingUtility.setFrameLocation(shareFrame, location.x + location.width + 10 * shareFramesCreated, location.y + 10 * shareFramesCreated);
		shareFramesCreated++;
		studentClient.addShareFrame(shareFrame);
		shareFrame.setVisible(true);
		shareFrame.forceNew();
		}

	/**
	 * An empty token list creates no frame; otherwise the new frame is asked to join using the
	 * tokens.
	 */
	public void makeShareFrameJoin(ArrayList<String> tokens) {
		if (tokens.size() == 0) return;
		ShareFrame shareFrame = new ShareFrame(studentClient.getUsername(), studentClient.getAllowCreate(), studentClient, true);
		Rectangle location = frame.getBounds();
		ClassqueSwingUtility.setFrameLocation(shareFrame, location.x + location.width + 10 * shareFramesCreated, location.y + 10 * shareFramesCreated);
		shareFramesCreated++;
		studentClient.addShareFrame(shareFrame);
		shareFrame.setVisible(visibility);
		shareFrame.forceJoin(tokens);
		}

	/**
	 * Each branch returns after handling its button, so at most one action runs per event.
	 */
	public void actionPerformed(ActionEvent e) {
		Object comp = e.getSource();
		if (comp == connectButton) {
			studentClient.resetStatusString();
			// When already connected and sign-out is enabled, the connect button signs out and
			// exits the JVM; otherwise it starts a connection with the client's stored port and
			// server.
			if (studentClient.getConnected() && ClassqueUtility.useSignout) {
				studentClient.writeLine("STUDENTSIGNOUT ");
				System.exit(0);
				return;}
			studentClient.setupConnection(studentClient.getPort(), studentClient.getServerName());
			return;}
		if (comp == createReviewButton) {
			if (reviewFrame == null) {
				setupReviewFrame();}
			// The frame is built on first click and then reused; it is shown only when the GUI is
			// visible.
			reviewFrame.setVisible(visibility);

			return;}
		if (comp == seeReviewButton) {
			if (seeReviewFrame == null) {
				setupSeeReviewFrame();}
			seeReviewFrame.setVisible(visibility);
			return;}
		if (comp == joinShareButton) {
			studentClient.joinShareFrame();
			return;}
		if (comp == createShareButton) {
			createNewShareFrame();
			return;}
		if (comp == sizeUpButton) {
			//remember the button so the mouse is moved back to it after the packFrame
			moveComponent = sizeUpButton;
			sizeUp();
			return;}
		if (comp == sizeDownButton) {
			moveComponent = sizeDownButton;
			sizeDown();
			return;}

		// The button text is the state: from "Request Help" it sends a request with no argument
		// and flips to "No Help Needed"; from that it sends "`0" and flips back.
		if (comp == helpButton) {
			if (helpButton.getText().equals(HELP_BUTTON_TEXT_HELP)) {
				helpButton.setText(HELP_BUTTON_TEXT_NOHELP);
				studentClient.writeLine("STUDENTHELPREQUEST "); //no argument
			} else {
				helpButton.setText(HELP_BUTTON_TEXT_HELP);
				studentClient.writeLine("STUDENTHELPREQUEST `0");}
			return;
			}

		if (comp == nextSurveyQuestionButton) {
			// Any unsent answer is flushed before moving, and the move request carries the current
			// question's serial number.
			studentClient.sendIfNecessary();
			studentClient.writeLine("STUDENTSURVEYNEXT `" + studentClient.getCurrentSerialNumber());
			return;
			}
		if (comp == previousSurveyQuestionButton) {
			studentClient.sendIfNecessary();
			studentClient.writeLine("STUDENTSURVEYPREVIOUS `" + studentClient.getCurrentSerialNumber());
			return;
			}

		if (comp == reviewRequestButton) {
			handleReviewRequest();
			studentClient.handleReviewRequest();
			return;
			}
		if (comp == reviewSendButton) {
			handleReviewSend();
			return;
			}
		if (comp == reviewDiscardButton) {
			handleReviewDiscard();
			return;
			}
		if (comp == seeReviewAutoUpdateButton) {
			studentClient.toggleReviewAutoUpdate();
			setReviewAutoUpdateLabel();
			return;
			}
		if (comp == seeReviewsRefreshButton) {
			studentClient.writeLine("STUDENTGETMYREVIEWS `" + studentClient.getCurrentSerialNumber());
			return;
			}
		// The panel is hidden and the frame re-packed first; the acknowledgement then carries the
		// last message's serial and teacher numbers and the response text passed through
		// ClassqueUtility.encodeAnnotation, empty when no reply was asked for.
		if (comp == messageAckButton) {
			messagePanel.setVisible(false);
			packFrame();
			studentClient.writeLine("STUDENTACK `" + studentClient.getLastMessageSerialNumber() + "`" + studentClient.getLastMessageTeacherNumber() + "`" + ClassqueUtility.encodeAnnotation(messageResponseArea.getText()));
			return;
			}
		}

	public void fillResponseArea(String text) {
		displayWidgetGui.fillResponseArea(text);}

	public void fillResponseCheckboxes(ArrayList<String> tokens) {
		displayWidgetGui.fillResponseCheckboxes(tokens);}

	public void fillResponseChoice(String text) {
		displayWidgetGui.fillResponseChoice(text);}

	public void fillResponseInt(String text) {
		displayWidgetGui.fillResponseInt(text);}

	/**
	 * Both barrier dialogs are anchored to the Next button that triggered them.
	 */
	public void showBarrierMayNotBePassed() {
		JOptionPane.showMessageDialog(nextSurveyQuestionButton,
			"You must answer all previous\nquestions before continuing!");
		}

	public void showBarrierMayNotBePassedYet() {
		JOptionPane.showMessageDialog(nextSurveyQuestionButton,
			"The rest of the questions\nhave not yet been released.\nTry again later.");

		}

	/**
	 * Only a Yes answer continues; No or closing the dialog returns false.
	 */
	public boolean getHardBarrierResponse() {
		String message = "Once you pass this point you\nmay not change any previous answers!\n\n" +
			"Do you want to continue?";
		String title = "Hard Barrier Reached";
		int returnValue = JOptionPane.showConfirmDialog(
			nextSurveyQuestionButton,
			message, title, JOptionPane.YES_NO_OPTION);

		if (returnValue == JOptionPane.YES_OPTION) {
			return true ;}
		return false;
		}

	public void toFront() {
		frame.toFront();
		}

	/**
	 * Sets or clears only the ICONIFIED bit, so other state bits such as maximized are kept.
	 */
	public void iconify(boolean iconified) {
		int extendedState = frame.getExtendedState();
		if (iconified) {
			extendedState |= Frame.ICONIFIED;
		} else {
			extendedState &= ~Frame.ICONIFIED;
			}
		frame.setExtendedState(extendedState);
		}

	public boolean getIsShowingFrame() {
		return frame.isShowing();
		}

	public int getExtendedState() {
		return frame.getExtendedState();
		}

	/**
	 * True only when no state bits are set, so a maximized frame is not counted as normal.
	 */
	public boolean getIsNormalFrame() {
		int extendedState = frame.getExtendedState();
		if (extendedState == Frame.NORMAL) {
			return true;
			}
		return false;
		}

	public boolean getIsIconifiedFrame() {
		int extendedState = frame.getExtendedState();
		if ((extendedState & Frame.ICONIFIED) != 0) {
			return true;
			}
		return false;
		}


	/**
	 * Targets the centre of the component in screen coordinates.
	 */
	private void moveToComponent(Component component) {
		if (component == null) return;
		Point point = ClassqueSwingUtility.getAbsoluteLocation(component);
		Rectangle bounds = component.getBounds();
		moveToPosition(point.x + bounds.width / 2, point.y + bounds.height / 2);
		}

	/**
	 * Deferred so the move happens after the pending layout settles; if a Robot cannot be created
	 * or used the move is skipped.
	 */
	private void moveToPosition(final int x, final int y) {
		EventQueue.invokeLater(new Runnable() {public void run() {
			try {
				Robot r = new Robot();
				r.mouseMove(x, y);
			} catch (Exception e) {};
			}});
		}

	/**
	 * Puts the Image into the document's "imageCache" property, the dictionary Swing's HTML image
	 * views consult by URL before loading, so HTML naming the same URL displays this image. A
	 * missing image file or a malformed URL leaves the cache unchanged.
	 */
	public void setupImageCache(JEditorPane editor, String name) {
		ImageIcon icon = ClassqueSwingUtility.readImageIcon(name);
		if (icon == null) return;
		Image image = icon.getImage();
		//saves the Image object in the document's image cache
		try {
			Dictionary cache = (Dictionary)editor.getDocument().getProperty("imageCache");
			if (cache == null) {
				cache = new Hashtable();
				editor.getDocument().putProperty("imageCache", cache);
				}
			URL u = new URL("http:\\" + name);
			cache.put(u, image);
			} catch (MalformedURLException e) {}
		}

	/**
	 * The dialog is built on the event thread from any calling thread.
	 */
	public void promptForSetup(final StudentClient client, final boolean promptServer, final boolean promptPort, final boolean promptUser, final boolean promptSeat) {
		EventQueue.invokeLater(new Runnable() {public void run() {
			new SetupDialog(client, promptServer, promptPort, promptUser, promptSeat);
			}});
		}

	/**
	 * Modal dialog with no owner, so its constructor blocks in setVisible until the user presses
	 * OK or Cancel. The row count equals the number of prompted fields, keeping each label beside
	 * its field; with none prompted only the buttons appear.
	 */
	private class SetupDialog extends JDialog implements ActionListener {
		private JTextField serverField = null;
		private JTextField portField = null;
		private JTextField userField = null;
		private JTextField seatField = null;
		private JButton okButton;
		private JButton cancelButton;
		private StudentClient client;

		public SetupDialog(StudentClient client, boolean promptServer, boolean promptPort, boolean promptUser, boolean promptSeat) {
			super((Frame)null, true);
			this.client = client;

			setTitle("Classque Student Setup");
			JPanel entryPanel = new JPanel();
			int rows = 0;
			if (promptServer) rows++;
			if (promptPort) rows++;
			if (promptUser) rows++;
			if (promptSeat) rows++;

			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

			entryPanel = new JPanel();
			entryPanel.setLayout(new BoxLayout(entryPanel, BoxLayout.X_AXIS));
			JPanel labelPanel = new JPanel();
			labelPanel.setLayout(new GridLayout(rows, 1));
			JPanel fieldPanel = new JPanel();
			fieldPanel.setLayout(new GridLayout(rows, 1));
			entryPanel.add(labelPanel);
			entryPanel.add(fieldPanel);
			mainPanel.add(entryPanel);

			if (promptServer) {
				JLabel rowLabel = new JLabel("server: ", SwingConstants.RIGHT);
				serverField = new JTextField(30);
				labelPanel.add(rowLabel);
				fieldPanel.add(serverField);
				}
			if (promptPort) {
				JLabel rowLabel = new JLabel("port: ", SwingConstants.RIGHT);
				portField = new JTextField(30);
				labelPanel.add(rowLabel);
				fieldPanel.add(portField);
				}
			if (promptUser) {
				JLabel rowLabel = new JLabel("user: ", SwingConstants.RIGHT);
				userField = new JTextField(30);
				labelPanel.add(rowLabel);
				fieldPanel.add(userField);
				}
			if (promptSeat) {
				JLabel rowLabel = new JLabel("seat: ", SwingConstants.RIGHT);
				seatField = new JTextField(30);
				labelPanel.add(rowLabel);
				fieldPanel.add(seatField);
				}

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
			okButton = new MyJButton("OK");
			okButton.addActionListener(this);
			cancelButton = new MyJButton("Cancel");
			cancelButton.addActionListener(this);
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			mainPanel.add(buttonPanel);

			getContentPane().add(mainPanel);
			pack();
			setVisible(true);
			}

		/**
		 * Blank server or user entries are ignored, and a port or seat that does not parse leaves
		 * the client's earlier value. Both OK and Cancel dispose the dialog and then call
		 * finishSetup, so setup continues either way.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == okButton) {
				if (serverField != null && serverField.getText().trim().length() > 0) {
					client.setServer(serverField.getText().trim());}
				if (portField != null) {
					try {
						int port = Integer.parseInt(portField.getText().trim());
						client.setPort(port);
					} catch (NumberFormatException ex) {}
					}
				if (userField != null && userField.getText().trim().length() > 0) {
					client.setUser(userField.getText().trim());}
				if (seatField != null) {
					try {
						int seat = Integer.parseInt(seatField.getText().trim());
						client.setSeat(seat);
					} catch (NumberFormatException ex) {}
					}
				dispose();
				client.finishSetup();
				}
			if (e.getSource() == cancelButton) {
				dispose();
				client.finishSetup();}
			}
		}

	public void updateSharesList() {
		}

}

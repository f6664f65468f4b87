package edu.solrovex.cs.classque.masterserver;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.JMultiLineToolTip;
import edu.solrovex.cs.classque.common.MyJButton;
import edu.solrovex.cs.classque.common.MyJMenuButton;
import edu.solrovex.cs.classque.common.MyJMenuButtonListener;
import edu.solrovex.cs.classque.common.MyMinimumSizePanel;
import edu.solrovex.cs.classque.common.ReportConfigurationValues;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.common.ShowDataFrame;
import edu.solrovex.cs.classque.common.SmallOpenCloseButton;
import edu.solrovex.cs.classque.reports.ClassLog;
import edu.solrovex.cs.classque.reports.Report;
import edu.solrovex.cs.classque.reports.ReportCourseConfiguration;
import edu.solrovex.cs.classque.reports.ReportDistributionOptions;
import edu.solrovex.cs.classque.reports.ReportMaker;
import edu.solrovex.cs.classque.reports.ReportReportConfiguration;
import edu.solrovex.cs.classque.reports.ReportUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.border.Border;

/**
 *	Shows a list of requested logs and allows the user
 * to specify what reports to generate from the logs.
 */
public class RequestReportFrame extends JFrame implements MyJMenuButtonListener, ActionListener,
		ReportConfigurationValues, ClassqueValues, MasterServerResultHandler
{
	private static final String
		NEW_EMAIL_TOOL_TIP = "Create a new email address.\n" +
			"Only email addresses in this list\n" +
			"can be used in To, CC, or BCC lists.";

	private static final String
		fontRed = "<font color=#FF0000>",
		fontEnd = "</font>";

		// this class is here because the JCheckboxes in the
		// ReportListFrame must be compared with eachother, and the
		// compareTo() method is defined here
	private class CheckBoxAndFrame extends JCheckBox implements Comparable<CheckBoxAndFrame>
	{
		private ShowDataFrame frame;									// the frame this checkbox manipulates

		public CheckBoxAndFrame(String s, ShowDataFrame frame)
		{
			super(s);
			this.frame = frame;
		}

		public ShowDataFrame getFrame() { return frame; }

		/**
		 * Orders checkboxes by their text, which is the frame title; equal titles compare as 0.
		 */
		public int compareTo(CheckBoxAndFrame other)
		{
			return this.getText().compareTo(other.getText());
		}
	}


	public static final Color
		standardBackground = Color.black;

	private static final Border
		doubleBorder = BorderFactory.createTitledBorder("Email Addresses"),
		outer = BorderFactory.createEmptyBorder(6,6,6,6),
		emailBorder = BorderFactory.createCompoundBorder(outer,doubleBorder);

	/**
	 * Shared by every frame, and read only in the constructor, so it must be set before a frame is
	 * built.
	 */
	private static String
		defaultSender = null;										// the default sender (should be set at the beginning of the program

	/**
	 * Copied into each frame's own list at construction. Adding or removing addresses in a frame
	 * never changes this shared list.
	 */
	private static ArrayList<String>
		defaultEmails = new ArrayList<String>();

	private static String
		htmlStyles = null;



	private JCheckBox
		// checkbox for each report option
		checkBoxes[],
		// checkboxes for deciding the distribution of generated reports
		showCheckbox,
		saveCheckbox,
		distributeCheckbox,
		// checkboxes fro deciding the form in which generated reports will be saved
		textCheckbox,
		htmlCheckbox,
		csvCheckbox;

	private MyJMenuButton
		getReportsMenu,
		showReportListMenu;

	private JTextField										// fields for report parameters
		courseTitleField,
		startHourField,
		outputDirectoryField;

	private OptionsPanel									// the panel allowing the user changes the options of the selected report
		optionsPanel;
	private DistributionOptionsPanel						//	the panel allowing the user changes the distribution options
		distributionOptionsPanel;				//		of the selected report (email addresses, etc.)

	private ReportReportConfiguration[]
		options;									// the potential options for each report

	private ReportDistributionOptions[]
		distributionOptions;					//	the potential distribution options for each report

	private ArrayList<ShowDataFrame>
		reportFrames;

	private ReportListFrame
		reportListFrame = null;

	private ReportMessages									// the program's report messages (header, footer, default
		rMessages;														//		subject line, default pre-report messages, etc.)

	private ArrayList<ClassLog>							// list of logs that will make up reports
		requestedLogs;

	private JButton[]
		emailRemoveButtons,										// for each email address, the 'remove'opnen-close button
		addToSendButtons,											//		the 'add to normal send ist' button
		blindAddToSendButtons,								//		the 'add to blind send list' button
		setSenderButtons;											//		the 'make this email address the sender button

	private JLabel[]
		emailAddressLabels;										// for each email address, the label that shows the address

	private JTextField
		addEmailAddressField;									// the field for entering new email addresses

	private JPanel
		emailAddressPanelHolder;					// holds the panel that lists the email addresses, because that panel
																		//		must change whenever email addresses are added or removed

	private JLabel
		senderLabel;											// shows what the current sender is

	private String
		sender = "";											// the current sender

	private String
		masterPassword = "",							// the password that worked with the current master server
		masterServer = "";								// name of the master server
	/**
	 * -1 until setMasterServerInfo() is called. These values are passed on unchanged when a report
	 * is distributed.
	 */
	private int
		masterPort = -1;									// port of the master server

	private ArrayList<String>						// list of known email addresses
		knownEmailAddresses;

	//	constructor.
	public RequestReportFrame(String heading,
		ArrayList<ClassLog> requestedLogs, ReportMessages rMessages)
	{
		super("Reports Frame");
		int
			i;

		this.rMessages = rMessages;									// save parameters
		this.requestedLogs = requestedLogs;


		// create default report options for each of the possible report types
		options = new ReportReportConfiguration[REPORTTYPE_VALUES.length];
		for(i = 0; i < options.length; i++) options[i] = new ReportReportConfiguration(i);

		// create default distribution options for each of the possible report types
		distributionOptions = new ReportDistributionOptions[REPORTTYPE_VALUES.length];
		for(i = 0; i < distributionOptions.length; i++) distributionOptions[i] = new ReportDistributionOptions(i);

		// create list of shown reports
		reportFrames = new ArrayList<ShowDataFrame>();

		// create list of email addresses
		knownEmailAddresses = new ArrayList<String>();

		// set initial sender
		for(i = 0; i < requestedLogs.size(); i++)
		{
			// There is no break, so when several logs name a sender, the last log in the list
			// wins.
			if(requestedLogs.get(i).getEmailSender() != null) sender = requestedLogs.get(i).getEmailSender();
		}
		// The static default is used only when no log supplied a sender; sender starts as "" so
		// the length test works.
		if((sender.length() == 0) && (defaultSender != null)) sender = defaultSender;

		// add default email addresses
		for(i = 0; i < defaultEmails.size(); i++)
		{
			knownEmailAddresses.add(defaultEmails.get(i));
		}

		setHtmlStyles();
		setupLayout(heading);
	}

	public static void setDefaultSender(String senderAddress) { defaultSender = senderAddress; }

	/**
	 * Adds a known email address.
	 * @param emailAddress A known email address
	 */
	public static void addDefaultEmail(String emailAddress)
	{
		defaultEmails.add(emailAddress);
	}

	/**
	 * Synchronized and static, so the style file is read once for all frames. If the read fails,
	 * the value stays null, the next frame tries again, and null is passed on to ReportMaker.
	 */
	private static synchronized void setHtmlStyles()
	{
		if(RequestReportFrame.htmlStyles != null) return;    // if the CSS file has already been read, then just return

			// read the CSS file
		RequestReportFrame.htmlStyles =
			ClassqueUtility.readFileTryResource("reportstyles.txt");

		if(RequestReportFrame.htmlStyles == null)
		{
			try
			{
				// getCanonicalFile() can throw IOException, so the catch below prints a plainer
				// message instead.
				System.out.println("Cannot find file: " +
					(new File("reportstyles.txt")).getCanonicalFile());
			}
			catch(Exception e)
			{
				System.out.println("Cannot read file reportstyles.txt");
			}
		}
	}

	/**
	 * Sets the information needed to communicate with the master server.
	 *
	 * @param	password	password that works with this master server
	 * @param	server			name of the master server
	 * @param	port					port number of the server
	 */
	public void setMasterServerInfo(String password, String server, int port)
	{
		masterPassword = password;
		masterServer = server;
		masterPort = port;
	}

	/**
	 * Sets the start hour that should initially be shown for the reports.
	 */
	public void setStartHour(String text)
	{
		// Requires setupLayout() to have run; the constructor does this, so it is safe to call any
		// time after construction.
		startHourField.setText(text);
	}

	/**
	 * Sets the course title that should initially be shown for the reports.
	 */
	public void setCourseTitle(String text)
	{
		courseTitleField.setText(text);
	}

	//	creates the frame and shows it.
	private void setupLayout(String heading)
	{
		// set up getReportsMenu
		JMenuBar menuBar = new JMenuBar();
		getReportsMenu = new MyJMenuButton("Get reports", this, menuBar);
		menuBar.add(getReportsMenu);
		getReportsMenu.setEnabled(false);   // initially no reports have been selected, so get report menu should be disabled

		showReportListMenu = new MyJMenuButton("Show Report List", this, menuBar);
		menuBar.add(showReportListMenu);

		this.setJMenuBar(menuBar);

		// create main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		// add title to top panel. Add horizontal space on right so title is top-left justified
		JLabel headingLabel = new JLabel("  " + heading);
		JPanel tempPanel;				// temporary panel for holding top, center, bottom parts

		tempPanel = new JPanel();
		tempPanel.setLayout(new BoxLayout(tempPanel, BoxLayout.X_AXIS));
		tempPanel.add(headingLabel);
		tempPanel.add(Box.createHorizontalGlue());

		mainPanel.add(tempPanel);

		mainPanel.add(makeCoursePanel());
		mainPanel.add(makeDistributionPanel());
		emailAddressPanelHolder = new JPanel();
		emailAddressPanelHolder.setLayout(new GridLayout(1,1));
		emailAddressPanelHolder.add(makeEmailListPanel());
		mainPanel.add(emailAddressPanelHolder);

		// set up temp panel containg the report list and report config panel
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		centerPanel.add(makeReportChoicePanel());

		// add generation options panel, but mark it as invisible (option panel
		// will be made visible only when the user presses an "options" button)
		optionsPanel = new OptionsPanel();
		optionsPanel.setVisible(false);

		// add distrubution options panel
		distributionOptionsPanel = new DistributionOptionsPanel();
		distributionOptionsPanel.setVisible(false);

		// add option panels to the temp panel with box layout (free space below option panels)
		JPanel optionsPanelHolder = new JPanel();
		optionsPanelHolder.setAlignmentY(Component.TOP_ALIGNMENT);
		optionsPanelHolder.setLayout(new BoxLayout(optionsPanelHolder, BoxLayout.Y_AXIS));
		optionsPanelHolder.add(optionsPanel);
		optionsPanelHolder.add(Box.createVerticalGlue());
		centerPanel.add(optionsPanelHolder);

		JPanel distributionOptionsPanelHolder = new JPanel();
		distributionOptionsPanelHolder.setAlignmentY(Component.TOP_ALIGNMENT);
		distributionOptionsPanelHolder.setLayout(new BoxLayout(distributionOptionsPanelHolder, BoxLayout.Y_AXIS));
		distributionOptionsPanelHolder.add(distributionOptionsPanel);
		distributionOptionsPanelHolder.add(Box.createVerticalGlue());
		centerPanel.add(distributionOptionsPanelHolder);

		// add middle panel to main panel
		mainPanel.add(centerPanel);

		// add main panel to frame
		add(mainPanel);

		// do misc
		pack();
		setVisible(true);
		// Must run after optionsPanel has been created, since checkEnableGetReportsMenu() reads
		// its visibility.
		checkEnableGetReportsMenu();
	}

	/**
	* Creates the distribution panel (the part that allows the user to set whether reports
	* should be show, saved, and distributed.
	*/
	private JPanel makeDistributionPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		showCheckbox = new JCheckBox("Show Reports");
		showCheckbox.setSelected(true);
		saveCheckbox = new JCheckBox("Save Reports");
		showCheckbox.addActionListener(this);
		saveCheckbox.addActionListener(this);
		distributeCheckbox = new JCheckBox("Distribute");

		panel.add(Box.createHorizontalStrut(20));
		panel.add(showCheckbox);
		panel.add(Box.createHorizontalStrut(20));
		panel.add(saveCheckbox);
		panel.add(Box.createHorizontalStrut(20));
		panel.add(distributeCheckbox);
		panel.add(Box.createHorizontalStrut(150));
		panel.add(Box.createHorizontalGlue());

		textCheckbox = new JCheckBox("Text");
		textCheckbox.setSelected(true);
		panel.add(textCheckbox);
		panel.add(Box.createHorizontalStrut(20));

		htmlCheckbox = new JCheckBox("HTML");
		panel.add(htmlCheckbox);
		panel.add(Box.createHorizontalStrut(20));

		csvCheckbox = new JCheckBox("CSV");
		panel.add(csvCheckbox);
		panel.add(Box.createHorizontalStrut(20));


		return panel;
	}

	/**
	 *	Creates the panel that displays the checkboxes for report choices (along
	 * with the "options" buttons for each report option.
	 */
	private JPanel makeReportChoicePanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// Sized by REPORTTYPE_LONG_NAMES while options is sized by REPORTTYPE_VALUES. The same
		// index i is used in both, so the two lengths must agree.
		checkBoxes = new JCheckBox[REPORTTYPE_LONG_NAMES.length];
		for(int i = 0; i < checkBoxes.length; i++)
		{
			JPanel tempPanel = new JPanel();
			tempPanel.setLayout(new BoxLayout(tempPanel, BoxLayout.X_AXIS));
			JButton optionsButton = new MyJButton("Options");
			// Each Options button keeps its report index, so it can load that report's settings
			// into both panels.
			optionsButton.addActionListener(new OptionsListener(i, optionsButton));
			tempPanel.add(optionsButton);
			tempPanel.add(Box.createHorizontalStrut(10));

			// MyCheckbox gives the checkbox a multi-line tool tip for the report's option summary.
			checkBoxes[i] = new MyCheckbox(REPORTTYPE_LONG_NAMES[i]);
			checkBoxes[i].addActionListener(this);
			checkBoxes[i].setToolTipText(options[i].getToolTipText());
			tempPanel.add(checkBoxes[i]);
			tempPanel.add(Box.createHorizontalGlue());

			panel.add(tempPanel);
		}
		// add space below report selections (so there will be at least a few
		// lines between them and the options panel (the panel may also be wider
		// than it needs to be because of the two following labels)
		panel.add(new JLabel(" "));	
		panel.add(new JLabel(" "));
		panel.setBorder(BorderFactory.createEmptyBorder(30,10,30,10));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		return panel;
	}

	/**
	* Creates the panel that allow the user to set the course title,
	* start hour, and output directory for the generated reports.
	*/
	private JPanel makeCoursePanel()
	{
		JPanel panel = new JPanel();
		Border border = BorderFactory.createEmptyBorder(5, 20, 5, 20);
		panel.setBorder(border);
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;

		// set panel layout
		panel.setLayout(gb);

		// add components
		JLabel label = new JLabel("course title: ", JLabel.RIGHT);
		gb.setConstraints(label, constraints);
		panel.add(label);
		constraints.gridx++;
		courseTitleField = new JTextField(30);
		gb.setConstraints(courseTitleField, constraints);
		panel.add(courseTitleField);

		constraints.gridx = 0;
		constraints.gridy++;
		label = new JLabel("start hour: ", JLabel.RIGHT);
		gb.setConstraints(label, constraints);
		panel.add(label);
		constraints.gridx++;
		startHourField = new JTextField(30);
		gb.setConstraints(startHourField, constraints);
		panel.add(startHourField);

		constraints.gridx = 0;
		constraints.gridy++;
		label = new JLabel("output directory: ", JLabel.RIGHT);
		gb.setConstraints(label, constraints);
		panel.add(label);
		constraints.gridx++;
		outputDirectoryField = new JTextField(30);
		// A relative path, resolved against the process working directory.
		outputDirectoryField.setText("../logs/reports");
		gb.setConstraints(outputDirectoryField, constraints);
		panel.add(outputDirectoryField);

		// prepare for adding additional components, if necessary
		constraints.gridx = 0;
		constraints.gridy++;

        return panel;
	}

	/**
	* Creates the panel that holds the list of email addresses that can receive
	* reports. The panel allows all of the known email addresses to be listed,
	* and allows new addresses to be added.
	*/
	private JPanel makeEmailListPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// All per-address arrays are recreated at the current list size, so index i in each array
		// refers to knownEmailAddresses.get(i).
		emailRemoveButtons = new JButton[knownEmailAddresses.size()];
		emailAddressLabels = new JLabel[knownEmailAddresses.size()];
		addToSendButtons = new JButton[knownEmailAddresses.size()];
		blindAddToSendButtons = new JButton[knownEmailAddresses.size()];
		setSenderButtons = new JButton[knownEmailAddresses.size()];

		senderLabel = new JLabel();
		// senderLabel must exist before setSenderLabel() writes its text.
		setSenderLabel();
		JPanel senderLabelPanel = new JPanel();
		senderLabelPanel.setLayout(new BoxLayout(senderLabelPanel, BoxLayout.X_AXIS));
		senderLabelPanel.add(senderLabel);
		senderLabelPanel.add(Box.createHorizontalGlue());
		panel.add(senderLabelPanel);
		panel.add(Box.createVerticalStrut(10));

		for(int i = 0; i < knownEmailAddresses.size(); i++)
		{
			JPanel emailPanel = new JPanel();
			emailPanel.setLayout(new BoxLayout(emailPanel, BoxLayout.X_AXIS));

			emailPanel.add(Box.createHorizontalStrut(30));

			emailRemoveButtons[i] = new SmallOpenCloseButton(false);
			emailPanel.add(emailRemoveButtons[i]);
			emailRemoveButtons[i].addActionListener(this);
			emailPanel.add(Box.createHorizontalStrut(10));

			addToSendButtons[i] = new MyJButton("Add to Send");
			addToSendButtons[i].addActionListener(this);
			emailPanel.add(addToSendButtons[i]);
			emailPanel.add(Box.createHorizontalStrut(10));

			blindAddToSendButtons[i] = new MyJButton("Blind Add to Send");
			blindAddToSendButtons[i].addActionListener(this);
			emailPanel.add(blindAddToSendButtons[i]);
			emailPanel.add(Box.createHorizontalStrut(10));

			setSenderButtons[i] = new MyJButton("Set as Sender");
			setSenderButtons[i].addActionListener(this);
			emailPanel.add(setSenderButtons[i]);
			emailPanel.add(Box.createHorizontalStrut(10));

			emailAddressLabels[i] = new JLabel(knownEmailAddresses.get(i));
			emailPanel.add(emailAddressLabels[i]);
			emailPanel.add(Box.createHorizontalGlue());
			panel.add(emailPanel);
		}
		// The add buttons are enabled only while the options panel is shown; they add addresses to
		// the distribution panel, which appears together with it.
		enableAddButtons();		// make the 'add' buttons either enabled or disabled

		panel.add(Box.createVerticalStrut(3));
		JPanel emailPanel = new JPanel();
		emailPanel.setLayout(new BoxLayout(emailPanel, BoxLayout.X_AXIS));
		JLabel newLabel = new MyJLabel("      new: ");
		newLabel.setToolTipText(NEW_EMAIL_TOOL_TIP);
		emailPanel.add(newLabel);
		addEmailAddressField = new JTextField(10);
		emailPanel.add(addEmailAddressField);
		addEmailAddressField.addActionListener(this);
		emailPanel.add(Box.createHorizontalGlue());
		panel.add(emailPanel);

		fixEmailAddresses();

		panel.setBorder(emailBorder);
		return panel;
	}

	/**
	 * Updates the text of the sender label so it contains the
	 * name of the current sender.
	 */
	private void setSenderLabel()
	{
		senderLabel.setText("  Sender: " + sender);
	}

	/**
	 * Sets the enable/disable state of the "add to send" buttons. For example,
	 * if the options panel is currently visible, all of the "add" buttons need
	 * to be disabled. 
	 */
	private void enableAddButtons()
	{
		boolean
			enabled = false;

		// Guards calls made before the email list panel has ever been built.
		if(addToSendButtons == null) return;

		// optionsPanel is still null on the first build, since makeEmailListPanel() runs in
		// setupLayout() before optionsPanel is created. The add buttons therefore start out
		// disabled.
		if(optionsPanel != null) enabled = optionsPanel.isVisible();

		for(int i = 0; i < addToSendButtons.length; i++)
		{
			addToSendButtons[i].setEnabled(enabled);
			blindAddToSendButtons[i].setEnabled(enabled);
		}
	}

	/**
	 * Goes through the list of email addresses and changes the color 
	 * of each one that is a recipient of one of the selected reports
	 * to be a different color (because that email address should not be
	 * deleted or modified until the report distributions have changed).
	 */
	private void fixEmailAddresses()
	{
		for(int i = 0; i < emailAddressLabels.length; i++)
		{
			if(checkEmailAddressUsed(i))
			{
				// The "<html>" prefix makes the JLabel render HTML, so the font tag can colour the
				// address red.
				emailAddressLabels[i].setText("<html>" + fontRed +
					knownEmailAddresses.get(i) + fontEnd);
			}
			else
			{
				emailAddressLabels[i].setText(knownEmailAddresses.get(i));
			}

		}
	}

	// currently no address is reported as used
	private boolean checkEmailAddressUsed(int index)
	{


		return false;
	}

	// respond to report globalButton clicks
	public void jMenuButtonAction(String action, Object source)
	{
		int
			i;
		Rectangle
			bounds;

		// create given reports (according to output options)
		if(source == getReportsMenu)
		{
			for(i = 0; i < checkBoxes.length; i++)
			{
				if(checkBoxes[i].isSelected())
				{
					makeReport(checkBoxes[i].getText(), options[i],
						distributionOptions[i], showCheckbox.isSelected(),
						saveCheckbox.isSelected(), distributeCheckbox.isSelected());
				}
			}
			return;
		}

		if(source == showReportListMenu)
		{
			if(reportListFrame == null)
			{
				reportListFrame = new ReportListFrame();
				bounds = this.getBounds();
				// The list frame is created once and placed directly below this frame; later
				// requests reuse it and keep its position.
				reportListFrame.setLocation(bounds.x, bounds.y + bounds.height);
			}

			reportListFrame.setVisible(true);
			return;
		}
	}

	/**
	 * Makes the specified report, showing/saving/distributing the result
	 * if specified.
	 */
	private void makeReport(String longReportName, ReportReportConfiguration options,
		ReportDistributionOptions distributionOptions,
		boolean showFlag, boolean saveFlag, boolean distributeFlag)
	{
		int
			rType;
		Report
			report;
		Rectangle
			bounds;
		ShowDataFrame
			frame;
		File
			file,
			dir;
		ArrayList<Report>
			reports;
		String
			filename;
		boolean
			result;

		// create report course config
		ReportCourseConfiguration courseConfig =
			new ReportCourseConfiguration(outputDirectoryField.getText(),
				courseTitleField.getText(),
				startHourField.getText()
			);

		// generate internal report type
		rType = -1;
		for(int i = 0; i < REPORTTYPE_VALUES.length; i++)
		{
			// The report type is found by matching the checkbox label against
			// REPORTTYPE_LONG_NAMES. There is no break, so the last matching index is used.
			if(longReportName.equals(REPORTTYPE_LONG_NAMES[i])) rType = i;
		}

		if(rType == -1)
		{
			System.out.println("Invalid report type");
			return;
		}

		// make reports
		ReportMaker maker = new ReportMaker(rType, courseConfig, distributionOptions,
			options, requestedLogs, this.rMessages,
			RequestReportFrame.htmlStyles, textCheckbox.isSelected(),
			htmlCheckbox.isSelected(), csvCheckbox.isSelected());

		reports = maker.makeReport();
		if(reports == null)
		{
			System.out.println("report is null");
			return;
		}

		// An empty list only logs a message; the loop below then does nothing, and the list frame
		// is still refreshed.
		if(reports.size() == 0) System.out.println("no reports");

		for(int i = 0; i < reports.size(); i++)
		{
			report = reports.get(i);

			// show report if specified
			if(showFlag)
			{
				// Each shown frame gets this frame's size and sits just to its right, so several
				// outputs open stacked at the same spot.
				bounds = this.getBounds();
				if(report.getCreateText())
				{
					frame = new ShowDataFrame(
						report.getReportName() + " (Text)", report.getText(),
						false);
					// The student flag is what Select Students in the report list relies on.
					if(report.getIndividualFlag()) frame.setForStudent();
					reportFrames.add(frame);
					frame.setSize(bounds.width, bounds.height);
					frame.setLocation(bounds.x + bounds.width, bounds.y);
					frame.setVisible(true);
				}
				if(report.getCreateHtml())
				{
					frame = new ShowDataFrame(report.getReportName() + " (HTML)", report.getHtmlText(), true);
					if(report.getIndividualFlag()) frame.setForStudent();
					reportFrames.add(frame);
					frame.setSize(bounds.width, bounds.height);
					frame.setLocation(bounds.x + bounds.width, bounds.y);
					frame.setVisible(true);
				}
				if(report.getCreateCsv())
				{
					frame = new ShowDataFrame(report.getReportName() + " (CSV)", report.getCsvText(), false);
					if(report.getIndividualFlag()) frame.setForStudent();
					reportFrames.add(frame);
					frame.setSize(bounds.width, bounds.height);
					frame.setLocation(bounds.x + bounds.width, bounds.y);
					frame.setVisible(true);
				}
			}

			// save report if specified
			if(saveFlag)
			{
				dir = new File(outputDirectoryField.getText());
				// The output field is read again at save time. The result of mkdirs() is not
				// checked, and each file's write result is only printed.
				dir.mkdirs();
				if(report.getCreateText())
				{
					filename = report.getOutputFileName();
					System.out.println("Saving file with name " + filename);
					file = new File(dir, filename);
					result = ClassqueUtility.writeFile(file.toString(), report.getText());
					System.out.println("File save result is " + result);
				}
				if(report.getCreateHtml())
				{
					filename = report.getOutputHtmlFileName();
					System.out.println("Saving file with name " + filename);
					file = new File(dir, filename);
					result = ClassqueUtility.writeFile(file.toString(), report.getHtmlText());
					System.out.println("File save result is " + result);
				}
				if(report.getCreateCsv())
				{
					filename = report.getOutputCsvFileName();
					System.out.println("Saving file with name " + filename);
					file = new File(dir, filename);
					result = ClassqueUtility.writeFile(file.toString(), report.getCsvText());
					System.out.println("File save result is " + result);
				}
			}

			// distribute report if specified
			if(distributeFlag)
			{
				// The "!" marks make an empty sender visible in the log.
				System.out.println("Must try to distrubute report " +
					report.getReportName() + " with sender !" + sender + "!");

				// Distribution also needs the report's own distribution flag; the Distribute
				// checkbox alone is not enough.
				if(report.getDistributionFlag())
				{
					ReportUtility.distributeReport(report, sender, this, masterPassword, masterServer, masterPort);
				}
				else System.out.println("   This report is not distributed");
			}
		}

		// Refreshes an open report list so frames created just now are listed.
		if(reportListFrame != null) reportListFrame.fill();
	}

	/**
	 * Respond to actions on components.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object
			source;
		int
			i;

		source = e.getSource();

		if(source == addEmailAddressField)
		{
			handleEmailAddressAdded();
			return;
		}

		for(i = 0; i < emailRemoveButtons.length; i++)
		{
			if(source == emailRemoveButtons[i])
			{
				// The index is valid only because makeEmailListPanel() rebuilds every per-address
				// button array whenever knownEmailAddresses changes, keeping button i matched to
				// address i.
				knownEmailAddresses.remove(i);
				handleEmailAddressListChanged();
				// Return at once: the rebuild has replaced the button arrays, so the loops below
				// would scan new arrays that cannot hold the event source.
				return;
			}
		}

		for(i = 0; i < addToSendButtons.length; i++)
		{
			if(source == addToSendButtons[i]) handleAddToSendButton(i);
		}

		for(i = 0; i < blindAddToSendButtons.length; i++)
		{
			if(source == blindAddToSendButtons[i]) handleBlindAddToSendButton(i);
		}

		for(i = 0; i < setSenderButtons.length; i++)
		{
			if(source == setSenderButtons[i]) handleSetSenderButton(i);
		}

		// Runs for every event that did not return above, including clicks on the report
		// checkboxes, so the menu state follows the selection.
		checkEnableGetReportsMenu();

		if(e.getSource() == showCheckbox)
		{
			if(!showCheckbox.isSelected()) saveCheckbox.setSelected(true);
		}

		if(e.getSource() == saveCheckbox)
		{
			if(!saveCheckbox.isSelected()) showCheckbox.setSelected(true);
		}
	}

	/**
	 * Makes the "Get Reports" menu item enabled/disabled according to
	 * whether there are currently any selected reports.
	 */
	private void checkEnableGetReportsMenu()
	{
		boolean
			checkboxSet = false;

		for(int i = 0; i < checkBoxes.length; i++)
		{
			if(checkBoxes[i].isSelected()) checkboxSet = true;
		}
		// Reports can be made only when at least one report is checked and the options panel is
		// hidden, so no report is built while an options edit is still unsaved. optionsPanel must
		// already exist when this runs.
		getReportsMenu.setEnabled(checkboxSet && !optionsPanel.isVisible());
	}

	private void handleAddToSendButton(int which)
	{
		distributionOptionsPanel.addSendListAddress(knownEmailAddresses.get(which));
	}

	private void handleBlindAddToSendButton(int which)
	{
		distributionOptionsPanel.addBlindSendListAddress(knownEmailAddresses.get(which));
	}

	private void handleSetSenderButton(int which)
	{
		sender = knownEmailAddresses.get(which);
		setSenderLabel();
	}

	private void handleEmailAddressAdded()
	{
		String
			newAddress;

		newAddress = addEmailAddressField.getText().trim();
		// Surrounding spaces are removed and an empty entry is ignored; duplicates are not checked
		// and are added as separate entries.
		if(newAddress.length() == 0) return;		// ignore empty addresses

		knownEmailAddresses.add(newAddress);
		handleEmailAddressListChanged();
	}

	/**
	 * Modifies the GUI so it is properly shows the current list
	 * of email addresses.
	 */
	private void handleEmailAddressListChanged()
	{
		// The whole address panel is rebuilt rather than patched, which also replaces every
		// per-address button array. pack() resizes the frame to fit.
		emailAddressPanelHolder.removeAll();
		emailAddressPanelHolder.add(makeEmailListPanel());
		pack();
	}

	private class MyCheckbox extends JCheckBox
	{
		public MyCheckbox(String s) { super(s); }

		public JToolTip createToolTip()
		{
			return new JMultiLineToolTip();
		}
	}

	private class OptionsListener implements ActionListener
	{
		private int which;									// which of the possible reports this options listener is for

		public OptionsListener(int which, JComponent comp)
		{
			this.which = which;
		}

		public void actionPerformed(ActionEvent e)
		{
			// Both panels reload from the stored settings for this report. Edits made for another
			// report without pressing Set are overwritten here.
			optionsPanel.setFor(which);
			distributionOptionsPanel.setFor(which);
			checkEnableGetReportsMenu();
		}
	}

	private class OptionsPanel extends JPanel implements ActionListener
	{
		private JCheckBox
			individualCheckbox,
			compendiumCheckbox,
			privateCompendiumCheckbox,
			logOrderCheckbox,
			showReviewsCheckbox,
			showGradesCheckbox,
			showSharesCheckbox,
			showMessagesCheckbox;

		private JLabel
			titleLabel;

		private int
			which = 0;			// which report this option panel is for (as a REPORTTYPE

		public OptionsPanel()
		{
			setupLayout();
		}

		private void setupLayout()
		{
			JLabel
				subtitleLabel;

			GridBagLayout layout = new GridBagLayout();
			setLayout(layout);
			GridBagConstraints constraints = new GridBagConstraints();

			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weighty = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets.right = 2;

			// add components
			titleLabel = new JLabel("this is a test");
			constraints.gridwidth = 2;
			layout.setConstraints(titleLabel, constraints);
			this.add(titleLabel);
			constraints.gridy++;

			subtitleLabel = new JLabel("Generation Options");
			layout.setConstraints(subtitleLabel, constraints);
			this.add(subtitleLabel);
			constraints.gridy++;

			constraints.gridwidth = 1;
			// Individual Report is the only generation option with a listener, because it controls
			// Send To Students in the distribution panel.
			individualCheckbox =
				createCheckboxPrompt("Individual Report", layout, constraints);
			individualCheckbox.addActionListener(this);
			compendiumCheckbox =
				createCheckboxPrompt("Compendium Report", layout, constraints);
			privateCompendiumCheckbox =
				createCheckboxPrompt("Private Compendium Report", layout, constraints);
			logOrderCheckbox =
				createCheckboxPrompt("Revsere Order", layout, constraints);
			showGradesCheckbox =
				createCheckboxPrompt("Show Grades ", layout, constraints);
			showReviewsCheckbox =
				createCheckboxPrompt("Show Reviews ", layout, constraints);
			showSharesCheckbox =
				createCheckboxPrompt("Show Shares", layout, constraints);
			showMessagesCheckbox =
				createCheckboxPrompt("Show Messages", layout, constraints);

			// put a free space at the bottom of the panel
			constraints.gridy++;
			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridx = 0;
			constraints.weighty = 1.0;
			JLabel pad = new JLabel("");
			pad.setOpaque(true);
			layout.setConstraints(pad, constraints);
			this.add(pad);

			this.setBorder(BorderFactory.createEmptyBorder(30, 10, 5, 10));
		}

		/**
		 * Each call places one full-width checkbox on the current row, then moves to the next row
		 * with gridwidth reset to 1.
		 */
		private JCheckBox createCheckboxPrompt(String title,
			GridBagLayout layout, GridBagConstraints constraints)
		{
			JCheckBox check = new JCheckBox(title);
			check.setToolTipText("this is a test\nof a 2-line tool tip");
			constraints.gridx = 0;
			constraints.gridwidth = 2;
			layout.setConstraints(check, constraints);
			this.add(check);
			constraints.gridwidth = 1;
			constraints.gridy++;
			return check;
		}

		// returns whether individual reports are to be generated
		public boolean getIndividualCheckboxSelected()
		{
			return individualCheckbox.isSelected();
		}

		// sets the report (by type) that this option panel modifies
		public void setFor(int which)
		{
			ReportReportConfiguration
				option;

			this.which = which;
			titleLabel.setText(REPORTTYPE_LONG_NAMES[which]);

			option = RequestReportFrame.this.options[which];
			individualCheckbox.setSelected(option.individual);
			compendiumCheckbox.setSelected(option.compendium);
			privateCompendiumCheckbox.setSelected(option.privateCompendium);
			logOrderCheckbox.setSelected(option.logOrder);
			showGradesCheckbox.setSelected(option.showGrades);
			showReviewsCheckbox.setSelected(option.showReviews);
			showSharesCheckbox.setSelected(option.showShares);
			showMessagesCheckbox.setSelected(option.showMessages);

			// show only options that are possible for that particular report
			individualCheckbox.setVisible(REPORTTYPE_CONFIGURATION_FLAGS[which][0]);
			compendiumCheckbox.setVisible(REPORTTYPE_CONFIGURATION_FLAGS[which][1]);
			privateCompendiumCheckbox.setVisible(REPORTTYPE_CONFIGURATION_FLAGS[which][2]);
			logOrderCheckbox.setVisible(REPORTTYPE_CONFIGURATION_FLAGS[which][3]);
			showGradesCheckbox.setVisible(REPORTTYPE_CONFIGURATION_FLAGS[which][4]);
			showReviewsCheckbox.setVisible(REPORTTYPE_CONFIGURATION_FLAGS[which][5]);
			showSharesCheckbox.setVisible(REPORTTYPE_CONFIGURATION_FLAGS[which][6]);
			showMessagesCheckbox.setVisible(REPORTTYPE_CONFIGURATION_FLAGS[which][7]);

			// For Participation Summary (type 1) the logOrder flag sorts by points, so it is shown
			// with a different label; the stored field is the same.
			if(which == 1) logOrderCheckbox.setText("Order by Points");
			else logOrderCheckbox.setText("Reverse Order");

			// The panel is made visible before enableAddButtons() is called, because that method
			// enables the add buttons only while this panel is visible.
			this.setVisible(true);
			RequestReportFrame.this.enableAddButtons();
		}

		// responds to actions on components, allowing the program to respond
		// by preparing subsections of the panel to receive data
		public void actionPerformed(ActionEvent e)
		{
			if(e.getSource() == individualCheckbox)
			{
				// Turning Individual Report off also clears Send To Students, through
				// setSendToStudentsEnabled().
				distributionOptionsPanel.setSendToStudentsEnabled();
			}
		}

		// saves current options settings to the appropriate ReportOption structure
		public void setOptions()
		{
			// The stored configuration is replaced, not edited, and the report checkbox tool tip
			// is refreshed to match.
			RequestReportFrame.this.options[which] =
				new ReportReportConfiguration(individualCheckbox.isSelected(),
				compendiumCheckbox.isSelected(),
				privateCompendiumCheckbox.isSelected(),
				logOrderCheckbox.isSelected(),
				showGradesCheckbox.isSelected(),
				showReviewsCheckbox.isSelected(),
				showSharesCheckbox.isSelected(),
				showMessagesCheckbox.isSelected(),
				which);
			RequestReportFrame.this.checkBoxes[which].setToolTipText(RequestReportFrame.this.options[which].getToolTipText());
		}
	}

	private class DistributionOptionsPanel extends JPanel implements ActionListener
	{
		private JCheckBox
			distributeCheckbox,
			sendToStudentsCheckbox,
			sendToOthersCheckbox,
			blindSendToOthersCheckbox,
			attachmentTextCheckbox,					// attacment types (text, HTML, CSV)
			attachmentHtmlCheckbox,
			attachmentCsvCheckbox,
			bodyTextCheckbox,								// body types (text, HTML, CSV)
			bodyHtmlCheckbox,
			bodyCsvCheckbox;

		private JLabel
			titleLabel;

		private MyJButton
			setButton,
			abortButton;

		private JPanel 					// panels listing addresses to send messages to
			sendListPanel,							// loadable list of send addresses
			blindSendListPanel;					// loadable list of blind send addresses

		private int
			which = 0;			// which report this option panel is for (as a REPORTTYPE

		// constructor. Initializes the panel layout, etc.
		public DistributionOptionsPanel()
		{
			setupLayout();
		}

		// sets up the layout of the distribution options panel.
		private void setupLayout()
		{
			JLabel
				subtitleLabel, bodyLabel, attachmentLabel;

			GridBagLayout layout = new GridBagLayout();
			setLayout(layout);
			GridBagConstraints constraints = new GridBagConstraints();

			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weighty = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets.right = 2;

			// add components
			titleLabel = new JLabel("this is a test");
			constraints.gridwidth = 2;
			layout.setConstraints(titleLabel, constraints);
			this.add(titleLabel);
			constraints.gridy++;

			subtitleLabel = new JLabel("Distribution Options");
			layout.setConstraints(subtitleLabel, constraints);
			this.add(subtitleLabel);
			constraints.gridy++;

			constraints.gridwidth = 1;
			distributeCheckbox =
				createCheckboxPrompt("Distribute", layout, constraints);

// body text options
			constraints.gridwidth = 2;
			bodyLabel = new JLabel("Body:");
			layout.setConstraints(bodyLabel, constraints);
			this.add(bodyLabel);
			constraints.gridy++;

			JPanel bodyPanel = new JPanel();
			bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.X_AXIS));
			bodyPanel.add(Box.createHorizontalStrut(20));

			bodyTextCheckbox = new JCheckBox("Text");
			bodyPanel.add(bodyTextCheckbox);

			bodyHtmlCheckbox = new JCheckBox("HTML");
			bodyPanel.add(bodyHtmlCheckbox);

			bodyCsvCheckbox = new JCheckBox("CSV");
			bodyPanel.add(bodyCsvCheckbox);

			layout.setConstraints(bodyPanel, constraints);
			this.add(bodyPanel);

			constraints.gridy++;
			bodyTextCheckbox.addActionListener(this);					// allow act on actions
			bodyHtmlCheckbox.addActionListener(this);
			bodyCsvCheckbox.addActionListener(this);

// attachment options
			attachmentLabel = new JLabel("Attachments:");
			layout.setConstraints(attachmentLabel, constraints);
			this.add(attachmentLabel);
			constraints.gridy++;

			JPanel attachmentPanel = new JPanel();
			attachmentPanel.setLayout(new BoxLayout(attachmentPanel, BoxLayout.X_AXIS));
			attachmentPanel.add(Box.createHorizontalStrut(20));

			attachmentTextCheckbox = new JCheckBox("Text");
			attachmentPanel.add(attachmentTextCheckbox);

			attachmentHtmlCheckbox = new JCheckBox("HTML");
			attachmentPanel.add(attachmentHtmlCheckbox);

			attachmentCsvCheckbox = new JCheckBox("CSV");
			attachmentPanel.add(attachmentCsvCheckbox);

			layout.setConstraints(attachmentPanel, constraints);
			this.add(attachmentPanel);
			constraints.gridy++;

			sendToStudentsCheckbox =
				createCheckboxPrompt("Send To Students", layout, constraints);
			sendToOthersCheckbox =
				createCheckboxPrompt("Send To Others", layout, constraints);

			   // this is a variable-length list, so it needs a special container
			sendListPanel = new JPanel();
			sendListPanel.setLayout(new BoxLayout(sendListPanel, BoxLayout.Y_AXIS));
			layout.setConstraints(sendListPanel, constraints);
			this.add(sendListPanel);
			constraints.gridy++;

			blindSendToOthersCheckbox =
				createCheckboxPrompt("Blind Send To Others", layout, constraints);

			   // this is a variable-length list, so it needs a special container
			blindSendListPanel = new JPanel();
			blindSendListPanel.setLayout(new BoxLayout(blindSendListPanel, BoxLayout.Y_AXIS));
			layout.setConstraints(blindSendListPanel, constraints);
			this.add(blindSendListPanel);
			constraints.gridy++;

			setButton = new MyJButton("Set");
			abortButton = new MyJButton("Abort");
			JPanel setAbortPanel = new JPanel();
			setAbortPanel.setLayout(new BoxLayout(setAbortPanel, BoxLayout.X_AXIS));
			setAbortPanel.add(setButton);
			setAbortPanel.add(Box.createHorizontalStrut(5));
			setAbortPanel.add(abortButton);
			setAbortPanel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
			constraints.gridwidth = 2;
			constraints.fill = GridBagConstraints.NONE;
			layout.setConstraints(setAbortPanel, constraints);
			this.add(setAbortPanel);
			constraints.gridy++;

			// put a free space at the bottom of the panel
			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridx = 0;
			constraints.weighty = 1.0;
			JLabel pad = new JLabel("");
			pad.setOpaque(true);
			layout.setConstraints(pad, constraints);
			this.add(pad);

			// indicate that this panel should respond to any button presses
			setButton.addActionListener(this);
			abortButton.addActionListener(this);

			this.setBorder(BorderFactory.createEmptyBorder(30, 10, 5, 10));

			// correctly set the sendToStudents enabled/disabled state
			setSendToStudentsEnabled();
		}

		/**
		 * Sets the send to students checkbox enabled/disabled..
		 */
		private void setSendToStudentsEnabled()
		{
			boolean
				individualSelected;

			// optionsPanel is created before this panel, so the guard only matters if that order
			// changes. When Individual is off, Send To Students is disabled and also cleared.
			if(optionsPanel == null) return;
			individualSelected = optionsPanel.getIndividualCheckboxSelected();
			sendToStudentsCheckbox.setEnabled(individualSelected);
			if(!individualSelected) sendToStudentsCheckbox.setSelected(false);
		}

		// creates a checkbox, adds it to the panel, and increments the panel line
		private JCheckBox createCheckboxPrompt(String title,
			GridBagLayout layout, GridBagConstraints constraints)
		{
			JCheckBox check = new JCheckBox(title);
			check.setToolTipText("this is a test\nof a 2-line tool tip");
			constraints.gridx = 0;
			constraints.gridwidth = 2;
			layout.setConstraints(check, constraints);
			this.add(check);
			constraints.gridwidth = 1;
			constraints.gridy++;
			return check;
		}

		// sets the report (by type) that this option panel modifies
		public void setFor(int which)
		{
			ReportDistributionOptions
				option;

			this.which = which;
			titleLabel.setText(REPORTTYPE_LONG_NAMES[which]);

			option = RequestReportFrame.this.distributionOptions[which];
			distributeCheckbox.setSelected(option.distribute);
			sendToStudentsCheckbox.setSelected(option.sendToStudents);
			sendToOthersCheckbox.setSelected(option.sendToOthers);
			blindSendToOthersCheckbox.setSelected(option.blindSendToOthers);
			attachmentTextCheckbox.setSelected(option.attachmentText);
			attachmentHtmlCheckbox.setSelected(option.attachmentHtml);
			attachmentCsvCheckbox.setSelected(option.attachmentCsv);
			// bodyType codes match setOptions(): 1 text, 2 HTML, 3 CSV, 0 none.
			bodyTextCheckbox.setSelected(option.bodyType == 1);
			bodyHtmlCheckbox.setSelected(option.bodyType == 2);
			bodyCsvCheckbox.setSelected(option.bodyType == 3);
			setSendToStudentsEnabled();

			// show only options that are possible for that particular report
			sendToStudentsCheckbox.setVisible(REPORTTYPE_CONFIGURATION_FLAGS[which][0]);
			attachmentCsvCheckbox.setVisible(REPORTTYPE_CSV_FLAGS[which]);
			bodyCsvCheckbox.setVisible(REPORTTYPE_CSV_FLAGS[which]);

			// The address lists are rebuilt from the stored options, so addresses added without
			// pressing Set do not carry over to another report.
			sendListPanel.removeAll();
			blindSendListPanel.removeAll();
			ArrayList<String> addresses = option.sendList;
			for(int i = 0; i < addresses.size(); i++)
			{
				sendListPanel.add(new SendToAddressPanel(addresses.get(i), false));
			}

			addresses = option.blindSendList;
			for(int i = 0; i < addresses.size(); i++)
			{
				blindSendListPanel.add(new SendToAddressPanel(addresses.get(i), true));
			}

			// Revalidation lays out the newly added address rows; the outer frame is repainted so
			// the old rows disappear.
			this.invalidate();
			this.validate();
			RequestReportFrame.this.repaint();
			this.setVisible(true);
		}

		// adds the given email address to the normal send list
		public void addSendListAddress(String emailAddress)
		{
			// No duplicate check is made; the same address can be added more than once. pack()
			// grows the frame to fit the new row.
			sendListPanel.add(new SendToAddressPanel(emailAddress, false));
			RequestReportFrame.this.pack();
		}

		// adds the given email address to the blind send list
		public void addBlindSendListAddress(String emailAddress)
		{
			blindSendListPanel.add(new SendToAddressPanel(emailAddress, true));
			RequestReportFrame.this.pack();
		}

		// responds to button presses on this panel so the panel can be hidden
		public void actionPerformed(ActionEvent e)
		{
				// body checkboxes should only one type
			if(e.getSource() == bodyTextCheckbox)
			{
				if(bodyTextCheckbox.isSelected())
				{
					bodyHtmlCheckbox.setSelected(false);
					bodyCsvCheckbox.setSelected(false);
				}
				return;
			}
			if(e.getSource() == bodyHtmlCheckbox)
			{
				if(bodyHtmlCheckbox.isSelected())
				{
					bodyTextCheckbox.setSelected(false);
					bodyCsvCheckbox.setSelected(false);
				}
				return;
			}
			if(e.getSource() == bodyCsvCheckbox)
			{
				if(bodyCsvCheckbox.isSelected())
				{
					bodyHtmlCheckbox.setSelected(false);
					bodyTextCheckbox.setSelected(false);
				}
				return;
			}

			// if the set button is pressed, first save any changes to the options
			if(e.getSource() == setButton)
			{
				RequestReportFrame.this.optionsPanel.setOptions();
				// Options must be saved before distribution options, because the distribution
				// setOptions() ends by copying the tool tip from options[which]; the reverse order
				// would show the old options in the tool tip.
				RequestReportFrame.this.distributionOptionsPanel.setOptions();
			}

			// hide both option panels
			RequestReportFrame.this.optionsPanel.setVisible(false);
			this.setVisible(false);
			RequestReportFrame.this.checkEnableGetReportsMenu();
			RequestReportFrame.this.enableAddButtons();
		}

		/**
		 * Stores the panel's settings in the ReportDistributionOptions
		 * of the current report.
		 */
		public void setOptions()
		{
			int
				bodyType;

			// determine body type
			bodyType = 0;
			// If more than one body box were checked, the later test would win (CSV over HTML over
			// Text). actionPerformed keeps at most one checked, and none checked gives 0.
			if(bodyTextCheckbox.isSelected()) bodyType = 1;
			if(bodyHtmlCheckbox.isSelected()) bodyType = 2;
			if(bodyCsvCheckbox.isSelected()) bodyType = 3;

			// A new options object replaces the stored one, and the send and blind lists are then
			// appended from the panels' current children.
			RequestReportFrame.this.distributionOptions[which] =
				new ReportDistributionOptions(
					distributeCheckbox.isSelected(),
					sendToStudentsCheckbox.isSelected(),
					sendToOthersCheckbox.isSelected(),
					blindSendToOthersCheckbox.isSelected(),
					attachmentTextCheckbox.isSelected(),
					attachmentHtmlCheckbox.isSelected(),
					attachmentCsvCheckbox.isSelected(),
					bodyType,
					which);

			// set send to list
			Component[]
				components;
			components = sendListPanel.getComponents();
			for(int i = 0; i < components.length; i++)
			{
				// Every child of sendListPanel must be a SendToAddressPanel; any other component
				// added there would make this cast throw ClassCastException.
				RequestReportFrame.this.distributionOptions[which].sendList.add(
					((SendToAddressPanel)components[i]).address);
			}

			// set blind send to list
			components = blindSendListPanel.getComponents();
			for(int i = 0; i < components.length; i++)
			{
				RequestReportFrame.this.distributionOptions[which].blindSendList.add(
					((SendToAddressPanel)components[i]).address);
			}

			// The tool tip comes from the generation options, not from the distribution options
			// just saved.
			RequestReportFrame.this.checkBoxes[which].setToolTipText(RequestReportFrame.this.options[which].getToolTipText());
		}

		// a panel holding an email address to send a report to, along with a button for deleting that address.
		// There will be a separate one of this class for each listed address (to edit report sendlists)
		private class SendToAddressPanel extends MyMinimumSizePanel implements ActionListener
		{
			public final String
				address;
			public final boolean
				blindFlag;

			private JButton
				deleteButton;

			// constructor. Holds the email address the sendto panel represents.
			public SendToAddressPanel(String emailAddress, boolean blindFlag)
			{
				this.address = emailAddress;
				this.blindFlag = blindFlag;
				this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				this.add(Box.createHorizontalStrut(30));

				this.deleteButton = new SmallOpenCloseButton(false);
				this.deleteButton.addActionListener(this);
				this.add(deleteButton);
				this.add(Box.createHorizontalStrut(10));

				this.add(new JLabel(emailAddress));
				this.setAlignmentX(Component.LEFT_ALIGNMENT);
			}

			// respond to the delete button being pressed
			public void actionPerformed(ActionEvent arg0)
			{
				System.out.println("Got delete of " + address + " with blind " +
					blindFlag);
				// blindFlag selects which of the two lists this row is removed from.
				if(blindFlag) blindSendListPanel.remove(this);
				else sendListPanel.remove(this);
				RequestReportFrame.this.pack();
			}
		}
	}

	/*
	* displays a lis tof frames batch showing reports generated in this run of the RequestReportFrame.
	* Allows the user to perform functions on such frames.
	*/
	private class ReportListFrame extends JFrame implements ActionListener
	{
		private static final String
			DELETE_SELECTED_STRING = "Delete Selected",
			KEEP_ONLY_SELECTED_STRING = "Keep Only Selected",
			MOVE_SELECTED_STRING = "Move Selected",
			SELECT_ALL_STRING = "Select All",
			SELECT_NONE_STRING = "Select None",
			SELECT_STUDENTS_STRING = "Select Students";

		private JPanel
			mainPanel;

		private ArrayList<CheckBoxAndFrame>
			list;									// list of all displayed ShowDataFrames

		public ReportListFrame()
		{
			super("Report List Frame");
			JMenuBar
				menuBar;
			JMenu
				actionMenu, selectMenu;
			JMenuItem
				item;
			JPanel
				panel;
			JScrollPane
				pane;

			list = new ArrayList<CheckBoxAndFrame>();

			// create menus and add them to menu bar
			menuBar = new JMenuBar();
			this.setJMenuBar(menuBar);

			actionMenu = new JMenu("Action");
			menuBar.add(actionMenu);

			item = new JMenuItem(DELETE_SELECTED_STRING);
			actionMenu.add(item);
			item.addActionListener(this);
			item = new JMenuItem(KEEP_ONLY_SELECTED_STRING);
			actionMenu.add(item);
			item.addActionListener(this);
			item = new JMenuItem(MOVE_SELECTED_STRING);
			actionMenu.add(item);
			item.addActionListener(this);

			selectMenu = new JMenu("Select");
			menuBar.add(selectMenu);
			item = new JMenuItem(SELECT_ALL_STRING);
			item.addActionListener(this);
			selectMenu.add(item);
			item = new JMenuItem(SELECT_NONE_STRING);
			item.addActionListener(this);
			selectMenu.add(item);
			item = new JMenuItem(SELECT_STUDENTS_STRING);
			item.addActionListener(this);
			selectMenu.add(item);

			// add main panel to frame, with ability to scroll
			panel = new JPanel();
			panel.setLayout(new GridLayout(1,1));
			mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			pane = new JScrollPane(mainPanel);
			panel.add(pane);
			this.add(panel);

			this.setSize(300, 300);

			// Fills the list at creation, so frames made before the list was first opened are
			// shown.
			fill();
		}

		/**
		 * Fill list with all the reports that have currently been generated.
		 */
		public void fill()
		{
			// Checkboxes are recreated on every fill, so any selection the user made is lost.
			mainPanel.removeAll();
			list.clear();

			// add all the visible ShowDataFrames to the list
			for(int i = 0; i < reportFrames.size(); i++)
			{
				list.add(
				new CheckBoxAndFrame(reportFrames.get(i).getTitle(), reportFrames.get(i)));
			}

			// Sorting uses CheckBoxAndFrame.compareTo, which is String.compareTo on titles and
			// therefore case-sensitive: "Zeta" sorts before "alpha" because upper-case letters
			// have lower code points.
			Collections.sort(list);
			for(int i = 0; i < list.size(); i++)
			{
				mainPanel.add(list.get(i));
			}

			this.invalidate();
			this.validate();
			mainPanel.repaint();
		}

		public void actionPerformed(ActionEvent event)
		{
			Object
				source;
			JMenuItem
				itemSource;
			String
				label;
			Rectangle
				bounds;
			int
				x, y;

			source = event.getSource();
			// Only menu items trigger actions; their text chooses the action.
			if(!(source instanceof JMenuItem)) return;

			itemSource = (JMenuItem)source;
			label = itemSource.getText();
			System.out.println("Got: " + label);

			if(label.equals(DELETE_SELECTED_STRING))
			{
				// The loop walks the separate list, so removing entries from reportFrames does not
				// disturb the iteration. fill() then drops the deleted rows.
				for(int i = 0; i < list.size(); i++)
				{
					if(list.get(i).isSelected())
					{
						reportFrames.remove(list.get(i).getFrame());
						list.get(i).getFrame().dispose();
					}
				}
				fill();
			}

			if(label.equals(KEEP_ONLY_SELECTED_STRING))
			{
				for(int i = 0; i < list.size(); i++)
				{
					if(!list.get(i).isSelected())
					{
						reportFrames.remove(list.get(i).getFrame());
						list.get(i).getFrame().dispose();
					}
				}
				fill();
			}

			if(label.equals(MOVE_SELECTED_STRING))
			{
				bounds = this.getBounds();
				// Every selected frame is moved to the same point, just right of this list frame,
				// so the frames stack on top of each other.
				x = bounds.x + bounds.width;
				y = bounds.y;
				for(int i = 0; i < list.size(); i++)
				{
					if(list.get(i).isSelected())
					{
						list.get(i).getFrame().setLocation(x, y);
						list.get(i).getFrame().setVisible(true);
					}
				}
			}

			if(label.equals(SELECT_ALL_STRING))
			{
				for(int i = 0; i < list.size(); i++) list.get(i).setSelected(true);
			}

			if(label.equals(SELECT_NONE_STRING))
			{
				for(int i = 0; i < list.size(); i++) list.get(i).setSelected(false);
			}

			if(label.equals(SELECT_STUDENTS_STRING))
			{
				// Adds student frames to the current selection; earlier selections are kept.
				for(int i = 0; i < list.size(); i++)
				{
					if(list.get(i).getFrame().isForStudent())
						list.get(i).setSelected(true);
				}
			}
		}
	}

	private class MyJLabel extends JLabel
	{
		public MyJLabel(String s) { super(s); }

		public JToolTip createToolTip()
		{
			return new JMultiLineToolTip();
		}
	}

	/**
	 * The master server's reply is only printed, one line per entry.
	 */
	public void handleMasterResult(ArrayList<String> contents)
	{
		System.out.println("Got master server result of size " + contents.size());
		for(int i = 0; i < contents.size(); i++)
		{
			System.out.println(contents.get(i));
		}
	}
}

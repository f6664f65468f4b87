/*
 * A Swing window that queries a master server for courses and saved class states, then either
 * resumes one state or, in report mode, gathers several states into a report. Menu buttons and row
 * buttons call sendMasterServerRequest, which starts a MasterServerRequest with the current
 * server, port and password; replies return through handleMasterResult, which strips the reply
 * keyword and dispatches to a handler that rebuilds resultPanel or shows a message.
 * masterServerReportFlag decides whether rows get Resume buttons or selectable ReportCheckBoxes.
 * In report mode, Get Logs fills requestReportList, each contents reply removes its entry and adds
 * a parsed log to requestedLogs, and a RequestReportFrame is built once the list empties.
 */
package edu.solrovex.cs.classque.masterserver;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.MyJButton;
import edu.solrovex.cs.classque.common.MyJMenuButton;
import edu.solrovex.cs.classque.common.MyJMenuButtonListener;
import edu.solrovex.cs.classque.common.MyMinimumHeightPanel;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.reports.ClassLog;
import edu.solrovex.cs.classque.reports.ClassLogStateParser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Acts as the MasterServerResultHandler for every request it sends, and as the listener for its
 * own menu buttons, Processed menu items and select checkboxes.
 */
public class ResumeFromServerFrame extends JFrame implements ClassqueValues, MyJMenuButtonListener, ActionListener, MasterServerResultHandler {
	
	private final static String SERVER_DEFAULT = "localhost";
	private final static String MOVE_TO_PROCESSED_STRING = "Move To Processed";
	private final static String MOVE_FROM_PROCESSED_STRING = "Move From Processed";
	/**
	 * Delay handed to the state-list request that follows a move command, so the refreshed list is
	 * asked for after the move.
	 */
	private final static long RESET_DELAY = 3000;
	
	private JTextField serverField;
	private JTextField portField;
	/**
	 * Holds a JPasswordField, read through the plain JTextField getText.
	 */
	private JTextField passwordField;
	
	private MyJMenuButton getCourseListMenu;
	private MyJMenuButton getFullListMenu;
	private MyJMenuButton getLogsMenu;
	private JMenu moveProcessedMenu;
	private MyJMenuButton resetMenu;
	private JPanel resultPanel;
	
	private String resumeName="";
	private String resumeFilename="";

	private JCheckBox selectAllCheckbox;
	private JCheckBox selectUnprocessedCheckbox;
	
	private String masterPassword;
	private int masterPort;
	private String masterServer;
	/**
	 * True switches the window into report mode: report title, checkboxes instead of Resume
	 * buttons, no Get Full List and no Resume Latest.
	 */
	private boolean masterServerReportFlag;
	
	/**
	 * One box per row built by makeListEntry, in display order; each box's which equals its index
	 * here, which the neighbour-based selection in selectAll and ReportCheckBox depends on.
	 */
	private ArrayList<ReportCheckBox> reportCheckboxList;
	
	/**
	 * Names of states whose contents are still awaited; when the caller passes a list, that same
	 * list is cleared and refilled by Get Logs.
	 */
	private ArrayList<String> requestReportList;
	private ArrayList<ClassLog> requestedLogs;
	private ReportMessages rMessages;
	
	/**
	 * When non-null, contents replies are handed over whole for resuming instead of being parsed
	 * into report logs.
	 */
	private MasterServerResumeHandler teacher;
	
	/**
	 * Last state-list query sent, resent after a move to refresh the list; it stays a bare newline
	 * until a list has been requested.
	 */
	private String lastStateRequest="\n";
		
	/**
	 * The fields must be set before setupLayout, which reads masterServer and masterPort to
	 * prefill the inputs; a null request list is replaced so Get Logs can clear and add to it.
	 */
	public ResumeFromServerFrame (MasterServerResumeHandler teacher, String password, String server, int port, boolean reportFlag, ArrayList<String> requestReportList, ReportMessages rMessages) {
		super("Resume from Server");
		this.teacher = teacher;
		this.requestReportList = requestReportList;
		if(requestReportList == null)
			this.requestReportList = new ArrayList<String>();
		masterPassword = password;
		masterServer = server;
		masterPort=port;
		masterServerReportFlag = reportFlag;
		this.rMessages = rMessages;
		reportCheckboxList = new ArrayList<ReportCheckBox>();
		requestedLogs = new ArrayList<ClassLog>();
		ClassqueSwingUtility.setStandardFrameIcon(this);
		setupLayout();
	}

	/**
	 * Every showing hides Get Logs and Processed until a full list arrives, and hides Get Full
	 * List in report mode.
	 */
	@Override
	public void setVisible(boolean state) {
		setCorrectTitle();
		getLogsMenu.setVisible(false);
		moveProcessedMenu.setVisible(false);
		getFullListMenu.setVisible(!masterServerReportFlag);
		super.setVisible(state);
	}

	private void setCorrectTitle() {
		if(masterServerReportFlag)
			setTitle("Report Generator version 1.00");
		else
			setTitle("Resume from Server");
	}
	
	/**
	 * A server equal to the default leaves the field empty, so JTextFieldDefault paints the
	 * default as a red hint instead.
	 */
	private void setupLayout() {

		JPanel primary = new JPanel();
		primary.setLayout(new BoxLayout(primary, BoxLayout.Y_AXIS));
		getContentPane().add(primary);

		JPanel serverPortPanel = new MyMinimumHeightPanel();
		serverPortPanel.setLayout(new BoxLayout(serverPortPanel, BoxLayout.X_AXIS));
		primary.add(serverPortPanel);

		serverPortPanel.add(new JLabel(" server: "));
		serverField = new JTextFieldDefault(30,SERVER_DEFAULT);
		if(!masterServer.equals(SERVER_DEFAULT))
			serverField.setText(masterServer);
		serverPortPanel.add(serverField);
		serverPortPanel.add(Box.createHorizontalStrut(50));
		serverPortPanel.add(Box.createHorizontalGlue());
		// Port input limited to five digits by SimpleIntegerField.
		portField = new SimpleIntegerField(10,5);
		portField.setText(""+masterPort);
		serverPortPanel.add(new JLabel("port: "));
		serverPortPanel.add(portField);

		JPanel passwordPanel = new MyMinimumHeightPanel();
		passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.X_AXIS));
		passwordField = new JPasswordField(20);
		passwordField.setText(masterPassword);
		passwordPanel.add(new JLabel(" password: "));
		passwordPanel.add(passwordField);
		passwordPanel.add(Box.createHorizontalGlue());

		primary.add(passwordPanel);
		
		resultPanel = new JPanel();
		JScrollPane resultPane = new JScrollPane(resultPanel);		
		resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
		primary.add(resultPane);
		
		primary.add(Box.createVerticalGlue());
		setupMenuBar();
		setSize(400,500);
		validate();
	}
		
    public String getResumeName() { return(resumeName); }
    public String getResumeFilename() { return(resumeFilename); }

    public void setResumeName(String name) { this.resumeName = name; }
    public void setResumeFilename(String filename) { this.resumeFilename = filename; }

    /**
     * Rebuilds the panel with one row per course; the state-list menus are hidden because no
     * checkboxes are on screen.
     */
    public void fillCourseList(ArrayList<String> courses) {
    	getLogsMenu.setVisible(false);
    	moveProcessedMenu.setVisible(false);
    	resultPanel.removeAll();
    	for(int i=0; i < courses.size(); i++) {
    		resultPanel.add(makeCourseEntry(courses.get(i)));
    	}

    	resultPanel.add(Box.createVerticalGlue());
    	resetResult();
    }
    
    private String getReportOrResume(boolean report) {
    	if(report) return("Report");
    	
    	return("Resume");
    }
    
    /**
     * In report mode two selection checkboxes head the list and Get Logs and Processed are visible
     * but disabled until a row is chosen; clearing reportCheckboxList restarts indices at zero so
     * they match each new box's which.
     */
    public void fillFullList(ArrayList<String> list) {
    	getLogsMenu.setVisible(masterServerReportFlag);
    	moveProcessedMenu.setVisible(masterServerReportFlag);
    	getLogsMenu.setEnabled(false);
    	moveProcessedMenu.setEnabled(false);
    	reportCheckboxList.clear();
    	resultPanel.removeAll();
    	
    	if(masterServerReportFlag) {
    		JPanel panel = new MyMinimumHeightPanel();
    		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
    		selectAllCheckbox = new JCheckBox("Select All");
    		selectAllCheckbox.addActionListener(this);
    		panel.add(selectAllCheckbox);
    		panel.add(Box.createHorizontalGlue());
    		resultPanel.add(panel);

    		panel = new MyMinimumHeightPanel();
    		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
    		selectUnprocessedCheckbox = new JCheckBox("Select Unprocessed");
    		selectUnprocessedCheckbox.addActionListener(this);
    		panel.add(selectUnprocessedCheckbox);
    		panel.add(Box.createHorizontalGlue());
    		resultPanel.add(panel);
    	}
    	for(int i=0; i < list.size(); i++) {
    		resultPanel.add(makeListEntry(list.get(i)));
    	}

    	resultPanel.add(Box.createVerticalGlue());
    	resetResult();
    }
    
    public void clearAll() {
    	resultPanel.removeAll();
    	resetResult();
    }
    
    /**
     * Revalidates both the panel and the frame after children change, so the scroll pane takes the
     * new content size.
     */
    private void resetResult() {
    	resultPanel.invalidate();
    	resultPanel.validate();
    	resultPanel.repaint();
    	invalidate();
    	validate();
    	repaint();
    }
    
    
    /**
     * An entry's first character is the processed flag ('1' means processed) and the rest is a
     * backquote-separated path; the full entry, flag included, is kept as the name sent in
     * contents requests.
     */
    private JPanel makeListEntry(String entry) {
    	boolean processed = entry.startsWith("1");
    	String pad = "     ";
    	String name = entry;
    	String label = entry.substring(1);
    	JPanel panel = new MyMinimumHeightPanel();
    	panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));

    	JButton but = new MyJButton(getReportOrResume(masterServerReportFlag));
    	int ind = label.indexOf('`');
    	but.addActionListener(new ResumeListener(name));
    	if(ind >= 0) {
    		// indent the label by one pad per nesting level, keeping only the last part
    		StringTokenizer stk = new StringTokenizer(label,"`");
    		// Example: "0math`a" gives label "math`a", two tokens, count 1, so the label becomes
    		// two pads plus "a" (ten spaces); labels without a backquote stay unindented, and that
    		// leading space is how group members are recognised elsewhere.
    		int count = stk.countTokens()-1;
    		label = pad;
    		for(int i=0; i < count; i++) {
    			stk.nextToken();
    			label = label+pad;
    		}
    		label = label + stk.nextToken();
    	}
    	ReportCheckBox check;
    	// The box's index is the list size before adding it, so which matches its position in
    	// reportCheckboxList.
    	check = new ReportCheckBox(label,name,reportCheckboxList.size(),processed);
    	reportCheckboxList.add(check);
    	
    	// A box is made and listed in both modes but only shown in report mode; otherwise the row
    	// is a Resume button and a label coloured red when unprocessed.
    	if(masterServerReportFlag)
        	panel.add(check);
    	else {
    		panel.add(but);
    		panel.add(Box.createHorizontalStrut(10));
    		JLabel lab = new JLabel(label);
    		if(!processed) lab.setForeground(Color.red);
    		panel.add(lab);
    	}
    	panel.add(Box.createHorizontalGlue());

    	return(panel);
    }
    
    /**
     * Get List sends a per-course state-list request; Resume Latest is offered only outside report
     * mode.
     */
    private JPanel makeCourseEntry(String course) {
    	JPanel panel = new MyMinimumHeightPanel();
    	panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
    	JButton button = new MyJButton("Get List");
    	button.addActionListener(new GetCourseListListener(course));
    	panel.add(button);
		panel.add(Box.createHorizontalStrut(10));
		if(!masterServerReportFlag) {
			button = new MyJButton("Resume Latest");
			button.addActionListener(new GetLatestListener(course));
			panel.add(button);
			panel.add(Box.createHorizontalStrut(10));
		}
		panel.add(new JLabel(course));
    	panel.add(Box.createHorizontalGlue());

    	return(panel);
    }
    
    /**
     * MyJMenuButtons route clicks to jMenuButtonAction, while Processed items route to
     * actionPerformed through addSubmenu; the glue pushes Reset Server to the right edge.
     */
    private void setupMenuBar() {
    	JMenuBar menuBar = new JMenuBar();
    	
    	getCourseListMenu = new MyJMenuButton("Get Course List",this,menuBar);
    	menuBar.add(getCourseListMenu);
    	getFullListMenu = new MyJMenuButton("Get Full List",this,menuBar);
    	menuBar.add(getFullListMenu);
    	getLogsMenu = new MyJMenuButton("Get Logs",this,menuBar);
    	menuBar.add(getLogsMenu);
    	getLogsMenu.setVisible(false);

    	moveProcessedMenu = new JMenu("Processed");
    	menuBar.add(moveProcessedMenu);
    	moveProcessedMenu.setVisible(false);
    	addSubmenu(moveProcessedMenu,MOVE_TO_PROCESSED_STRING);
    	addSubmenu(moveProcessedMenu,MOVE_FROM_PROCESSED_STRING);
    	
    	menuBar.add(Box.createHorizontalGlue());
    	resetMenu = new MyJMenuButton("Reset Server",this,menuBar);
    	menuBar.add(resetMenu);
    	
    	setJMenuBar(menuBar);
    }    
    
    private void addSubmenu(JMenu menu, String label) {
    	JMenuItem item = new JMenuItem(label);
    	menu.add(item);
    	item.addActionListener(this);
    }
    
    /**
     * A blank port field refills server, port and password with built-in defaults; an empty server
     * falls back to the default, and an unparsable port keeps the previous masterPort.
     */
    private void setFromFields() {
    	if(portField.getText().trim().length()==0) {
    		serverField.setText(SERVER_DEFAULT);
    		portField.setText("12947");
    		passwordField.setText("pw12947");
    	}
    	masterServer = serverField.getText();
    	if(masterServer.length()==0)
    		masterServer=SERVER_DEFAULT;
    	try {
    		masterPort = Integer.parseInt(portField.getText());
    	} catch(NumberFormatException nfe) {}
    	masterPassword = passwordField.getText();
    }
    
    /**
     * The two select checkboxes are mutually exclusive, and unchecking either clears every row;
     * row boxes listen to themselves, so their clicks never arrive here.
     */
    public void actionPerformed(ActionEvent e) {
    	if (e.getSource() instanceof JMenuItem) {
    		JMenuItem item = (JMenuItem)e.getSource();
    		String text = item.getText();
    		if (text.equals(MOVE_TO_PROCESSED_STRING)) {
    			moveToProcessed();    			
    		}
    		else if(text.equals(MOVE_FROM_PROCESSED_STRING)) {
    			moveFromProcessed();    			
    		}
    	}
    	if(e.getSource() instanceof JCheckBox) {
    		JCheckBox check = (JCheckBox)e.getSource();
    		if(check == selectAllCheckbox) {
    			if(check.isSelected()) {
    				selectUnprocessedCheckbox.setSelected(false);
    				selectAll();
    			}
    			else
    				selectNone();
    		}
    		if(check == selectUnprocessedCheckbox) {
    			if(check.isSelected()) {
    				selectAllCheckbox.setSelected(false);
    				selectUnprocessed();
    			}
    			else
    				selectNone();
    		}
    	}
    }
    
    /**
     * Collects base names of selected unprocessed rows, each followed by a backquote; e.g.
     * selecting "0math`a" sends "MASTERREQUESTMOVEPROCESSED `0math`" plus newline, then the last
     * state-list request is resent after RESET_DELAY to refresh.
     */
    private void moveToProcessed() {
    	System.out.println("Must implement moveToProcessed");
    	StringBuilder sb = new StringBuilder();
    	for(int i=0; i < reportCheckboxList.size(); i++) {
    		if(reportCheckboxList.get(i).isSelected() && !reportCheckboxList.get(i).processed) {
    			sb.append(reportCheckboxList.get(i).getBaseName()+'`');
    		}
    	}
    	String s = sb.toString();
    	// With no qualifying row, nothing is sent and no refresh happens.
    	if(s.length()==0) {
    		showMessage("Nothing to move");
    		return;
    	}
    	s = "MASTERREQUESTMOVEPROCESSED `" + s + "\n";
    	System.out.println("Command is "+s);
    	sendMasterServerRequest(s,0);
    	sendMasterServerRequest(lastStateRequest,RESET_DELAY);
   }
    
    /**
     * Mirror of moveToProcessed for selected processed rows, sending the unprocessed move command
     * and the delayed refresh.
     */
    private void moveFromProcessed() {
    	System.out.println("Must implement moveFromProcessed");
    	StringBuilder sb = new StringBuilder();
    	for(int i=0; i < reportCheckboxList.size(); i++) {
    		if(reportCheckboxList.get(i).isSelected() && reportCheckboxList.get(i).processed) {
    			sb.append(reportCheckboxList.get(i).getBaseName()+'`');
    		}
    	}
    	String s = sb.toString();
    	if(s.length()==0) {
    		showMessage("Nothing to move");
    		return;
    	}
    	s = "MASTERREQUESTMOVEUNPROCESSED `" + s + "\n";
    	System.out.println("Command is "+s);
    	sendMasterServerRequest(s,0);
    	sendMasterServerRequest(lastStateRequest,RESET_DELAY);
    }
    
    /**
     * Selects only the last row of each group: a row is checked when the next row is not indented
     * or it is the final row. Rows "math", "     a", "     b", "phys" end with b and phys
     * selected.
     */
    private void selectAll() {
    	if(reportCheckboxList.size() == 0) return;
    	for(int i=0; i < reportCheckboxList.size(); i++) {
    		if(i == reportCheckboxList.size()-1)
        		reportCheckboxList.get(i).setSelected(true);
    		else 
    			reportCheckboxList.get(i).setSelected(!reportCheckboxList.get(i+1).getText().startsWith(" "));
    	}
		getLogsMenu.setVisible(true);
		getLogsMenu.setEnabled(true);
		moveProcessedMenu.setVisible(true);
		moveProcessedMenu.setEnabled(true);
    }
    
    /**
     * Same last-of-group rule with processed rows always cleared; the rule still looks at the next
     * row's indent, so a group whose last row is processed gets no selection.
     */
    private void selectUnprocessed() {
    	for(int i=0; i < reportCheckboxList.size(); i++) {
    		if(reportCheckboxList.get(i).processed) {
    			reportCheckboxList.get(i).setSelected(false);
    			continue;
    		}
    		if(i == reportCheckboxList.size()-1)
        		reportCheckboxList.get(i).setSelected(true);
    		else 
    			reportCheckboxList.get(i).setSelected(!reportCheckboxList.get(i+1).getText().startsWith(" "));
    	}
    	fixGetLogs();
    }
    
    /**
     * Both menus are enabled exactly when at least one row is checked.
     */
    private void fixGetLogs() {
    	int count=0;
    	for(int i=0; i < reportCheckboxList.size(); i++)
    		if(reportCheckboxList.get(i).isSelected()) count++;
    	getLogsMenu.setEnabled(count > 0);
    	moveProcessedMenu.setEnabled(count > 0);
    }
    private void selectNone() {
    	for(int i=0; i < reportCheckboxList.size(); i++)
    		reportCheckboxList.get(i).setSelected(false);
    	getLogsMenu.setEnabled(false);
    	moveProcessedMenu.setEnabled(false);
    }
    
    /**
     * Fields are read first so each request uses what the window currently shows.
     */
    public void jMenuButtonAction(String text, Object source) {
    	setFromFields();
    	if(source==getCourseListMenu) { // course list
    		sendMasterServerRequest("MASTERREQUESTCOURSELIST \n",0);
    	}
    	if(source==getFullListMenu) {
    		// Stored so later move commands can refresh this same list.
    		lastStateRequest="MASTERREQUESTSTATELIST \n";
    		sendMasterServerRequest(lastStateRequest,0);
    	}
    	if(source==resetMenu) {
    		sendMasterServerRequest("MASTERREQUESTRESET \n",0);
    	}
    	if(source==getLogsMenu) {
    		// Each selected name is added before its request is sent, so its reply can be matched
    		// in handleMasterReplyContents whenever it arrives.
    		requestReportList.clear();
    		requestedLogs.clear();
    		rMessages.clear();
    		for(int i=0; i < reportCheckboxList.size(); i++) {
    			if(reportCheckboxList.get(i).isSelected()) {
    				String name = reportCheckboxList.get(i).getName();
    				requestReportList.add(name);
    				sendMasterServerRequest("MASTERREQUESTCONTENTS "+name+"\n",0);
    			}
    		}
    		return;
    	}
    }
    
    public void showMessage(String message) {
    	ClassqueUtility.showMessage(message,this);
    }
    
    /**
     * Each call creates a new MasterServerRequest with this window as the result handler and the
     * given delay.
     */
    private void sendMasterServerRequest(String request, long delay) {
	    new MasterServerRequest(this,request,masterPassword,masterServer,masterPort,delay);
    }

	@Override
	// this function is the initial parsing segmentor. It takes the keyword and cuts it off, passing the rest
	// onto the appropriate request function
	public void handleMasterResult(ArrayList<String> results) {
		// The first element is removed from the caller's list, so handlers receive only the
		// payload lines; null or empty results are ignored silently.
		if (results == null) 
			return;
		if (results.size() == 0)    // empty result
			return;
		String token = results.get(0);
		results.remove(0);
        if (token.equals("MASTERREPLYERROR ")) {
            handleMasterReplyError(results);
        }
        else if (token.equals("MASTERREPLYINFO ")) {
            handleMasterReplyInfo(results);
        }
        else if (token.equals("MASTERREPLYCOURSELIST ")) {
        	handleMasterReplyCourseList(results);
        }
        else if (token.equals("MASTERREPLYSTATELIST ")) {
        	handleMasterReplyStateList(results);
        }
        else if (token.equals("MASTERREPLYCONTENTS ")) {
        	handleMasterReplyContents(results);
        }
        else if (token.equals("MASTERREPLYUNKNOWN ")) {
            handleMasterReplyUnknown(results);
        }
        else
            ClassqueUtility.showMessage("Got invalid reply from master server:\n"+token, this);
	}
	
	/**
	 * Shows only the first payload line.
	 */
	private void handleMasterReplyError(ArrayList<String> results) {
        ClassqueUtility.showMessage("Master reply error:\n"+results.get(0),this);
	}

    private void handleMasterReplyUnknown(ArrayList<String> results) {
        StringBuilder sb = new StringBuilder();
        sb.append("Server received invalid request\n");
        for(int i=0; i < results.size(); i++) 
        	sb.append(results.get(i)+"\n");
        ClassqueUtility.showMessage(sb.toString(),this);
    }

    private void handleMasterReplyInfo(ArrayList<String> results) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < results.size(); i++) 
        	sb.append(results.get(i)+"\n");
        ClassqueUtility.showMessage(sb.toString(),this);
    }
    
    /**
     * The panel is rebuilt even for an empty list, before the notice appears.
     */
    private void handleMasterReplyCourseList(ArrayList<String> courses) {
        fillCourseList(courses);
        if(courses.size()==0)
        	showMessage("You do not have access to any courses");
    }

    /**
     * Each string is a flag-prefixed state entry in the form makeListEntry parses.
     */
    private void handleMasterReplyStateList(ArrayList<String> states) {
        String message = "Number of states found: "+states.size()+"\n";
        for(int i=0; i < states.size(); i++) 
        	message = message + states.get(i)+"\n";
        fillFullList(states);
        if(states.size()==0)
        	showMessage("You do not have access to any states");
    }
    
    /**
     * The first payload line names the state and must equal a requested name exactly; with a
     * teacher set, the whole payload goes there instead, which is the path taken by Resume and
     * Resume Latest.
     */
    private void handleMasterReplyContents(ArrayList<String> contents) {
    	String lastCourseName="";
    	
    	if(contents.size()==0) return;
    	
    	if(teacher != null) {
    		teacher.handleMasterReplyContentsResume(contents);
    		return;
    	}
    	
    	String thisList = contents.get(0);
    	int initialRequestListSize = requestReportList.size();
    	for(int i=0; i < requestReportList.size(); i++)
    		if(requestReportList.get(i).equals(thisList)) {
    			lastCourseName = requestReportList.remove(i).trim();
    			int ind = lastCourseName.indexOf(" ");
    			if(ind != -1) lastCourseName = lastCourseName.substring(0,ind);
    			break;
    		}
    	
    	// An unchanged list size means no requested name matched, so the reply is dropped.
    	if(initialRequestListSize == requestReportList.size()) {
    		System.out.println("Could not find in requested list: "+thisList);
    		return;
    	}

    	// Backquotes in the state name become a newline plus "resumed at", e.g. "0math`a" gives
    	// "0math", newline, indent, "resumed at a", used as the log's label.
    	String s = contents.get(0).replace("`", "\n             resumed at ");
    	ClassLogStateParser parser = new ClassLogStateParser(rMessages);
    	ClassLog log = parser.getClassLog(contents, s);
    	if(log == null) {
    		System.out.println("Error creating log from "+thisList);
    	}
    	else
    		requestedLogs.add(log);

    	// The report window is built once every request has been answered; replies that failed to
    	// parse are not counted in its log total.
    	if(requestReportList.size() == 0) {
    		RequestReportFrame rf = new RequestReportFrame("Number of logs: "+requestedLogs.size(), requestedLogs,rMessages);
    		rf.setMasterServerInfo(masterPassword, masterServer, masterPort);
    		String shs = findStartHour(requestedLogs);
    		rf.setStartHour(shs);
    		String cName = findCourseName(requestedLogs);
    		rf.setCourseTitle(cName);
    	}
    }
    
    /**
     * Takes the hour from the first log whose class hour is not -1.0; empty string when none has
     * one.
     */
    private String findStartHour(ArrayList<ClassLog> logs) {
    	if(logs == null) return("");
    	for(int i=0; i < logs.size(); i++) 
    		if(logs.get(i).getClassHour() != -1.0)
    			return(getClassHourString(logs.get(i).getClassHour()));
    	return("");
    }

    /**
     * Minutes are rounded to the nearest whole and zero-padded: 9.75 gives 45.0 + 0.5, truncated
     * to 45, so "9:45"; 9.05 gives 3.5, truncated to 3, so "9:03".
     */
    private static String getClassHourString (double hours) {
        int h = (int) hours;
        int m = (int) (((hours-h) * 60) + .5);
        String s = m+"";
        if(s.length() < 2)
        	s = "0"+s;
        return (h + ":" + s);
    }
    
    /**
     * Course title comes from the first log with a non-null course name, or empty when none.
     */
    private static String findCourseName(ArrayList<ClassLog> logs) {
    	if(logs == null) return("");
    	for(int i=0; i < logs.size(); i++) 
    		if(logs.get(i).getCourseName() != null) 
    			return(logs.get(i).getCourseName());
    	return("");
    }
    
    
    /**
     * Sends a contents request for the full entry name; the reply goes to the teacher or into the
     * report log collection.
     */
    private class ResumeListener implements ActionListener {
    	private String name;
    	public ResumeListener(String name) {
    		this.name = name;
    	}
    	public void actionPerformed(ActionEvent e) {
    		sendMasterServerRequest("MASTERREQUESTCONTENTS "+name+"\n",0);
    	}
    }

    /**
     * Remembers this course's state-list request so move commands refresh the same course view.
     */
    private class GetCourseListListener implements ActionListener {
    	private String name;
    	public GetCourseListListener(String name) {
    		this.name = name;
    	}
    	public void actionPerformed(ActionEvent e) {
    		lastStateRequest = "MASTERREQUESTSTATECOURSELIST "+name+"\n";
    		sendMasterServerRequest(lastStateRequest,0);
    	}
    }

    /**
     * Asks the server for the latest contents of the named course.
     */
    private class GetLatestListener implements ActionListener {
    	private String name;
    	public GetLatestListener(String name) {
    		this.name = name;
    	}
    	public void actionPerformed(ActionEvent e) {
    		sendMasterServerRequest("MASTERREQUESTLATESTCONENTS "+name+"\n",0);
    	}
    }
    /**
     * Empty text is painted over in red with the default, near the bottom-left of the field; the
     * hint is never part of getText, so setFromFields supplies the default itself.
     */
    private class JTextFieldDefault extends JTextField {
    	
    	private String defaultText;
    	
    	public JTextFieldDefault(int columns, String text) {
    		super(columns);
    		defaultText = text;
    	}
    	@Override
    	public void paint(Graphics g) {
    		super.paint(g);
    		if(getText().length()==0) {
    			Rectangle bounds = getBounds();
    			g.setColor(Color.red);
    			g.drawString(defaultText, 5, bounds.height-5);
    		}
    	}
    	
    }    
    
    /**
     * A row checkbox remembering its full entry name, its index in reportCheckboxList and whether
     * it is processed, which sets its colour and the move command it qualifies for.
     */
    private class ReportCheckBox extends JCheckBox implements ActionListener {
    	private String name;
    	private int which;
    	private boolean processed=false;
    	
    	public ReportCheckBox(String label, String name, int which, boolean processed) {
    		super(label);
    		this.processed = processed;
    		this.name = name;
    		this.which = which;
    		if(!this.processed)
    				setForeground(Color.red);
    		addActionListener(this);
    	}
       	@Override
       	public String getName() { return(name); }
       	/**
       	 * Returns the part before the first backquote, e.g. "0math`a" gives "0math"; a name
       	 * without a backquote is returned whole.
       	 */
       	public String getBaseName() {
       		int ind = name.indexOf('`');
       		if(ind == -1) return(name);
       		return(name.substring(0,ind));
       	}
    	public void actionPerformed(ActionEvent e) {
    		if(isSelected()) {
    			// only one entry of a group (parent and its indented children) may be selected
    			int parent = which;
    			while(parent >= 0 && reportCheckboxList.get(parent).getText().startsWith(" ")) parent--;
    			// Clears every other box from the head through the indented rows after it; with
    			// rows 0 "math", 1 and 2 indented, 3 "phys", checking row 2 clears rows 0 and 1
    			// and stops at row 3.
    			for(int i=parent; i < reportCheckboxList.size() && (i <= parent || reportCheckboxList.get(i).getText().startsWith(" ")); i++) {
    				if(i!=which)
    					reportCheckboxList.get(i).setSelected(false);
    			}
    		}
    		// Runs on both checking and unchecking so the menus follow the current selection.
    		fixGetLogs();
    	}
    }
    
    /**
     * Once the field holds maxLength characters every key except backspace and delete is consumed,
     * arrows included; below that, characters that are not digits and tab are consumed, while keys
     * with no character (KeyEvent.CHAR_UNDEFINED, -1 as a short) get through.
     */
    private class SimpleIntegerField extends JTextField {
    	private int maxLength;
    	public SimpleIntegerField(int columns, int length) {
    		super(columns);
    		maxLength = length;
    	}
    	@Override
    	protected void processComponentKeyEvent(KeyEvent e) {
    		char keyChar = e.getKeyChar();
    		if(keyChar == '\b' || keyChar==127)
    			super.processComponentKeyEvent(e);
    		else {
    			if(this.getText().length() >= maxLength) {
    				e.consume();
    				return;
    			}
    			if((short)keyChar != -1 && !Character.isDigit(keyChar)) {
    				e.consume();
    				return;
    			}
    			if(e.getKeyCode() == KeyEvent.VK_TAB) {
    				e.consume();
    				return;
    			}
    			super.processComponentKeyEvent(e);
    		}
    	}
    }


}

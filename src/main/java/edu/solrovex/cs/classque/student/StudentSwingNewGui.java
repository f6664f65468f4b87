/*
 * Builds and runs the Swing window a student uses in the class question client: a main panel
 * around the query display widget, with connect, size, help and survey controls, a message area,
 * and optional Reviews and Shares tabs. A StudentClient, handed in by setupFrame, supplies the
 * permissions and the list of share frames, and it receives every outgoing protocol line through
 * writeLine. The methods ending in Later queue their work with EventQueue.invokeLater, so other
 * threads can have the GUI updated on the Swing event thread. The content pane switches between
 * the bare primary panel and a JTabbedPane as reviewsFlag and sharesTabActive change; Questions
 * stays at index 0, Reviews sits at index 1 when present, and Shares comes last. setupFrame must
 * run before most other instance methods, because they use the frame and widgets it creates.
 */
package edu.solrovex.cs.classque.student;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.ConnectionError;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.MyArrowButton;
import edu.solrovex.cs.classque.common.MyFixedSizePanel;
import edu.solrovex.cs.classque.common.MyFixedWidthPanel;
import edu.solrovex.cs.classque.common.MyIntegerTextField;
import edu.solrovex.cs.classque.common.MyJButton;
import edu.solrovex.cs.classque.common.MyJTextArea;
import edu.solrovex.cs.classque.common.MyMinimumHeightPanel;
import edu.solrovex.cs.classque.common.MyMinimumSizePanel;
import edu.solrovex.cs.classque.common.PegWindowManager;
import edu.solrovex.cs.classque.common.QueryDisplayWidgetGui;
import edu.solrovex.cs.classque.common.ShareFrame;
import edu.solrovex.cs.classque.common.StandardEditorPane;
import edu.solrovex.cs.classque.common.TraceFrame;
import edu.solrovex.cs.classque.common.TransmissionInfo;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Acts as the ActionListener for every button it creates in the main, review and shares panels,
 * and actionPerformed tells them apart by event source. As a DockListener it takes the callbacks
 * from the docking buttons in the shares list.
 */
@SuppressWarnings("serial")
public class StudentSwingNewGui implements StudentGui, ClassqueValues, ClassqueSwingValues, ActionListener, DockListener
{

    /**
     * Screen position for the next main frame. The value -1 means none was set, and setupFrame
     * then leaves placement to Swing. The field is static, so several clients in one JVM share it
     * and advance it.
     */
    private static      int                 testPositionX           = -1;           // test position
    private static      int                 testPositionY           = -1;
    
    /**
     * Size given to the frame before the first layout pass. setupFrame then copies the resulting
     * bounds into the minimum size.
     */
    private static      int                 initialFrameWidth       = 420;
    private static      int                 initialFrameHeight      = 400;
    
    /**
     * Tab titles. undockTab compares the name passed by a tab button against these strings to
     * decide what to move.
     */
    private static      final   String      reviewsTabName          = "Reviews";
    private static      final   String      sharesTabName           = "Shares";
    
    /**
     * Minimum size that setMinimumFrameSize restores. setupFrame uses only the width at first.
     */
    private             int                 frameMinimumWidth       = 300;
    private             int                 frameMinimumHeight      = 100;
    
    private JFrame                          frame                   = null;
    private JFrame                          reviewFrame             = null;
    private JFrame                          seeReviewFrame          = null;
    private TraceFrame                      traceFrame              = null;
    private StudentClient                   studentClient;
    
    private JLabel                          statusLabel;
    private JButton                         connectButton;
    private JButton                         seeReviewButton;
    private JCheckBox                       helpCheckbox;
    
    private JButton                         sizeUpButton;
    private JButton                         sizeDownButton;
    
    private JButton                         nextSurveyQuestionButton;
    private JButton                         previousSurveyQuestionButton;
    
    private JLabel                          surveyNameLabel;
    private JLabel                          connectionInfoLabel;
    
    private JPanel                          messagePanel;
    private JTextArea                       messageLabel;
    private JButton                         messageAckButton;
    private JPanel                          messageResponsePanel;
    private JTextArea                       messageResponseArea;
    
    /**
     * The query area. Filling, font sizing and restoring responses are all forwarded to it.
     */
    private QueryDisplayWidgetGui           displayWidgetGui;               // handle queries
    
    private JLabel                          reviewsSentLabel;
    private JPanel                          reviewAnswerPanel;
    private JEditorPane                     reviewPromptPane;
    private Component                       reviewAnswerPanelStrut;
    private JPanel                          reviewCommentPanel;
    private JPanel                          reviewButtonPanel;
    private JButton                         reviewSendButton;
    private JButton                         reviewDiscardButton;
    private TitledBorder                    reviewCommentTitleBorder;
    private MyJTextArea                     reviewCommentArea;
    private JScrollPane                     reviewScrollPane;
    private JButton                         reviewRequestButton;
    private JPanel                          reviewGradePanel;
    private JLabel                          reviewGradeLabel;
    private MyIntegerTextField              reviewGradeField;
    private Component                       reviewRequestButtonStrut;
    /**
     * Count shown in reviewsSentLabel. Each sent review adds one, and resetReviewsSentAndReceived
     * sets it back to zero.
     */
    private int                             reviewsSent             = 0;
    
    private JEditorPane                     seeReviewPane;
    private JButton                         seeReviewsRefreshButton;
    private JButton                         seeReviewAutoUpdateButton;
    
    /**
     * Number of share frames opened since the last clearShareFramesCreated. Each new share frame
     * is offset by 10 pixels times this count, so the frames cascade instead of covering one
     * another exactly.
     */
    private int                             shareFramesCreated      = 0;
    
    /**
     * Echoed as the first field of the review send lines. It is set only when fillReviewPanel
     * receives a nonzero id.
     */
    private int                             reviewId;                       // id passed when review request made
    
    private int                             defaultResponseFontSize = 12;             // default canonical font size
    /**
     * Kept as a double so repeated size steps do not pile up rounding. One step up and one step
     * down gives 12 * 1.2 / 1.2 = 12 again. The value is rounded to an int only when it is handed
     * to the widget.
     */
    private double                          responseFontSize        = (double) defaultResponseFontSize;
    
    /**
     * Button whose centre the pointer returns to on the next packFrame. packFrame clears it, so
     * only the resize that this button caused moves the pointer.
     */
    private Component                       moveComponent           = null;
    
    /**
     * Compared in clearReviewPanelIfDifferent, and -1 until fillReviewPanel records a serial
     * number.
     */
    private int                             reviewSn                = -1;           // serial number of expected answer to review
    
    private boolean                         visibility              = true;         // false => GUI is not visible
    
    /**
     * Ceiling for a typed grade in handleReviewSend, refreshed by every fillReviewPanel call.
     */
    private int                             maxGrade                = 0;
    
    private JTabbedPane                     tabs;
    /**
     * True while the Reviews tab is in tabs at index 1. Only setReviewsFlag changes it.
     */
    private boolean                         reviewsFlag             = false;
    
    private JPanel                          primary;
    private JSplitPane                      splitPane;
    private JPanel                          createReviewPanel;
    private JPanel                          tabReviewPanel;
    /**
     * True while createReviewPanel lives inside tabReviewPanel, and false while it has been moved
     * into reviewFrame.
     */
    private boolean                         reviewsDocked           = true;
    private PegWindowManager                windowManager;                          // keeps track of pegged windows
    private boolean                         useWindowManager        = true;
    private ButtonTabComponent              reviewTabComponent;
    private String                          currentPrompt;
    /**
     * True while no review is being written. While it is true, fillPanelFromCommands may replace
     * the question shown in the review panel with the newest prompt; a review in progress keeps
     * its own prompt.
     */
    private boolean                         reviewPanelFree         = true;
    
    private JPanel                          reviewFramePanel;
    
    private JPanel                          sharesPanel;
    private JPanel                          sharesListPanel;
    private JButton                         createNewShareButton;
    private JButton                         joinNewShareButton;
    private JPanel                          sharesPanelMain;
    private String                          currentShareName;
    /**
     * Index of the first share button shown when the share list is too wide and is paged with the
     * arrow buttons. updateSharesListLong clamps it.
     */
    private int                             shareListStart          = 0;
    private JButton                         shareListNextButton;
    private JButton                         shareListPreviousButton;
    /**
     * True while the Shares tab is present. resetSharesTab keeps it in step with the client's
     * create and join permissions and its share count.
     */
    private boolean                         sharesTabActive         = false;
    
    /**
     * Set by setReviewPanelNotReviewable. While it is true, the request button stays disabled and
     * the comment area keeps the not-reviewable notice.
     */
    private boolean                         inhibitStudentReview    = false;
    
    // ********************************************************************* constructor *********************************************************************

    public StudentSwingNewGui(final String username)
    {
        // The username argument is not stored. The window manager is fetched here so
        // setupReviewFrame and pegShareFrame can register frames pegged to the main frame.
        windowManager = PegWindowManager.getUniqueInstance();
    }

    /**
     * Sets the static position that the next setupFrame call will use.
     */
    public static void setFramePosition(int x, int y)
    {
        testPositionX = x;
        testPositionY = y;
    }

    public static void adjustFramePosition(int x, int y)
    {
        testPositionX += x;
        testPositionY += y;
    }

    /**
     * Steps the test position right by x, and wraps to a new row when the result would come within
     * 100 pixels of the screen's right edge. Example: on a 1280-pixel-wide screen with
     * testPositionX 1100 and x 100, the sum 1200 is not below 1180, so x becomes 10 and y moves
     * 100 pixels down.
     */
    public static void addToFramePositionX(int x)
    {
        Toolkit         tk      = Toolkit.getDefaultToolkit();

        int             w       = tk.getScreenSize().width;

        if (testPositionX + x < w - 100)
        {
            testPositionX += x;
        }
        else
        {
            testPositionX = 10;
            testPositionY += 100;
        }
    }

    @Override
    public void dock(String shareName)
    {
        ArrayList<ShareFrame>   list    = studentClient.getShareFrames();
        
        for (int i=0;i<list.size();i++)
        {
            if (list.get(i).getShareName().equals(shareName))
            {
                setShareFromFrame(list.get(i));
                return;
            }
        }
        System.out.println("Could not dock "+shareName);
    }

    @Override
    public void undock(String shareName)
    {
        ArrayList<ShareFrame>   list    = studentClient.getShareFrames();
        
        for (int i=0;i<list.size();i++)
        {
            if (list.get(i).getShareName().equals(shareName))
            {
                if (list.get(i).isVisible())
                {
                    System.out.println(shareName + " was not docked");
                    return;
                }
                pegShareFrame(list.get(i));
                list.get(i).dockFrame();
                setShareFromFrame(getFirstDockedFrame(list));
                return;
            }
        }
        System.out.println("Could not dock "+shareName);
    }
    
    private void pegShareFrame(ShareFrame thisFrame)
    {
        // Puts the share frame flush against the main frame's right edge with the top edges
        // aligned, before registering it with the window manager.
        Rectangle       location            = frame.getBounds();
        
        ClassqueSwingUtility.setFrameLocation(thisFrame,location.x + location.width,location.y);
        
        if (useWindowManager)
        {
            windowManager.addToPegList(frame,"Question Frame",thisFrame,"Share Frame " + thisFrame.getShareName(),0);
        }
    }

    @Override
    public void dockButtonPushed(String shareName)
    {
        // A click on a share's button in the list shows that share in the panel.
        setShareShown(shareName);
    }
    
    /**
     * Adds or removes the Shares tab when the need for it changes. The tab is needed when the
     * client may create or join shares, or already holds at least one share frame. When Reviews is
     * present, Shares is appended or removed at index 2. When Reviews is absent, the content pane
     * is rebuilt, either as tabs with Questions and Shares or as the bare primary panel.
     */
    public void resetSharesTab()
    {
        boolean         needSharesTabFlag       = studentClient.getAllowCreate() || studentClient.getAllowJoin() || 
                                                  studentClient.getShareFrames().size() > 0;
        
        // Returning when nothing changed keeps repeated calls from disturbing the tab indices.
        if (needSharesTabFlag == sharesTabActive)
        {
            return;
        }
        
        sharesTabActive = needSharesTabFlag;

        Container       contentPane             = frame.getContentPane();
        
        if (reviewsFlag)
        {
            if (sharesTabActive)
            {
                tabs.add(sharesTabName,sharesPanel);
            }
            else
            {
                // Shares is the last tab, at index 2 after Questions and Reviews.
                tabs.removeTabAt(2);
            }
        }
        else
        {
            if (sharesTabActive)
            {
                contentPane.removeAll();
                tabs.removeAll();
                tabs.add("Questions", primary);
                tabs.add(sharesTabName,sharesPanel);
                contentPane.add(tabs);
            }
            else
            {
                tabs.removeAll();
                contentPane.removeAll();
                contentPane.add(primary);
            }
        }

        // The content pane's children changed, so the frame is revalidated and repainted to lay
        // them out.
        frame.invalidate();
        frame.validate();
        frame.repaint();
    }

    /**
     * Adds or removes the Reviews tab, and each time it is added it goes to index 1. When the
     * Shares tab is not needed, the content pane is rebuilt instead, either around the tabs or
     * around the bare primary panel.
     */
    private void setReviewsFlag(boolean f)
    {
        if (f == reviewsFlag)
        {
            return;
        }
        
        reviewsFlag = f;

        Container       contentPane             = frame.getContentPane();
        boolean         needSharesTabFlag       = studentClient.getAllowCreate() || 
                                                  studentClient.getAllowJoin() || 
                                                  studentClient.getShareFrames().size() > 0;

        if (needSharesTabFlag)
        {
            // Remembered because removing Shares and adding it again shifts its index.
            int         selected        = tabs.getSelectedIndex();
            
            if (f)
            {
                // With only Questions and Shares present, Shares is removed here and appended
                // again after Reviews, so Reviews lands at index 1. If Shares was the selected tab
                // (index 1), the selection follows it to index 2.
                tabs.remove(1);
                tabs.add(reviewsTabName,tabReviewPanel);
                // Each time the tab is added it gets a fresh tab component with a dock button, and
                // the component's dock flag starts as true.
                reviewTabComponent = new ButtonTabComponent("Reviews");
                tabs.setTabComponentAt(1,reviewTabComponent);
                tabs.add(sharesTabName,sharesPanel);
                if (selected == 1)
                {
                    tabs.setSelectedIndex(2);
                    
                }
            }
            else
            {
                // Reviews sits at index 1, so removing it leaves Questions followed by Shares.
                tabs.removeTabAt(1);
            }
        }
        else
        {
            if (f)
            {
                contentPane.removeAll();
                tabs.removeAll();
                tabs.add("Questions", primary);
                tabs.add(reviewsTabName,tabReviewPanel);
                reviewTabComponent = new ButtonTabComponent("Reviews");
                tabs.setTabComponentAt(1, reviewTabComponent);
                contentPane.add(tabs);
            }
            else
            {
                tabs.removeAll();
                contentPane.removeAll();
                contentPane.add(primary);
            }
        }
        frame.invalidate();
        frame.validate();
        frame.repaint();
    }

    /**
     * Moves the review panel between the Reviews tab and the separate review frame. Adding
     * createReviewPanel to one container takes it out of the other, because a Swing component has
     * a single parent. The tab button's flag is flipped so its arrow and tooltip match the new
     * place.
     */
    private void undockTab(String name)
    {
        if (name.equals(reviewsTabName))
        {
            if (reviewsDocked)
            {
                reviewsDocked = false;
                tabReviewPanel.removeAll();
                tabReviewPanel.repaint();
                reviewFramePanel.add(createReviewPanel);
                reviewFrame.pack();
                Rectangle       bounds = frame.getBounds();
                // The review frame opens against the main frame's right edge, with the top edges
                // aligned.
                reviewFrame.setLocation(bounds.x + bounds.width,bounds.y);
                reviewFrame.setVisible(true);
                reviewTabComponent.setDockFlag(false);
            }
            else
            {
                reviewsDocked = true;
                reviewFramePanel.remove(createReviewPanel);
                reviewFrame.setVisible(false);
                tabReviewPanel.add(createReviewPanel);
                tabReviewPanel.repaint();
                reviewTabComponent.setDockFlag(true);
            }
        }
        else if (name.equals(sharesTabName))
        {
            // No frame exists here for the Shares tab to move into, so the name is only reported.
            System.out.println("Must undock shares");
        }
    }

    /**
     * Records the flag, which showSingleTraceFrame and setupFrame read. Showing affects only the
     * main frame, while hiding also hides the review, see-review and trace frames. After hiding,
     * each share frame that is still visible is passed to setShareFromFrame in list order, so the
     * last one ends up in the Shares panel.
     */
    @Override
    public void setVisibility(boolean f)
    {
        visibility = f;
        if (f && frame != null)
        {
            frame.setVisible(true);
        }
        else
        {
            if (frame != null)
            {
                frame.setVisible(false);
            }
            if (reviewFrame != null)
            {
                reviewFrame.setVisible(false);
            }
            if (seeReviewFrame != null)
            {
                seeReviewFrame.setVisible(false);
            }
            if (traceFrame != null)
            {
                traceFrame.setVisible(false);
            }
        }
        
        if (f == true)
        {
            return;
        }
        
        for (ShareFrame sFrame : studentClient.getShareFrames())
        {
            if (sFrame.isVisible())
            {
                setShareFromFrame(sFrame);
            }
        }
    }

    @Override
    public boolean getVisibility()
    {
        return visibility;
    }

    /**
     * Uses HTML so embedded newlines break lines. Each new line gets the same one-space indent as
     * the first, e.g. "Lost\nRetry" becomes "<html>&nbsp;Lost<br>&nbsp;Retry".
     */
    @Override
    public void setStatusLabelRed(String s)
    {
        String      label = s;
        statusLabel.setForeground(Color.red);
        label = label.replace("\n", "<br>&nbsp;");
        statusLabel.setText("<html>&nbsp;" + label);
    }

    @Override
    public void setStatusLabel(String s)
    {
        // The leading space pads the text away from the border, like the nonbreaking space in
        // setStatusLabelRed.
        statusLabel.setForeground(Color.black);
        statusLabel.setText(" " + s);
    }

    @Override
    public void setConnectionInfoLabel(String s)
    {
        connectionInfoLabel.setText(s);
    }

    @Override
    public void setConnectButtonEnabled(boolean f)
    {
        connectButton.setEnabled(f);
    }

    @Override
    public void setConnectButtonEnabledLater(boolean f)
    {
        // Queued form of setConnectButtonEnabled, for callers that are not on the event thread.
        ClassqueSwingUtility.setEnabledLater(connectButton, f);
    }

    @Override
    public void disposeFrame()
    {
        // Only the main and trace frames are disposed here; disposeReviewFrame handles the review
        // frame.
        if (frame != null)
        {
            frame.dispose();
        }
        if (traceFrame != null)
        {
            traceFrame.dispose();
        }
    }

    @Override
    public void setHelpButtonVisible(boolean f)
    {
        helpCheckbox.setVisible(f);
    }
    
    @Override
    public void setMainPanelMinimumToPreferredSize()
    {
        displayWidgetGui.setMainPanelMinimumToPreferredSize();
    }

    @Override
    public void packFrame()
    {
        // Revalidates and repaints at the current frame size instead of calling pack, so the
        // window keeps the size the user gave it. The pointer then returns to moveComponent if one
        // was set.
        frame.invalidate();
        frame.validate();
        frame.repaint();
        moveToComponent(moveComponent);
        moveComponent = null;
    }

    @Override
    public void setMessagePanel(String message, int replyInt)
    {
        // A nonzero replyInt shows the response box and relabels the button as Send; zero shows
        // only an OK button. The old response text is cleared first, and the frame is raised so
        // the message is seen. actionPerformed hides the panel again and sends the
        // acknowledgement.
        messageLabel.setText(message);
        messageResponseArea.setText("");
        if (replyInt != 0)
        {
            messageAckButton.setText("Send");
            messageResponsePanel.setVisible(true);
        }
        else
        {
            messageAckButton.setText("OK");
            messageResponsePanel.setVisible(false);
        }
        messagePanel.setVisible(true);
        frame.toFront();
        packFrame();
    }

    @Override
    public void setSurveyNameLabelLater(final String s, final boolean previousEnable, final boolean nextEnable)
    {
        // Queues the label text and the Prev and Next enable states onto the event thread.
        EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                setSurveyNameLabel(s, previousEnable, nextEnable);
            }
        });
    }
    
    @Override
    public void handleNetworkInputLater(final String s)
    {
        // The raw line is traced on the calling thread, and handleNetworkInputGUI is then queued
        // so that all widget changes it makes run on the Swing event thread.
        DebugTrace.trace("student raw receive", studentClient.getUsername(), s);

        EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                studentClient.handleNetworkInputGUI(s);
            }
        });
    }

    private void setSurveyNameLabel(String s, boolean previousEnable, boolean nextEnable)
    {
        surveyNameLabel.setText(s);
        previousSurveyQuestionButton.setEnabled(previousEnable);
        nextSurveyQuestionButton.setEnabled(nextEnable);
    }

    @Override
    public void sendIfNecessary()
    {
        // The null check lets this be called before setupFrame has built the widget.
        if (displayWidgetGui != null)
        {
            displayWidgetGui.sendIfNecessary();
        }
    }
    
    @Override
    public void showSingleTraceFrame()
    {
        // Creates the trace frame at most once, beside the main frame. Nothing is made before
        // setupFrame creates the frame, or while visibility is false.
        if (traceFrame == null && frame != null)
        {
            Rectangle   bounds = frame.getBounds();
            if (visibility)
            {
                traceFrame = new TraceFrame(bounds.x + bounds.width, bounds.y,null);
            }
        }
    }
    
    @Override
    public void setupFrame(StudentClient studentClient, boolean simulatedFlag)
    {
        // Setup order matters here. The frame exists before setupReviewFrame reads its bounds, the
        // shares panel is built before the minimum size is fixed, and the frame is shown last,
        // unless StudentClient inhibits the GUI.
        this.studentClient = studentClient;
        frame = new JFrame("Student Panel");
        ClassqueSwingUtility.setStandardFrameIcon(frame);
        frame.setTitle("ClassQue for " + studentClient.getCourse() + ": " + studentClient.getUsername());
        
        try
        {
            // Only a real client exits the JVM when its window closes. A simulated client keeps
            // the default close operation, and so does a real client if setting the operation
            // throws.
            if (!simulatedFlag)
            {
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            }
        }
        catch (Exception e)
        {/**/}

        Border  statusBorder            = ClassqueSwingUtility.makeTripleBorder(1,standardBackground,1,standardLineBorderColor,0);
        Border  areaBorder              = ClassqueSwingUtility.makeTripleBorder(1,standardBackground,1,standardLineBorderColor,1);
        Border  primaryOuterBorder      = ClassqueSwingUtility.makeDualBorder(1,1,1,1,standardLineBorderColor,1,1,1,1,standardBackground); 
        Border  messageBorder           = ClassqueSwingUtility.makeDualBorder(1,1,1,1,messageBorderColor,1,1,1,1,standardBackground);
        Border  connectBorder           = BorderFactory.createMatteBorder(4,2,2,2,standardBackground);
        Border  primaryTopBorder        = ClassqueSwingUtility.makeDualBorder(1,1,1,1,topBorderColor,8,8,8,9,standardBackground);
        
        primary = ClassqueSwingUtility.makeVerticalBoxPanel();
        JPanel          primaryOuter        = new JPanel();
        primaryOuter.setLayout(new BorderLayout());
        primaryOuter.setBorder(primaryOuterBorder);
        JPanel          primaryTop          = new JPanel();
        primaryTop.setLayout(new BorderLayout());
        primaryTop.setBorder(primaryTopBorder);
        primaryOuter.add("Center",primaryTop); // leave space for bottom
        
        primary.add(new MyFixedSizePanel(200, 1));
        primary.add(primaryOuter);
        primary.add(Box.createVerticalStrut(3));

        statusLabel = new JLabel(" Trying to connect ...");
        
        // Builds the status text. For example, user ann on simulated host 3 at port 5000 gives
        // "ann on 3 (port 5000)", and with no simulated host (-1) the text is "ann (port 5000)".
        if (studentClient.getSimulatedHostNumber() != -1)
        {
            studentClient.setUsernameString(studentClient.getUsername() + " on " + studentClient.getSimulatedHostNumber());
        }
        else
        {
            studentClient.setUsernameString(studentClient.getUsername());
        }
        studentClient.setUsernameString(studentClient.getUsernameString() + " (port " + studentClient.getPort() + ")");
        
        connectButton = new MyJButton("Connect");
        connectButton.addActionListener(this);
        seeReviewButton = new MyJButton("Refresh Reviews");
        seeReviewButton.addActionListener(this);
        seeReviewButton.setVisible(false);
        
        helpCheckbox = new JCheckBox("Request Help");
        helpCheckbox.addActionListener(this);
        helpCheckbox.setVisible(false);

        sizeDownButton = new MyJButton("v");
        sizeDownButton.addActionListener(this);
        // makeToolbarButton registers this class as listener and falls back to a text button
        // labelled U or D when the icon image cannot be read.
        sizeUpButton = makeToolbarButton("U", "Size Up", "UpSize16.gif", this);
        sizeDownButton = makeToolbarButton("D", "Size Down", "DownSize16.gif", this);

        JPanel          surveyPanel                 = ClassqueSwingUtility.makeHorizontalBoxPanel();

        nextSurveyQuestionButton = new MyJButton("Next");
        previousSurveyQuestionButton = new MyJButton("Prev");
        nextSurveyQuestionButton.addActionListener(this);
        previousSurveyQuestionButton.addActionListener(this);

        JPanel          connectPanel                = ClassqueSwingUtility.makeHorizontalBoxPanel();

        connectionInfoLabel = new JLabel("Trying to connect ...");

        surveyNameLabel = new JLabel("");
        surveyPanel.add(Box.createHorizontalStrut(5));
        surveyPanel.add(previousSurveyQuestionButton);
        surveyPanel.add(Box.createHorizontalStrut(5));
        surveyPanel.add(nextSurveyQuestionButton);
        surveyPanel.add(Box.createHorizontalGlue());
        surveyPanel.add(surveyNameLabel);
        surveyPanel.add(Box.createHorizontalStrut(5));
        surveyPanel.setBorder(connectBorder);

        // The title is drawn in messageBorderColor on top of the message border.
        Border          messagePanelBorder          = BorderFactory.createTitledBorder(messageBorder,"Message",
                                                        TitledBorder.LEFT,TitledBorder.TOP,
                                                        null,messageBorderColor);
        messagePanel = ClassqueSwingUtility.makeVerticalBoxPanel();

        messageLabel = new JTextArea(1,30);
        messageLabel.setBorder(areaBorder);
        messageLabel.setEditable(false);
        JPanel          messageHolder = ClassqueSwingUtility.makeHorizontalBoxPanel();
        messageHolder.add(messageLabel);
        messageHolder.add(Box.createHorizontalGlue());
        messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        messagePanel.add(messageHolder);

        messageAckButton = new MyJButton("OK");
        messageAckButton.addActionListener(this);
        JPanel          messageAckPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
        messageAckPanel.add(Box.createHorizontalGlue());
        messageAckPanel.add(messageAckButton);

        messageResponsePanel = new JPanel();
        messageResponsePanel.setLayout(new GridLayout(1,1));
        messageResponseArea = new JTextArea(5,30);
        JScrollPane currentScrollPane = new JScrollPane(messageResponseArea);
        messageResponsePanel.add(currentScrollPane);
        messageResponsePanel.setBorder(BorderFactory.createTitledBorder("Your Response"));
        messagePanel.add(messageResponsePanel);

        messagePanel.add(messageAckPanel);

        messagePanel.setBorder(messagePanelBorder);
        // Hidden until setMessagePanel fills it.
        messagePanel.setVisible(false);
        
        JPanel          surveyMessagePanel = ClassqueSwingUtility.makeVerticalBoxPanel();
        surveyMessagePanel.add(surveyPanel);
        surveyMessagePanel.add(messagePanel);

        connectPanel.add(sizeUpButton);
        connectPanel.add(sizeDownButton);
        connectPanel.add(Box.createHorizontalStrut(5));
        connectPanel.add(connectionInfoLabel);
        connectPanel.add(Box.createHorizontalStrut(5));
        connectPanel.add(Box.createHorizontalGlue());
        connectPanel.add(helpCheckbox);
        connectPanel.add(Box.createHorizontalStrut(5));
        connectPanel.add(seeReviewButton);
        connectPanel.add(Box.createHorizontalStrut(5));
        // Prev and Next stay hidden, and the survey name stays blank, until
        // setSurveyButtonsVisibleRemote shows them.
        setSurveyButtonsVisible(false);
        connectPanel.add(connectButton);
        connectPanel.setBorder(connectBorder);

        JPanel          statusPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
        statusPanel.setBorder(statusBorder);
        statusPanel.add(statusLabel);
        statusPanel.add(Box.createHorizontalGlue());

        JPanel          tPanel = new MyMinimumSizePanel();
        tPanel.add(new JLabel("<html><i>&nbsp;Version 2.00</i>"));
        statusPanel.add(tPanel);

        primary.add(statusPanel);
        
        displayWidgetGui = new QueryDisplayWidgetGui(studentClient);
        // Adding .5 before the int cast rounds to the nearest size: 14.4 gives 14 and 14.5 gives
        // 15.
        displayWidgetGui.setNoQueriesFontSize((int) (responseFontSize + .5));
        
        JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer,BoxLayout.X_AXIS));
        mainContainer.add((JPanel)displayWidgetGui.getWidget());
        JScrollPane jScrollPane = new javax.swing.JScrollPane(mainContainer);
        
        // The query area starts alone in the top half of the split with no divider.
        // setSeeReviewsVisible adds the reviews pane at the bottom.
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,jScrollPane,null);
        splitPane.setDividerSize(0);
        
        tabReviewPanel = new JPanel();
        tabReviewPanel.setLayout(new GridLayout(1,1));

        // Must come after the frame exists, because the review frame is placed from the main
        // frame's bounds. It also builds createReviewPanel, which starts inside the Reviews tab
        // panel.
        setupReviewFrame();
        tabReviewPanel.add(createReviewPanel);
        
        primaryTop.add("Center",splitPane); // leave space for bottom
        primaryOuter.add("South",connectPanel); // bottom
        primaryOuter.add("North",surveyMessagePanel); // top
        
        // tabs starts empty, and it enters the content pane only when a Reviews or Shares tab is
        // first needed.
        tabs = new JTabbedPane();
        frame.getContentPane().add(primary);

        frame.setMinimumSize(new Dimension(frameMinimumWidth, 100));
        frame.setSize(initialFrameWidth, initialFrameHeight);

        createSharesPanel();
        
        packFrame();
        // The bounds after layout become the minimum size. With the initial values this is 420 by
        // 400, so the window cannot shrink below its starting size until setMinimumFrameSize
        // lowers the limit.
        Rectangle currentSize = frame.getBounds();
        frame.setMinimumSize(new Dimension(currentSize.width, currentSize.height));
        
        if (testPositionX != -1)
        {
            ClassqueSwingUtility.setFrameLocation(frame,testPositionX,testPositionY);
        }
        
        setStatusLabel(studentClient.getUsernameString());
        // The frame appears only when visibility is true and the GUI is not inhibited.
        if (!StudentClient.getInhibitGui())
        {
            frame.setVisible(visibility);
        }
    }

    /**
     * Lays out the Shares tab. The create and join buttons sit on top and are shown according to
     * the client's permissions, the current share's content fills the centre, and a row of share
     * buttons runs along the bottom. The arrow buttons are made here but are placed only when
     * updateSharesListLong pages the list.
     */
    private void createSharesPanel()
    {
        sharesPanel = new JPanel();
        sharesPanel.setLayout(new BorderLayout());
        
        JPanel      topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        
        createNewShareButton = new MyJButton("Create New Share");
        createNewShareButton.addActionListener(this);
        createNewShareButton.setVisible(studentClient.getAllowCreate());
        joinNewShareButton = new MyJButton("Join Share");
        joinNewShareButton.addActionListener(this);
        joinNewShareButton.setVisible(studentClient.getAllowJoin());
        topPanel.add(createNewShareButton);
        topPanel.add(Box.createHorizontalGlue());
        topPanel.add(joinNewShareButton);

        sharesPanel.add(topPanel,BorderLayout.NORTH);
        
        sharesPanelMain = new JPanel();
        sharesPanelMain.setLayout(new GridLayout(1,1));
        sharesPanelMain.add(new JLabel("No Shares"));
        sharesPanel.add(sharesPanelMain,BorderLayout.CENTER);
        
        sharesListPanel = new JPanel();
        sharesListPanel.setLayout(new BoxLayout(sharesListPanel,BoxLayout.X_AXIS));
        sharesPanel.add(sharesListPanel,BorderLayout.SOUTH);
        
        shareListNextButton = new MyArrowButton(MyArrowButton.TYPE_LEFT);
        shareListNextButton.addActionListener(this);
        shareListPreviousButton = new MyArrowButton(MyArrowButton.TYPE_RIGHT);
        shareListPreviousButton.addActionListener(this);
        
        updateSharesList();
    }
    
    /**
     * Replaces whatever sits in the centre of the Shares panel; inside this method the parameter
     * named frame hides the main-window field. A null frame shows "No Shares" when the client has
     * no share frames, and "No Docked Shares" otherwise. A real frame gives up its primary content
     * through removePrimary, and its name becomes currentShareName.
     */
    private void setShareFromFrame(ShareFrame frame)
    {
        sharesPanelMain.removeAll();
        
        String      label = "No Shares";
        
        if (studentClient.getShareFrames().size() > 0)
        {
            label = "No Docked Shares";
        }
        
        if (frame == null)
        {
            sharesPanelMain.add(new JLabel(label));
            
            currentShareName = null;
        }
        else
        {
            currentShareName = frame.getShareName();
            
            sharesPanelMain.add(frame.removePrimary());
        }
        
        sharesPanel.invalidate();
        sharesPanel.validate();
        sharesPanel.repaint();
    }
    
    @Override
    public void updateSharesList()
    {
        // Rebuilds the share button row in up to three steps, keeping the first that fits within
        // the frame width minus 10 pixels: full names, then names cut to 10 characters, then a
        // paged row with arrow buttons. It then chooses the share shown, which is none, the only
        // one, or the current one if it still exists. Finally the Shares tab is updated.
        ArrayList<ShareFrame>       list = studentClient.getShareFrames();
        
        updateSharesListFull(list);
        
        if (sharesListPanel.getPreferredSize().width > frame.getWidth() - 10)
        {
            updateSharesListShort(list);
        } 
        if (sharesListPanel.getPreferredSize().width > frame.getWidth() - 10)
        {
            updateSharesListLong(list);
        } 
        
        if (list.size() == 0)
        {
            setShareFromFrame(null);
        }
        else if (list.size() == 1)
        {
            setShareFromFrame(list.get(0));
        }
        else
        {
            // With two or more shares, the share already on show is kept if its name is still in
            // the list.
            validateShare(list);
        }

        resetSharesTab();
        
        sharesPanel.invalidate();
        sharesPanel.validate();
        sharesPanel.repaint();
    }
    
    /**
     * Each button gets the share name as both label and key. The third argument is true for frames
     * that are not visible, which are the shares held in the panel.
     */
    public void updateSharesListFull(ArrayList<ShareFrame> list)
    {
        sharesListPanel.removeAll();
        sharesListPanel.setLayout(new BoxLayout(sharesListPanel,BoxLayout.X_AXIS));
        for (ShareFrame sFrame : list)
        {
            sharesListPanel.add(new DockingButton(sFrame.getShareName(),sFrame.getShareName(),!sFrame.isVisible(),this));
        }
        sharesListPanel.add(Box.createHorizontalGlue());
    }
    
    private void updateSharesListShort(ArrayList<ShareFrame> list)
    {
        sharesListPanel.removeAll();
        sharesListPanel.setLayout(new BoxLayout(sharesListPanel,BoxLayout.X_AXIS));
        for (ShareFrame sFrame : list)
        {
            sharesListPanel.add(new DockingButton(shortString(sFrame.getShareName()),sFrame.getShareName(),!sFrame.isVisible(),this));
        }
        sharesListPanel.add(Box.createHorizontalGlue());
    }
    
    /**
     * Cuts names longer than 10 characters to their first 10 plus "...", so "LabPartnersGroup"
     * becomes "LabPartner...". Names of 10 characters or fewer come back unchanged.
     */
    private String shortString(String s)
    {
        if (s.length() > 10)
        {
            s = s.substring(0,10) + "...";
        }
        return s;
    }
    
    /**
     * Pages the buttons from shareListStart, which is first clamped to the last index. The
     * previous arrow is enabled unless the page starts at index 0, and the next arrow unless the
     * last share is first on the page. Buttons from shareListStart to the end are added, and the
     * next arrow is checked again after layout.
     */
    private void updateSharesListLong(ArrayList<ShareFrame> list)
    {
        DockingButton      button = null;
        
        if (shareListStart > list.size() - 1)
        {
            shareListStart = list.size() - 1;
        }
        
        shareListPreviousButton.setEnabled(shareListStart != 0);
        shareListNextButton.setEnabled(shareListStart != list.size() - 1);
        
        sharesListPanel.removeAll();
        sharesListPanel.setLayout(new BorderLayout());

        JPanel      tempPanel = new JPanel();
        tempPanel.setLayout(new BoxLayout(tempPanel,BoxLayout.X_AXIS));
        
        sharesListPanel.add(shareListNextButton,BorderLayout.WEST);
        sharesListPanel.add(shareListPreviousButton,BorderLayout.EAST);
        sharesListPanel.add(tempPanel,BorderLayout.CENTER);

        for (int i=shareListStart;i<list.size();i++)
        {
            ShareFrame sFrame = list.get(i);
            button = new DockingButton(shortString(sFrame.getShareName()),sFrame.getShareName(),!sFrame.isVisible(),this);
            tempPanel.add(button);
        }
        fixNextButtonLater(button);
    }
    
    /**
     * Deferred so that the check runs after the new row has been laid out and its positions are
     * real.
     */
    private void fixNextButtonLater(final Component comp)
    {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run()
            {
                fixNextButton(comp);
            }
            
        });
    }

    /**
     * Enables the next arrow only when the last share button's right edge passes the left edge of
     * the east-side arrow, shareListPreviousButton, which means some buttons are hidden. Example:
     * a last button at x 300 with width 80 ends at 380, so an arrow at x 360 enables next. With no
     * share buttons, nothing changes.
     */
    private void fixNextButton(Component comp)
    {
        if (comp == null)
        {
            return;
        }
        
        Point   start = ClassqueSwingUtility.getAbsoluteLocation(comp);
        int     lastEnd = start.x + comp.getWidth();
        
        start = ClassqueSwingUtility.getAbsoluteLocation(shareListPreviousButton);
        
        shareListNextButton.setEnabled(start.x < lastEnd);
    }
    
    /**
     * Here "docked" means not visible as its own window. Returns the first such frame in list
     * order, or null if there is none.
     */
    private ShareFrame getFirstDockedFrame(ArrayList<ShareFrame> list)
    {
        for (int i=0;i<list.size();i++)
        {
            if (!list.get(i).isVisible())
            {
                return list.get(i);
            }
        }
        return null;
    }
    
    /**
     * Keeps the share on show if its name is still in the list. Otherwise it switches to the first
     * docked frame, or to the empty label when no frame is docked.
     */
    private void validateShare(ArrayList<ShareFrame> list)
    {
        for (int i=0;i<list.size();i++)
        {
            if (list.get(i).getShareName().equals(currentShareName))
            {
                return; // it is good
            }
        }
        if (list.size() == 0)
        {
            setShareFromFrame(null);
        }
        setShareFromFrame(getFirstDockedFrame(list));
    }
    
    private void setShareShown(String name)
    {
        // Shows the first share frame whose name matches. A name that is not found is only
        // reported on standard output.
        ArrayList<ShareFrame>       list = studentClient.getShareFrames();

        for (int i=0;i<list.size();i++)
        {
            if (list.get(i).getShareName().equals(name))
            {
                setShareFromFrame(list.get(i));
                return;
            }
        }
        System.out.println("No share with name "+name);
    }
    
    /**
     * Showing builds a new reviews pane, which replaces seeReviewPane, only when the bottom of the
     * split is empty, so repeated calls keep the existing text. The divider becomes 10 pixels wide
     * at 70 percent of the height. Hiding removes both the pane and the divider.
     */
    private void setSeeReviewsVisible(boolean f)
    {
        if (f && splitPane.getBottomComponent() != null)
        {
            return;
        }
        
        if (f)
        {
            JScrollPane     pane = new JScrollPane(makeSeeReviewCommentPanel());
            splitPane.setBottomComponent(pane);
            splitPane.setDividerSize(10);
            splitPane.setDividerLocation(0.7);
        }
        else
        {
            splitPane.setBottomComponent(null);
            splitPane.setDividerSize(0);
        }
    }
    
    /**
     * When the image loads, the button carries only the icon and a thin empty border. Otherwise it
     * is a text MyJButton showing s.
     */
    private JButton makeToolbarButton(String s, String tip, String imageName, ActionListener listener)
    {
        ImageIcon im = ClassqueSwingUtility.readImageIcon(imageName);
        JButton button;
        if (im != null)
        {
            button = new JButton();
            button.setBorder(BorderFactory.createEmptyBorder(1,2,1,2));
            button.setIcon(im);
        }
        else
        {
            button = new MyJButton(s);
        }
        
        button.addActionListener(listener);
        return button;
    }

    /**
     * Builds the review frame and createReviewPanel. The panel holds the sent count, the question,
     * the response under review, a comment area, and a row with request, grade, discard and send
     * controls. Send, discard and grade start hidden and appear through setReviewPanelEnabled. The
     * panel is not placed in the frame here: setupFrame puts it in the Reviews tab, and undockTab
     * moves it.
     */
    private void setupReviewFrame()
    {
        Border primaryBorder = ClassqueSwingUtility.makeDualBorder(1,1,1,1,standardOuterLineBorderColor,10,10,10,10,standardBackground);
        reviewFrame = new JFrame("Review");
        
        reviewFramePanel = new JPanel();
        reviewFramePanel.setLayout(new BoxLayout(reviewFramePanel,BoxLayout.Y_AXIS));
        reviewFramePanel.add(new MyFixedSizePanel(400,0));
        reviewFrame.add(reviewFramePanel);
        ClassqueSwingUtility.setStandardFrameIcon(reviewFrame);
        createReviewPanel = ClassqueSwingUtility.makeVerticalBoxPanel();
        
        createReviewPanel.add(new MyFixedSizePanel(300,0));
        JPanel      labelPanel = new MyMinimumHeightPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel,BoxLayout.X_AXIS));
        reviewsSentLabel = new JLabel();
        labelPanel.add(reviewsSentLabel);
        labelPanel.add(Box.createHorizontalGlue());
        setReviewsLabels();
        createReviewPanel.add(labelPanel);
        createReviewPanel.add(Box.createVerticalStrut(10));
        createReviewPanel.add(makeReviewPromptPanel());
        createReviewPanel.add(Box.createVerticalStrut(10));
        createReviewPanel.add(makeReviewAnswerPanel());
        
        reviewAnswerPanelStrut = Box.createVerticalStrut(10);
        createReviewPanel.add(reviewAnswerPanelStrut);
        reviewCommentPanel = makeReviewCommentPanel();
        createReviewPanel.add(reviewCommentPanel);
        createReviewPanel.add(Box.createVerticalStrut(10));
        reviewButtonPanel = makeReviewButtonPanel();
        reviewSendButton.setVisible(false);
        reviewDiscardButton.setVisible(false);
        reviewGradePanel.setVisible(false);
        createReviewPanel.add(reviewButtonPanel);

        createReviewPanel.setBorder(primaryBorder);
        // clearReviewPanel packs reviewFrame, so the frame has to exist before this call.
        clearReviewPanel();
        
        Rectangle       location = frame.getBounds();
        ClassqueSwingUtility.setFrameLocation(reviewFrame,location.x + location.width,location.y);
        
        if (useWindowManager)
        {
            // The review frame is registered with the window manager under the main frame.
            windowManager.addToPegList(frame,"Question Frame",reviewFrame,"Review Frame",0);
        }
    }

    private JPanel makeReviewAnswerPanel()
    {
        Border reviewAnswerBorder = ClassqueSwingUtility.makeDualBorder(
                1,1,1,1,standardTitledLineBorderColor,2,4,2,2,standardBackground);
        Border reviewAnswerTitleBorder = BorderFactory.createTitledBorder(reviewAnswerBorder,"Response");
        
        reviewAnswerPanel = new MyMinimumHeightPanel();
        reviewAnswerPanel.setLayout(new GridLayout(1, 1));
        reviewAnswerPanel.setBorder(reviewAnswerTitleBorder);
        
        return reviewAnswerPanel;
    }

    private JPanel makeReviewPromptPanel()
    {
        Border reviewPromptBorder = ClassqueSwingUtility.makeDualBorder(
                1,1,1,1,standardTitledLineBorderColor,2,4,2,2,standardBackground);
        Border reviewPromptTitleBorder = BorderFactory.createTitledBorder(reviewPromptBorder,"Question");
        
        JPanel main = new MyMinimumHeightPanel();
        main.setLayout(new GridLayout(1,1));
        
        main.setBorder(reviewPromptTitleBorder);
        // The prompt pane is given the main frame, so the frame must exist before setupReviewFrame
        // runs.
        reviewPromptPane = new StandardEditorPane(frame,true);
        main.add(reviewPromptPane);
        
        return main;
    }

    private JPanel makeReviewCommentPanel()
    {
        Border reviewCommentBorder = ClassqueSwingUtility.makeDualBorder(
                1,1,1,1,standardTitledLineBorderColor,2,4,2,2,standardBackground);
        reviewCommentTitleBorder = BorderFactory.createTitledBorder(reviewCommentBorder,"Comment");
        
        JPanel main = new JPanel();
        main.setLayout(new GridLayout(1, 1));

        // The comment area starts read-only, and setReviewPanelEnabled makes it editable once a
        // response to review arrives.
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

    private JPanel makeReviewButtonPanel()
    {
        Border reviewButtonsBorder = ClassqueSwingUtility.makeDualBorder(
                1,1,1,1,standardTitledLineBorderColor,2,4,2,2,standardBackground);
        
        JPanel main = new MyMinimumHeightPanel();
        main.setLayout(new BoxLayout(main, BoxLayout.X_AXIS));

        reviewRequestButton = new MyJButton("Get Response to Review");
        reviewRequestButton.addActionListener(this);
        main.add(reviewRequestButton);

        reviewRequestButtonStrut = Box.createHorizontalStrut(20);
        main.add(reviewRequestButtonStrut);
        reviewGradePanel = new MyMinimumSizePanel();
        reviewGradePanel.setLayout(new BoxLayout(reviewGradePanel, BoxLayout.X_AXIS));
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
     * Clears the review panel only when sn differs from the serial number of the review on show.
     * Before setupReviewFrame has run, it does nothing.
     */
    public void clearReviewPanelIfDifferent(int sn)
    {
        if (reviewAnswerPanel == null)
        {
            return;
        }
        
        if (sn != reviewSn)
        {
            clearReviewPanel();
        }
    }
    
    /**
     * True also puts a red notice in the comment area. False only clears the flag, and the notice
     * stays until the next setReviewPanelDisabled.
     */
    public void setReviewPanelNotReviewable(boolean f)  // student may not review question
    {
        inhibitStudentReview = f;
        
        if (!f)
        {
            return;
        }
        
        reviewCommentArea.setTextColor(Color.red);
        reviewCommentArea.setAreaText("This question may not be reviewed");
        reviewCommentArea.setEditable(false);
    }
    
    /**
     * Empties the response, returns the panel to its waiting state, shows the latest question
     * prompt or nothing, and repacks the review frame.
     */
    private void clearReviewPanel()
    {
        reviewAnswerPanel.removeAll();
        setReviewPanelDisabled();
        reviewAnswerPanel.repaint();

        if (currentPrompt != null)
        {
            reviewPromptPane.setText(currentPrompt);
        }
        else
        {
            reviewPromptPane.setText("");
        }
        reviewFrame.pack();
    }

    /**
     * Waiting state. Unless reviews are inhibited, the comment area shows the hint to request a
     * response. Send, discard and grade are hidden, and reviewPanelFree becomes true so new
     * prompts may replace the question.
     */
    private void setReviewPanelDisabled()
    {
        if (!inhibitStudentReview)
        {
            reviewCommentArea.setAreaText("Push the Get Response to Review Button");
        }
        reviewRequestButton.setEnabled(!inhibitStudentReview);
        reviewCommentArea.setTextColor(Color.red);
        reviewCommentArea.setEditable(false);
        reviewSendButton.setVisible(false);
        reviewDiscardButton.setVisible(false);
        reviewGradePanel.setVisible(false);
        reviewPanelFree = true;
    }

    private void setReviewPanelEnabled(int maxGrade)
    {
        reviewCommentArea.setTextColor(Color.black);
        reviewCommentArea.setEditable(true);
        reviewSendButton.setVisible(true);
        reviewDiscardButton.setVisible(true);
        // The grade field is shown only when a nonzero maximum grade is given.
        reviewGradePanel.setVisible(maxGrade != 0);
        reviewPanelFree = false;
    }

    private void setReviewsLabels()
    {
        if (reviewsSentLabel != null)
        {
            reviewsSentLabel.setText("Reviews sent: " + reviewsSent);
        }
    }

    private void setupSeeReviewFrame()
    {
        Border primaryBorder = ClassqueSwingUtility.makeDualBorder(
                1,1,1,1,standardOuterLineBorderColor,10,10,10,10,standardBackground);
        seeReviewFrame = new JFrame("Reviews of My Answer");
        ClassqueSwingUtility.setStandardFrameIcon(seeReviewFrame);
        JPanel primary = ClassqueSwingUtility.makeVerticalBoxPanel();
        primary.add(new MyFixedWidthPanel(500));
        primary.add(new MyFixedSizePanel(300,0));
        
        primary.add(makeSeeReviewCommentPanel());
        primary.add(Box.createVerticalStrut(10));
        
        JPanel buttonPanel = makeSeeReviewButtonPanel();
        primary.add(buttonPanel);

        primary.setBorder(primaryBorder);
        clearSeeReviewPanel();
        seeReviewFrame.getContentPane().add(primary);
        seeReviewFrame.pack();

        Rectangle location = frame.getBounds();
        ClassqueSwingUtility.setFrameLocation(seeReviewFrame,location.x + location.width,location.y);

        setReviewAutoUpdateLabel();
    }

    /**
     * Builds a titled HTML pane for reviews of the student's own answer. The thumbs images go into
     * the document's image cache first, so HTML that refers to them can be drawn without a fetch.
     * Link clicks go to MyHyperlinkListener.
     */
    private JPanel makeSeeReviewCommentPanel()
    {
        Border          reviewCommentBorder = ClassqueSwingUtility.makeDualBorder(
                            1,1,1,1,standardTitledLineBorderColor,2,4,2,2,standardBackground);
        Border          reviewCommentTitleBorder = BorderFactory.createTitledBorder(reviewCommentBorder,"Reviews");
        
        JPanel          main = new JPanel();
        main.setLayout(new GridLayout(1, 1));
        main.setBorder(reviewCommentTitleBorder);
        
        // The text/html content type makes setText parse its argument as HTML.
        seeReviewPane = new JEditorPane("text/html","");

        // load images into cache
        
        setupImageCache(seeReviewPane, "thumbs_down_orange_14.gif");
        setupImageCache(seeReviewPane, "thumbs_up_orange_14.gif");
        setupImageCache(seeReviewPane, "thumbs_down_orange_14s.gif");
        setupImageCache(seeReviewPane, "thumbs_up_orange_14s.gif");

        seeReviewPane.addHyperlinkListener(new MyHyperlinkListener());
        seeReviewPane.putClientProperty("JEditorPane.honorDisplayProperties",true ); // make HTML constraints be honored

        seeReviewPane.setPreferredSize(new Dimension(300,30));
        seeReviewPane.setEditable(false);

        JScrollPane pane = new JScrollPane(seeReviewPane);
        main.add(pane);

        return main;
    }

    private JPanel makeSeeReviewButtonPanel()
    {
        Border reviewButtonsBorder = ClassqueSwingUtility.makeDualBorder(
                1,1,1,1,standardTitledLineBorderColor,2,4,2,2,standardBackground);
        
        JPanel main = new MyMinimumHeightPanel();
        main.setLayout(new BoxLayout(main, BoxLayout.X_AXIS));

        seeReviewsRefreshButton = new MyJButton("Refresh");
        seeReviewsRefreshButton.addActionListener(this);
        main.add(seeReviewsRefreshButton);
        main.add(Box.createHorizontalGlue());

        seeReviewAutoUpdateButton = new MyJButton("Manual Update");
        seeReviewAutoUpdateButton.addActionListener(this);
        seeReviewAutoUpdateButton.setVisible(false);
        main.add(seeReviewAutoUpdateButton);

        main.setBorder(reviewButtonsBorder);
        
        return main;
    }

    private void setReviewAutoUpdateLabel()
    {
        // The button text follows the client's auto-update flag. The null checks cover the case
        // where the see-review buttons were never built.
        if (studentClient.getReviewAutoUpdate())
        {
            if (seeReviewAutoUpdateButton != null)
            {
                seeReviewAutoUpdateButton.setText("Auto Update");
            }
        }
        else
        {
            if (seeReviewAutoUpdateButton != null)
            {
                seeReviewAutoUpdateButton.setText("Manual Update");
            }
        }
        refreshReviewButtonPanelLater();
    }
    
    @Override
    public void refreshReviewButtonPanelLater()
    {
        // Does nothing before the review frame exists. Otherwise it queues a relayout of the
        // button row and a pack of the review frame, so buttons that were just shown or hidden
        // resize the frame.
        if (reviewFrame == null)
        {
            return;
        }
        
        EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                if (reviewButtonPanel == null)
                {
                    return;
                }
                reviewButtonPanel.invalidate();
                reviewButtonPanel.validate();
                if (reviewFrame != null)
                {
                    reviewFrame.pack();
                }
            }
        });
    }

    @Override
    public void resetReviewsSentAndReceived()
    {
        // Only the sent count is reset here.
        reviewsSent = 0;
        setReviewsLabels();
    }

    /**
     * The reviews of this student's answer show below the question, in the split pane.
     */
    @Override
    public boolean seeReviewFrameIsVisible()
    {
        return splitPane.getBottomComponent() != null;
    }
    
    /**
     * Clears and hides the separate review windows. The review panel is cleared even while it sits
     * in the tab, because clearReviewPanel works on that shared panel.
     */
    private void hideReviewWindows()
    {
        if (seeReviewFrame != null)
        {
            clearSeeReviewPanel();
            seeReviewFrame.setVisible(false);
        }
        if (reviewFrame != null)
        {
            clearReviewPanel();
            reviewFrame.setVisible(false);
        }
    }
    
    private void clearSeeReviewPanel()
    {
    }

    @Override
    public void clearSeeReviewFrame()
    {
        // Empties the reviews pane only while it is shown in the split pane.
        if (!seeReviewFrameIsVisible())
        {
            return;
        }
        
        seeReviewPane.setText("");
    }
    
    @Override
    public void setSurveyButtonsVisibleRemote(final boolean f)
    {
        // Queued form of setSurveyButtonsVisible, for callers that are not on the event thread.
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                setSurveyButtonsVisible(f);
            }
        });
    }

    /**
     * Asks the server for this student's reviews only while the see-reviews pane is shown.
     */
    @Override
    public void refreshSeeMyReviews()
    {
        if (seeReviewFrameIsVisible())
        {
            studentClient.writeLine("STUDENTGETMYREVIEWS `" + studentClient.getCurrentSerialNumber());
        }
    }

    private void setSurveyButtonsVisible(boolean f)
    {
        nextSurveyQuestionButton.setVisible(f);
        previousSurveyQuestionButton.setVisible(f);
        // Hiding also blanks the survey name.
        if (!f)
        {
            surveyNameLabel.setText("");
        }
    }
    
    @Override
    public void clearLayout()
    {
        displayWidgetGui.clearLayout();
    }
    
    @Override
    public void clearMainPanel()
    {
        displayWidgetGui.clearMainPanel();
    }

    @Override
    public void setConnectButton(String s)
    {
        connectButton.setText(s);
    }

    @Override
    public void setConnectButtonLater(String s)
    {
        ClassqueSwingUtility.setTextLater(connectButton, s);
    }
    
    @Override
    public void newConnectionError(String serverName, int port)
    {
        new ConnectionError(serverName,port,connectButton);
    }
    
    @Override
    public void setMinimumFrameSize()
    {
        // Lowers the minimum back to the configured 300 by 100, after setupFrame raised it to the
        // initial bounds.
        frame.setMinimumSize(new Dimension(frameMinimumWidth, frameMinimumHeight));
    }

    /**
     * Prepares the panel for the response that the client then asks for: the answer area is shown,
     * the comment title changes, and the comment scroll pane is added to its panel again. The
     * panel becomes editable only when fillReviewPanel later arrives with the response.
     */
    private void handleReviewRequest()
    {
        reviewAnswerPanel.setVisible(true);
        reviewAnswerPanelStrut.setVisible(true);
        reviewCommentTitleBorder.setTitle("My Review of This Response");
        reviewCommentPanel.removeAll();
        reviewCommentPanel.add(reviewScrollPane);
        refreshReviewButtonPanelLater();
    }

    @Override
    public void disposeReviewFrame()
    {
        if (reviewFrame != null)
        {
            reviewFrame.dispose();
        }
    }

    /**
     * Null-checked setter. seeReviewPane exists only after makeSeeReviewCommentPanel has run.
     */
    public void setSeeReivewPaneText(String s)
    {
        if (seeReviewPane != null)
        {
            seeReviewPane.setText(s);
        }
    }
    
    @Override
    public void resetButtonPanel()
    {
        // Applies the client's current permissions to each permission-driven control, then
        // revalidates. resetSharesTab runs before setReviewsFlag, so when both tabs appear
        // together Shares is added first and setReviewsFlag then moves it behind Reviews.
        seeReviewButton.setVisible(studentClient.getAllowReviewSee());
        joinNewShareButton.setVisible(studentClient.getAllowJoin());
        createNewShareButton.setVisible(studentClient.getAllowCreate());
        resetReviewButtons();
        resetSharesTab();
        setReviewsFlag(studentClient.getAllowReviewCreate());
        setSeeReviewsVisible(studentClient.getAllowReviewSee());
        
        packFrame();
    }
    
    @Override
    public void resetReviewButtons()
    {
        // If this question's review is inhibited, the refresh button is disabled and the review
        // windows are cleared and hidden. Otherwise the button is enabled again and nothing else
        // changes.
        boolean     inhibit = studentClient.getInhibitThisReview();
        
        seeReviewButton.setEnabled(!inhibit);

        if (inhibit)
        {
            hideReviewWindows();
        }
    }

    @Override
    public void fillReviewPanel(int type, int id, int sn, String prompt, String s, int maxGrade)
    {
        // Fills the review panel from a server reply, and does nothing before the review frame
        // exists. Id 0 shows the student's earlier response s as plain label text and leaves the
        // panel waiting. Any other id shows s in the response widget for its type, clears the
        // comment, enables editing, and keeps id and sn for sending.
        if (reviewFrame == null)
        {
            return;
        }
        
        // For example, maxGrade 10 gives the label "Grade out of 10: ".
        reviewGradeLabel.setText("Grade out of " + maxGrade + ": ");
        this.maxGrade = maxGrade;
        if (id == 0) // previous response
        {
            reviewSn = sn;

            reviewAnswerPanel.removeAll();
            JLabel lab = new JLabel(s);
            ClassqueSwingUtility.setPlainFont(lab);
            
            reviewAnswerPanel.add(lab);
            setReviewPanelDisabled();

            reviewPromptPane.setText(prompt);
            createReviewPanel.invalidate();
            createReviewPanel.validate();
            createReviewPanel.repaint();
            reviewFrame.pack();

            return;
        }

        reviewAnswerPanel.removeAll();
        Component comp = ClassqueSwingUtility.getResponseWidget(type, s);
        ClassqueSwingUtility.setPlainFontRecursive(comp);
        reviewAnswerPanel.add(comp);

        reviewCommentArea.setAreaText(""); // handle previous answer

        reviewPromptPane.setText(prompt);
        setReviewPanelEnabled(maxGrade);

        reviewSn = sn;
        reviewId = id; // id passed when this method called

        createReviewPanel.invalidate();
        createReviewPanel.validate();
        createReviewPanel.repaint();
        reviewFrame.pack();
    }

    /**
     * Unlike setSeeReivewPaneText, this one needs the reviews pane to have been built already.
     */
    public void setSeeReviewPaneText(String s)
    {
        seeReviewPane.setText(s);
    }

    @Override
    public void fillPanelFromCommands(ArrayList<TransmissionInfo> pendingCommands, boolean disable, boolean gradeable, int maxGrade)
    {
        // The prompt is read from the same commands before the widget is filled. The review panel
        // takes it only while no review is in progress.
        currentPrompt = ClassqueSwingUtility.getPromptFromCommands(pendingCommands);
        displayWidgetGui.fillFromCommands(pendingCommands, (int) (responseFontSize + .5), disable, gradeable,maxGrade);
        
        if (reviewPanelFree && currentPrompt != null)
        {
            reviewPromptPane.setText(currentPrompt);
        }
    }

    @Override
    public boolean isMessagePanelVisible()
    {
        return messagePanel.isVisible();
    }

    @Override
    public boolean isNextSurveyQuestionButtonVisible()
    {
        return nextSurveyQuestionButton.isVisible();
    }

    @Override
    public void clearShareFramesCreated()
    {
        // Restarts the cascade offset, so the next share frame opens flush against the main frame
        // again.
        shareFramesCreated = 0;
        updateSharesList();
    }
    
    /**
     * Sends nothing for an empty comment. When the grade field is shown and holds a number, a
     * graded line goes out, with the grade lowered to maxGrade if it is higher. For example,
     * reviewId 7, a typed 12, maxGrade 10 and the comment "Good" send "STUDENTREVIEWGRADESEND
     * `7`10`Good". Otherwise, including when the number fails to parse, "STUDENTREVIEWSEND
     * `7`Good" is sent. The panel then returns to waiting, and the sent count grows by one.
     */
    private void handleReviewSend()
    {
        String s = reviewCommentArea.getAreaText();
        
        if (s.length() == 0)
        {
            return;
        }

        s = convertCommentString(s);
        boolean graded = false;
        
        if (reviewGradePanel.isVisible())
        {
            String  gradeString = reviewGradeField.getText();
            
            if (gradeString.length() > 0)
            {
                try
                {
                    int grade = Integer.parseInt(gradeString); // can throw error
                    if (grade > maxGrade)
                    {
                        grade = maxGrade;
                    }
                    // student grade review ...
                    studentClient.writeLine("STUDENTREVIEWGRADESEND `" + reviewId + '`' + grade + '`' + s);
                    graded = true;
                }
                catch (Exception e)
                {
                    // just send the normal review ...
                }
            }
        }
        // normal review ...
        if (!graded)
        {
            studentClient.writeLine("STUDENTREVIEWSEND `" + reviewId + '`' + s);
        }
        reviewSendButton.setVisible(false);
        reviewDiscardButton.setVisible(false);
        reviewGradePanel.setVisible(false);
        refreshReviewButtonPanelLater();
        reviewsSent++;
        setReviewsLabels();
        clearReviewPanel();
    }

    /**
     * Drops the comment without sending and returns the panel to waiting. The sent count is left
     * unchanged.
     */
    private void handleReviewDiscard()
    {
        reviewSendButton.setVisible(false);
        reviewDiscardButton.setVisible(false);
        reviewGradePanel.setVisible(false);
        refreshReviewButtonPanelLater();
        clearReviewPanel();
    }
    
    @Override
    public void hideReviewWindowsLater()
    {
        // Queued form of hideReviewWindows, for callers that are not on the event thread.
        EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                hideReviewWindows();
            }
        });
    }

    @Override
    public void hideAllShareWindowsLater()
    {
        EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                studentClient.hideAllShareWindows();
            }
        });  
    }
    
    @Override
    public void setAllowHelpLater(final boolean f)
    {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run()
            {
                setHelpButtonVisible(f);
            }
            
        });
    }

    /**
     * Newlines become backticks and angle brackets become HTML entities, e.g. "a<b" then a newline
     * then "ok" is sent as "a&lt;b`ok".
     */
    private String convertCommentString(String s)
    {
        s = s.replace('\n', '`');
        s = s.replace("<", "&lt;");
        s = s.replace(">", "&gt;");
        return s;
    }

    @Override
    public void createShareFrameLater(final String s)
    {
        // Defers frame creation to the event thread, for callers running on other threads.
        EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                createShareFrame(s);
            }
        });
    }

    @Override
    public void createShareFrameAndJoinLater(final String s1, final String s2)
    {
        EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                createShareFrameAndJoin(s1, s2);
            }
        });
    }

    /**
     * Creates a primary share frame, cascaded from the main frame's right edge. The third frame
     * (count 2), for example, opens at that edge plus 20 and at the top plus 20. It is then added
     * to the client, which is asked to create share s.
     */
    private void createShareFrame(String s)
    {
        ShareFrame shareFrame = new ShareFrame(studentClient.getUsername(), true, studentClient, true); // true => primary
        // frame
        Rectangle location = frame.getBounds();
        ClassqueSwingUtility.setFrameLocation(shareFrame,location.x + location.width + 10 * shareFramesCreated,
                location.y + 10 * shareFramesCreated);
        shareFramesCreated++;
        studentClient.addShareFrame(shareFrame);
        studentClient.createNewShare(shareFrame, s);
        
        resetSharesTab();
    }

    private void createShareFrameAndJoin(String s1, String s2)
    {
        // Cascades a non-primary share frame in the same way, makes it the client's current frame,
        // and sends a join line with s1 and s2 as its two fields.
        ShareFrame shareFrame = new ShareFrame(studentClient.getUsername(), false, studentClient, true); // false => not
        // primary frame
        Rectangle location = frame.getBounds();
        ClassqueSwingUtility.setFrameLocation(shareFrame,location.x + location.width + 10 * shareFramesCreated,
                location.y + 10 * shareFramesCreated);
        shareFramesCreated++;
        studentClient.addShareFrame(shareFrame);
        studentClient.setCurrentShareFrame(shareFrame); // need this first
        studentClient.writeLine("STUDENTFORECEJOINSHARE `" + s1 + '`' + s2);
        
        resetSharesTab();
    }

    /**
     * Scales the font by 1.2, so 12 becomes 14.4 and is used as 14. The frame is revalidated only
     * when the widget reports a change, and the client is then asked to refresh.
     */
    public void sizeUp()
    {
        responseFontSize *= 1.2;
        if (displayWidgetGui.setNoQueriesFontSize((int) (responseFontSize + .5)))
        {
            packFrame(); // must re-pack since label size adjused
        }
        studentClient.refresh();
    }
    /**
     * Divides by 1.2, so 12 becomes 10 and is used as 10.
     */
    public void sizeDown()
    {
        responseFontSize /= 1.2;
        if (displayWidgetGui.setNoQueriesFontSize((int) (responseFontSize + .5)))
        {
            packFrame(); // must re-pack since label size adjusted
        }
        studentClient.refresh();
    }
    @Override
    public void fixInitialFontSize(int n) // can use for manual sizing
    {
        // Applies n size steps without any redraw. n = -2 turns 12 into 12 / 1.44 ≈ 8.33, which
        // the next fill uses as 8; n = 0 changes nothing.
        for (; n < 0; n += 1)
        {
            responseFontSize /= 1.2;
        }
        for (; n > 0; n -= 1)
        {
            responseFontSize *= 1.2;
        }
    }

    /**
     * Cascades a new share frame as createShareFrame does, primary only when the client may create
     * shares. The frame then asks for a name at the position of the Create button.
     */
    public void createNewShare()
    {
        ShareFrame shareFrame = new ShareFrame(studentClient.getUsername(), studentClient.getAllowCreate(), studentClient, true); // true => primary
        // frame

        Rectangle location = frame.getBounds();
        ClassqueSwingUtility.setFrameLocation(shareFrame,location.x + location.width + 10 * shareFramesCreated,
                location.y + 10 * shareFramesCreated);

        shareFramesCreated++;
        studentClient.addShareFrame(shareFrame);
        Point p = ClassqueSwingUtility.getAbsoluteLocation(createNewShareButton);
        shareFrame.promptForName(frame, p.x, p.y);
    }

    @Override
    public void makeShareFrameJoin(ArrayList<String> tokens)
    {
        // An empty token list is ignored. Otherwise the new frame cascades and, from the tokens,
        // prompts for a share to join at the Join button's position.
        if (tokens.size() == 0)
        {
            return;
        }
        
        ShareFrame shareFrame = new ShareFrame(studentClient.getUsername(), studentClient.getAllowCreate(), studentClient, true); // true => primary
        // frame

        Rectangle location = frame.getBounds();
        ClassqueSwingUtility.setFrameLocation(shareFrame,location.x + location.width + 10 * shareFramesCreated,
                location.y + 10 * shareFramesCreated);

        shareFramesCreated++;
        studentClient.addShareFrame(shareFrame);
        Point p = ClassqueSwingUtility.getAbsoluteLocation(joinNewShareButton);
        shareFrame.promptForJoin(tokens, p.x, p.y);
    }
    
    
    @Override
    public void actionPerformed(ActionEvent e)
    { 
        // Dispatches by comparing the event source with each button by identity. Most branches
        // return once they have acted.
        Object comp = e.getSource();

        if (comp == connectButton)
        {
            studentClient.resetStatusString();
            // When already connected and signout is in use, the button tells the server and ends
            // the program. Otherwise it connects again with the client's current port and server
            // name.
            if (studentClient.getConnected() && ClassqueUtility.useSignout)
            {
                studentClient.writeLine("STUDENTSIGNOUT "); // just to let server know we are gone
                System.exit(0);
                return;
            }
        
            studentClient.setupConnection(studentClient.getPort(), studentClient.getServerName());
            return;
        }

        if (comp == seeReviewButton)
        {
            studentClient.writeLine("STUDENTGETMYREVIEWS `" + studentClient.getCurrentSerialNumber());
            return;
        }

        if (comp == createNewShareButton)
        {
            createNewShare();
            return;
        }

        if (comp == joinNewShareButton)
        {
            studentClient.joinShareFrame(); // makes shareFrame that prompts for share name
            return;
        }
        
        if (comp == sizeUpButton)
        {
            // The pressed size button is remembered so packFrame can put the pointer back on it
            // after the resize moves it.
            moveComponent = sizeUpButton;  // specific to button
            sizeUp();
            return;
        }

        if (comp == sizeDownButton)
        {
            moveComponent = sizeDownButton;
            sizeDown();
            return;
        }

        if (comp == helpCheckbox)
        {
            // Checking the box sends a plain help request, and unchecking sends the same command
            // with the field 0.
            if (helpCheckbox.isSelected())
            {
                studentClient.writeLine("STUDENTHELPREQUEST ");
            }
            else
            {
                studentClient.writeLine("STUDENTHELPREQUEST `0");
            }
            return;
        }

        if (comp == nextSurveyQuestionButton)
        {
            // The current answer goes through sendIfNecessary before the survey move is requested.
            studentClient.sendIfNecessary();
            studentClient.writeLine("STUDENTSURVEYNEXT `" + studentClient.getCurrentSerialNumber());
            return;
        }

        if (comp == previousSurveyQuestionButton)
        {
            studentClient.sendIfNecessary();
            studentClient.writeLine("STUDENTSURVEYPREVIOUS `" + studentClient.getCurrentSerialNumber());
            return;
        }

        if (comp == reviewRequestButton)
        {
            // The local panel is prepared before the client sends the request.
            handleReviewRequest();
            studentClient.handleReviewRequest();
            return;
        }

        if (comp == reviewSendButton)
        {
            handleReviewSend();
            return;
        }

        if (comp == reviewDiscardButton)
        {
            handleReviewDiscard();
        }

        if (comp == seeReviewAutoUpdateButton)
        {
            studentClient.toggleReviewAutoUpdate();
            setReviewAutoUpdateLabel();
            return;
        }

        if (comp == seeReviewsRefreshButton)
        {
            studentClient.writeLine("STUDENTGETMYREVIEWS `" + studentClient.getCurrentSerialNumber());
            return;
        }

        if (comp == messageAckButton)
        {
            // The panel is hidden and the frame relaid out first. The acknowledgement then carries
            // the last message's serial and teacher numbers and the encoded response text, which
            // is empty when no reply was asked for.
            messagePanel.setVisible(false);
            packFrame();
            studentClient.writeLine("STUDENTACK `" + studentClient.getLastMessageSerialNumber() + '`'
                    + studentClient.getLastMessageTeacherNumber() + '`'
                    + ClassqueUtility.encodeAnnotation(messageResponseArea.getText()));
            return;
        }

        if (comp == shareListNextButton)
        {
            // updateSharesList clamps the start when it runs past the last share.
            shareListStart++;
            updateSharesList();
            return;
        }

        if (comp == shareListPreviousButton)
        {
            // Already on the first page, so nothing changes.
            if (shareListStart == 0)
            {
                return;
            }
            shareListStart--;
            updateSharesList();
            return;
        }

    }

    @Override
    public void fillResponseArea(String s)
    {
        displayWidgetGui.fillResponseArea(s);
    }
    @Override
    public void fillResponseCheckboxes(ArrayList<String> tokens)
    {
        displayWidgetGui.fillResponseCheckboxes(tokens);
    }
    @Override
    public void fillResponseChoice(String s)
    {
        displayWidgetGui.fillResponseChoice(s);
    }
    @Override
    public void fillResponseInt(String s)
    {
        displayWidgetGui.fillResponseInt(s);
    }
    @Override
    public void showBarrierMayNotBePassed()
    {
        // Both barrier dialogs are placed relative to the Next button.
        JOptionPane.showMessageDialog(nextSurveyQuestionButton,"You must answer all previous\nquestions before continuing!");
    }
    @Override
    public void showBarrierMayNotBePassedYet()
    {
        JOptionPane.showMessageDialog(nextSurveyQuestionButton,"The rest of the questions\nhave not yet been released.\nTry again later.");
    }
    @Override
    public boolean getHardBarrierResponse()
    {
        String      message = "Once you pass this point you\nmay not change any previous answers!\n\nDo you want to continue?";
        String      title = "Hard Barrier Reached";
        
        // Only Yes returns true; No or closing the dialog returns false.
        int         returnValue = JOptionPane.showConfirmDialog(nextSurveyQuestionButton,message,title,JOptionPane.YES_NO_OPTION);
        
        if (returnValue == JOptionPane.YES_OPTION)
        {
            return true;
        }
        return false;
    }
    @Override
    public void toFront()
    {
        frame.toFront();
    }
    @Override
    public void iconify(boolean f)
    {
        // Sets or clears only the ICONIFIED bit, so a maximized state survives. MAXIMIZED_BOTH
        // becomes MAXIMIZED_BOTH | ICONIFIED, and clearing the bit brings it back.
        int     extendedState = frame.getExtendedState();
        
        if (f)
        {
            extendedState |= JFrame.ICONIFIED;
        }
        else
        {
            extendedState &= ~JFrame.ICONIFIED;
        }
        
        frame.setExtendedState(extendedState);
    }
    @Override
    public boolean getIsShowingFrame()
    {
        return frame.isShowing();
    }
    @Override
    public int getExtendedState()
    {
        return frame.getExtendedState();
    }
    @Override
    public boolean getIsNormalFrame()
    {
        // Compares the whole state, so a maximized or iconified frame returns false.
        int  extendedState = frame.getExtendedState();
        if (extendedState == JFrame.NORMAL)
        {
            return true;
        }
        return false;
    }
    @Override
    public boolean getIsIconifiedFrame()
    {
        // Tests only the bit, so a frame that is maximized and iconified still counts as
        // iconified.
        int  extendedState = frame.getExtendedState();
        if ((extendedState & JFrame.ICONIFIED) != 0)
        {
            return true;
        }
        return false;
    }
    /**
     * Aims at the component's centre in absolute coordinates. A 20 by 16 button at (100, 50) gives
     * (110, 58).
     */
    private void moveToComponent(Component com)
    {
        if (com == null)
        {
            return;
        }
        Point p = ClassqueSwingUtility.getAbsoluteLocation(com);
        Rectangle bounds = com.getBounds();
        moveToPosition(p.x + bounds.width / 2, p.y + bounds.height / 2);
    }
    private void moveToPosition(final int x, final int y)
    {
        // The pointer moves on the event thread after the layout work already queued. Exceptions,
        // such as the Robot failing to be created in a headless environment, are ignored.
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Robot r = new Robot();
                    r.mouseMove(x, y);
                }
                catch (Exception e)
                {
                    /**/}
            }
        });

    }

    /**
     * Puts an image into the Dictionary that Swing's HTML image views read from the document
     * property "imageCache", keyed by a URL built from the name. An icon that cannot be read is
     * skipped, and a URL that cannot be formed is ignored. The cache is created on first use and
     * shared by later calls on the same document.
     */
    public void setupImageCache(JEditorPane edit, String name)
    {
        ImageIcon       icon = ClassqueSwingUtility.readImageIcon(name);
        if (icon == null)
        {
            return;
        }
        Image           image = icon.getImage();
        
        try
        {
            // The property comes back as Object, so the cast to the typed Dictionary is unchecked.
            @SuppressWarnings("unchecked")
            Dictionary<URL,Image> cache = (Dictionary<URL, Image>) edit.getDocument().getProperty("imageCache");
 
            if (cache == null)
            {
                cache = new Hashtable<URL, Image>();
                edit.getDocument().putProperty("imageCache", cache);
            }
 
            URL u = new URL("http:\\"+name);
            cache.put(u, image);
        }
        catch (MalformedURLException me)
        {}
     }

    @Override
    public void promptForSetup(final StudentClient client, final boolean promptServer, final boolean promptPort, final boolean promptUser, final boolean promptSeat)
    {
        // The dialog is built on the event thread.
        EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                new SetupDialog(client,promptServer,promptPort,promptUser,promptSeat);
            }
        });
    }

    /**
     * Modal dialog that asks only for the settings flagged true, one label and field row each.
     * Because the dialog is modal, its constructor blocks in setVisible until the dialog is
     * disposed. OK and Cancel both dispose it and call finishSetup, so setup goes on either way.
     */
    private class SetupDialog extends JDialog implements ActionListener
    {
        private JTextField              serverField     = null;
        private JTextField              portField       = null;
        private JTextField              userField       = null;
        private JTextField              seatField       = null;
        
        private JButton                 okButton;
        private JButton                 cancelButton;
        private StudentClient           client;
        
        public SetupDialog(StudentClient client, boolean promptServer, boolean promptPort, boolean promptUser, boolean promptSeat)
        {
            super((Frame) null,true);
            this.client = client;
            setTitle("Classque Student Setup");
            
            JPanel              entryPanel = new JPanel();
            // Counts the requested fields so the label grid and the field grid get the same number
            // of rows, which keeps each label beside its field.
            int                 rows = 0;
            if (promptServer)
            {
                rows += 1;
            }
            if (promptPort)
            {
                rows += 1;
            }
            if (promptUser)
            {
                rows += 1;
            }
            if (promptSeat)
            {
                rows += 1;
            }
            JPanel              mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
            
            entryPanel = new JPanel();
            entryPanel.setLayout(new BoxLayout(entryPanel, BoxLayout.X_AXIS));
            JPanel      labelPanel = new JPanel();
            labelPanel.setLayout(new GridLayout(rows,1));
            JPanel      fieldPanel = new JPanel();
            fieldPanel.setLayout(new GridLayout(rows,1));
            
            entryPanel.add(labelPanel);
            entryPanel.add(fieldPanel);
            mainPanel.add(entryPanel);
            
            if (promptServer)
            {
                JLabel     rowLabel = new JLabel("server: ",SwingConstants.RIGHT);
                serverField = new JTextField(30);
                labelPanel.add(rowLabel);
                fieldPanel.add(serverField);
            }
            if (promptPort)
            {
                JLabel     rowLabel = new JLabel("port: ",SwingConstants.RIGHT);
                portField = new JTextField(30);
                labelPanel.add(rowLabel);
                fieldPanel.add(portField);
            }
            if (promptUser)
            {
                JLabel      rowLabel = new JLabel("user: ",SwingConstants.RIGHT);
                userField = new JTextField(30);
                labelPanel.add(rowLabel);
                fieldPanel.add(userField);
            }
            if (promptSeat)
            {
                JLabel      rowLabel = new JLabel("seat: ",SwingConstants.RIGHT);
                seatField = new JTextField(30);
                labelPanel.add(rowLabel);
                fieldPanel.add(seatField);
            }
            
            JPanel          buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
            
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

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == okButton)
            {
                // Blank server or user fields leave the client's values as they were. Port or seat
                // text that does not parse is ignored in the same way.
                if (serverField != null && serverField.getText().trim().length() > 0)
                {
                    client.setServer(serverField.getText().trim());
                }
                if (portField != null)
                {
                    try
                    {
                        int port = Integer.parseInt(portField.getText().trim());
                        client.setPort(port);
                    }
                    catch (NumberFormatException e1)
                    {/**/}
                }
                if (userField != null && userField.getText().trim().length() > 0)
                {
                    client.setUser(userField.getText().trim());
                }
                if (seatField != null)
                {
                    try
                    {
                        int     seat = Integer.parseInt(seatField.getText().trim());
                        client.setSeat(seat);
                    }
                    catch (NumberFormatException e1)
                    {/**/}
                }
                
                dispose();
                client.finishSetup();
            }
            if (e.getSource() == cancelButton)
            {
                dispose();
                client.finishSetup();
            }
        }
    }
    
    private class MyHyperlinkListener implements HyperlinkListener
    {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent event)
        {
            // Acts only on activated links whose description starts with the prefix. The rest is
            // serial:value, so the prefix followed by "42:1" calls setReviewEvaluation(42, 1) and
            // then asks for the reviews again. A missing colon or non-numeric parts throw, and the
            // exception is ignored.
            if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED || 
                    !event.getDescription().startsWith("VVV:;"))
            {
                return;
            }
            
            String      link = event.getDescription().substring("VVV:;".length());
            
            try
            {
                int         ind = link.indexOf(":");
                int         serialNumber = Integer.parseInt(link.substring(0, ind));
                int         value = Integer.parseInt(link.substring(ind+1));
                
                studentClient.setReviewEvaluation(serialNumber, value);

                refreshSeeMyReviews();
            }
            catch (Exception e)
            {
                //  do nothing
            }
        }
    }

    /**
     * Tab header for Reviews: the title label and a small button that moves the panel through
     * undockTab. setDockFlag updates the button's tooltip and arrow direction.
     */
    private class ButtonTabComponent extends JPanel
    {
        private boolean         dockFlag    = true;
        private JButton         button;
        private String          name;
        
        public ButtonTabComponent(String name)
        {
            super(new FlowLayout(FlowLayout.LEFT,0,0));
            this.name = name;
            
            setOpaque(false);

            JLabel          label = new JLabel(name);

            add(label);
            
            label.setBorder(BorderFactory.createEmptyBorder(0,0,0,5)); // pad title
            button = new TabButton();
            add(button);

            setBorder(BorderFactory.createEmptyBorder(2,0,0,0));
        }

        public void setDockFlag(boolean f)
        {
            dockFlag = f;
            
            if (f)
            {
                button.setToolTipText("undock " + name);
            }
            else
            {
                button.setToolTipText("dock " + name);
            }
            
            repaint();
        }

        /**
         * A 17-pixel square button that paints its own arrow. It uses BasicButtonUI with the
         * content area unfilled, so only the arrow and, on hover, the etched border show.
         */
        private class TabButton extends JButton implements ActionListener
        {
            public TabButton()
            {
                int size = 17;
                setPreferredSize(new Dimension(size,size));
                setToolTipText("undock " + name);
                
                //Make the button look the same for all Laf's
                setUI(new BasicButtonUI());
                
                //Make it transparent
                setContentAreaFilled(false);
                
                //No need to be focusable
                setFocusable(false);
                
                setBorder(BorderFactory.createEtchedBorder());
                setBorderPainted(false);
                
                //Show the border while the mouse is over the button
                //we use the same listener for all buttons
                addMouseListener(buttonMouseListener);
                setRolloverEnabled(false);
                
                //Dock or undock the tab by clicking the button
                addActionListener(this);
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                undockTab(name);
            }

            /**
             * Left empty so that a look-and-feel switch does not replace the UI installed in the
             * constructor.
             */
            @Override
            public void updateUI()
            {
                
            }

            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D)g.create();
                
                int     w = getWidth();
                int     h = getHeight();
                
                //offsets depend on the dock state
                int     del = 3;
                int     xoff = 0;
                int     yoff = 0;
                if (dockFlag)
                {
                    xoff = w/4;
                }
                else
                {
                    xoff = -w/4;
                    yoff = -1;
                }
                
                //shift the image for pressed buttons
                if (getModel().isPressed())
                {
                    if (dockFlag)
                    {
                        g2.translate(1,1);
                    }
                    else
                    {
                        g2.translate(-1,-1);
                    }
                }
                
                g2.setStroke(new BasicStroke(2));
                
                //draw the lines
                g2.setColor(Color.BLACK);
                
                // The arrow is drawn in magenta while the model reports rollover.
                if (getModel().isRollover())
                {
                    g2.setColor(Color.MAGENTA);
                }
                if (dockFlag)
                {
                    g2.drawArc(del + xoff, del, w-2*del, h-2*del, 90, 120);
                    g2.drawLine(w/2 + xoff,del,w/2 + xoff, del + 4);
                    g2.drawLine(w/2 + xoff,del,w/2-5 + xoff, del);
                }
                else
                {
                    g2.drawArc(del + xoff, del + yoff, w-2*del, h-2*del, 270, 120);
                    g2.drawLine(w/2 + xoff,w-del + yoff,w/2 + xoff, w-del - 4 + yoff);
                    g2.drawLine(w/2 + xoff,w-del + yoff,w/2 + 5 + xoff, w-del + yoff);
                }
                
                g2.dispose();
            }
        }

        /**
         * This field's initializer runs before the ButtonTabComponent constructor body, so the
         * listener already exists when TabButton is created there. It paints the etched border
         * only while the pointer is over a button.
         */
        private final MouseListener buttonMouseListener = new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                Component component = e.getComponent();
     
                if (component instanceof AbstractButton)
                {
                    AbstractButton button = (AbstractButton) component;
                    button.setBorderPainted(true);
                }
            }
 
            @Override
            public void mouseExited(MouseEvent e)
            {
                Component component = e.getComponent();
 
                if (component instanceof AbstractButton)
                {
                    AbstractButton button = (AbstractButton) component;
                    button.setBorderPainted(false);
                }
            }
        };
    }
}

/*
 * Builds a Swing window that shows one shared text area, an owner and writer header and a chat
 * panel that can be hidden, and switches it between an owner view, a joined view and a teacher
 * view by showing or hiding menu buttons. Public setters may be called from any thread; they queue
 * work on the event dispatch thread through EventQueue.invokeLater, where the private *Local
 * methods update the fields owner, shareName, slaveFlag and inviteFlag, the labels and the menus.
 * User actions from menu buttons, dialog buttons, list picks and typing in the share area are all
 * passed out through the ShareFrameCallback cb with the current owner and share name. One
 * undecorated pop-up dialog is created on first use and refilled for inviting, adding, removing,
 * joining or choosing a new owner, and listType records which of these the dialog was last filled
 * for. The exitOnCancel flag links a forced name or join prompt to the frame, so cancelling that
 * prompt asks the callback to remove the frame.
 */
package edu.solrovex.cs.classque.common;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Caret;

/**
 * A frame holding a shared text area with an optional chat panel. It works as
 * the owner of a share, as a joined ("slave") share, or in teacher mode, where
 * an options menu replaces the remove menu.
 */
public class ShareFrame extends JFrame implements ClassqueValues, ClassqueSwingValues, ActionListener, StringPromptCallback, FloatingDialogCallback, MyJMenuButtonListener {
	/**
	 * Ids passed to StringPrompt and returned in stringFound, where ID_NEW leads to createNewShare
	 * and any other id leads to renameShare.
	 */
	private static final int ID_NEW = 0;
	private static final int ID_RENAME = 1;
	/**
	 * Values for listType; the confirm button in actionPerformed treats LIST_TYPE_REMOVE and
	 * LIST_TYPE_ADD_USERS on their own, and any other value as an invite.
	 */
	private static final int LIST_TYPE_INVITE = 0;
	private static final int LIST_TYPE_REMOVE = 1;
	private static final int LIST_TYPE_ADD_USERS = 2;
	private static final int LIST_TYPE_JOIN = 3;
	private static final int LIST_TYPE_NEW_OWNER = 4;
	/**
	 * Each string is both the menu item text and the key that OptionsListener and
	 * floatingDialogResult compare against, so editing a label also changes which branch it
	 * reaches.
	 */
	private static final String TEACHER_REMOVE_FRAME = "Remove Frame";
	private static final String TEACHER_REMOVE_USER = "Remove Users";
	private static final String TEACHER_REMOVE_ALL_USERS = "Remove All Users";
	private static final String TEACHER_CHANGE_OWNER = "Change Owner";
	private static final String TEACHER_INVITE = "Invite Users";
	private static final String TEACHER_ADD_USER = "Add Users";
	private static final String TEACHER_CHANGE_TITLE = "Change Title";

	/**
	 * The order here sets the item order in both the Options menu and the teacher floating dialog.
	 */
	private static final String[] TEACHER_REMOVE_LIST = {
		TEACHER_REMOVE_FRAME,
		TEACHER_REMOVE_USER,
		TEACHER_REMOVE_ALL_USERS,
		TEACHER_CHANGE_OWNER,
		TEACHER_INVITE,
		TEACHER_ADD_USER,
		TEACHER_CHANGE_TITLE,
	};

	/*
	 * when set, toggling the chat panel swaps the panels instead of
	 * resizing the window.
	 */
	private boolean compressedFlag = false;
	/*
	 * owner of the current share, which may or may not be the current
	 * user.
	 */
	private String owner = null;
	/*
	 * name of the share
	 */
	private String shareName = null;

	/**
	 * Name of the local user; it is compared with chat senders to grey out own messages, and with
	 * a new owner to decide whether this frame takes over the share.
	 */
	private String username;
	private JPanel chatPanel;
	private JTextArea shareArea;
	private JTextArea chatArea;
	private JEditorPane chatHistoryArea;
	/**
	 * HTML table rows without the table wrapper; each chat entry adds one row, and the pane is
	 * given wrapper plus rows again every time, so the text grows until Clear or Refresh empties
	 * it.
	 */
	private String chatHistoryContents = "";
	private JButton chatSendButton, chatRefreshButton, chatClearButton;
	/**
	 * Read only during layout: when false the New button is hidden from the start.
	 */
	private boolean allowCreate;
	private boolean showChat = false;
	private JLabel ownerLabel, nameLabel, writerLabel;
	private JPanel ownerPanel;
	/**
	 * Set to true only in setNewShareLocal; afterwards the Invite/Join button asks for the invite
	 * list instead of the join list.
	 */
	private boolean inviteFlag = false;
	private ShareFrameCallback cb;
	private JDialog inviteDialog = null;
	private JPanel invitePanel, userPanel;
	/**
	 * Rebuilt by each fillInviteDialog call in the order the lists were given; in the two-list
	 * form the active users come first and the invited users follow.
	 */
	private JCheckBox[] inviteCheckboxes;
	/**
	 * Sorted copy of the invited users; the remove prompts read it, so setRemoveInviteList must be
	 * called before them.
	 */
	private ArrayList<String> removeInviteList;

	private JButton inviteDismissButton;
	private JButton inviteClearButton;
	private JButton inviteAllButton;
	private JButton inviteRemoveCheckedButton;
	private TitledBorder inviteTitleBorder, userTitleBorder;
	private JPanel inviteButtonPanel;
	/**
	 * True while this frame shows a share owned by someone else; setJoinedLocal sets it and
	 * setNewShareLocal clears it.
	 */
	private boolean slaveFlag = false;
	private boolean teacherFlag = false;
	private ShareDocumentListener documentListener;
	/**
	 * Unique number for each frame, taken from the static counter below.
	 */
	private int serialNumber;
	private Dimension sharePreferredDimension;
	private JPanel sharePanelHolder;
	private JPanel primary;
	/**
	 * Only stored and returned here, for the callback's use.
	 */
	private boolean pendingAddToMultiple = false;
	private FloatingDialog teacherRemoveDialog = null;
	/**
	 * Picks the header layout: when true a read-only field plus writer label beside the submit
	 * button, when false three small HTML labels.
	 */
	private boolean newLabelFlag = true;
	private JButton submitButton;
	private JTextField ownerField;
	private MyMaximumHeightPanel invitePanelHolder;
	/**
	 * Which list the invite dialog currently holds; the confirm button reads it to pick invite,
	 * add or remove.
	 */
	private int listType = 0;
	private JScrollPane sharePane;
	private JSplitPane mainSplit;
	private JSplitPane chatSplit;
	/**
	 * Chat split divider position saved when the chat is hidden and restored when it is shown
	 * again; -1 means nothing saved yet.
	 */
	private int dividerLocation = -1;

	private MyJMenuButton inviteJoinMenu;
	private MyJMenuButton removeMenu;
	private JMenu optionsMenu;
	private MyJMenuButton killMenu;
	private MyJMenuButton chatMenu;
	private MyJMenuButton newMenu;
	private MyJMenuButton requestWriteMenu;
	/**
	 * Set by forceNew, promptForName, forceJoin and promptForJoin; while set, an aborted join
	 * dialog, a cancelled prompt or an empty name calls cb.removeShare(null, null, this). An
	 * accepted name clears it.
	 */
	private boolean exitOnCancel = false;
	private boolean fromStudent;
	/**
	 * Main split divider position saved on hiding the chat; used only in the new student layout,
	 * where -1 means use 65 percent.
	 */
	private int mainDividerLocation = -1;

	/**
	 * All components are created by setupLayout here, so every other method needs a finished
	 * constructor; the serial number is taken first.
	 */
	public ShareFrame(String username, boolean allowCreate,
			ShareFrameCallback cb, boolean fromStudent) {
		super("Share: " + username);
		ClassqueSwingUtility.setStandardFrameIcon(this);
		this.username = username;
		this.allowCreate = allowCreate;
		this.cb = cb;
		this.fromStudent = fromStudent;
		serialNumber = getNextSerialNumber();
		setupLayout();
	}

	/**
	 * Safe to call off the event thread; the change runs later on it.
	 */
	public void setNewOwner(final String newOwner) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setNewOwnerLocal(newOwner);
			}
		});
	}

	public void setNewName(final String newName) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setNewNameLocal(newName);
			}
		});
	}

	private void setNewOwnerLocal(String newOwner) {
		// A repeated notice for the same owner returns early, so it does not clear the share text
		// or rebuild the menus.
		if (newOwner.equals(owner)) {
			return;
		}
		owner = newOwner;
		// A teacher only relabels. A joined user who becomes owner turns the frame into an owned
		// share, keeping its text; otherwise only the label changes.
		if (teacherFlag) {
			setOwnerLabel(owner);
		} else if (slaveFlag) {
			if (newOwner.equals(username)) {
				// setNewShareLocal empties the share area, so the text is saved first and put
				// back; if the area held "x = 1", it still does afterwards, now editable.
				String text = shareArea.getText();
				setNewShareLocal(shareName);
				shareArea.setText(text);
			} else {
				setOwnerLabel(owner);
			}
		} else {
			// This frame was the owner and someone else took over, so it turns into a joined view
			// of the same share.
			setJoinedLocal(newOwner, shareName);
		}
	}

	/**
	 * shareName is set before setOwnerLabel because, in the single-field header, the owner field
	 * shows "owner: share" built from that field.
	 */
	private void setNewNameLocal(String newName) {
		shareName = newName;
		setOwnerLabel(owner);
		setNameLabel(newName);
	}

	/**
	 * The submit button's tooltip reports submission status; it starts as "not submitted".
	 */
	public void setSubmitString(String s) {
		submitButton.setToolTipText(s);
	}

	public boolean getPendingAddToMultiple() {
		return pendingAddToMultiple;
	}

	public void setPendingAddToMultiple(boolean f) {
		pendingAddToMultiple = f;
	}

	/**
	 * Only relabels the submit button here; the menu change for teachers happens in
	 * setNewShareLocal and setJoinedLocal, which read the flag, so it must be set before those
	 * run.
	 */
	public void setTeacherFlag(boolean f) {
		teacherFlag = f;
		if (f) {
			submitButton.setText("Log");
		}
	}

	/**
	 * Empties and hides the frame and returns its main panel so the caller can place it elsewhere;
	 * dockFrame puts it back.
	 */
	public JPanel removePrimary() {
		getContentPane().removeAll();
		setVisible(false);
		return primary;
	}

	/**
	 * Puts the main panel back into the emptied frame, resizes to fit and shows it.
	 */
	public void dockFrame() {
		getContentPane().removeAll();
		getContentPane().add(primary);
		pack();
		setVisible(true);
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Counter shared by all frames; the first frame gets 1.
	 */
	private static int nextSerialNumber = 1;

	/**
	 * Synchronized, so two frames built at the same time on different threads cannot receive the
	 * same number.
	 */
	private synchronized static int getNextSerialNumber() {
		return nextSerialNumber++;
	}

	public String getShareName() {
		return shareName;
	}

	public String getShareOwner() {
		return owner;
	}

	/**
	 * Builds the menu bar, the hidden header, the share area and the chat panel, then places the
	 * share area and chat in mainSplit and takes the chat out again, so the window starts with the
	 * chat hidden until toggleShowChat adds it back.
	 */
	private void setupLayout() {
		Border textBorder = ClassqueSwingUtility.makeDualBorder(1, 1, 1, 1,
				standardLineBorderColor, 1, 1, 1, 1, standardBackground);

		Border simpleBorder = ClassqueSwingUtility.makeDualBorder(1, 1, 1, 1,
				standardLineBorderColor, 5, 5, 5, 5, standardBackground);

		int chatPreferredWidth = 250;
		int splitType = JSplitPane.VERTICAL_SPLIT;
		int chatSendHeight = 50;
		int chatHistoryHeight = 200;
		sharePreferredDimension = new Dimension(310, 200);

		// For a student frame in the new layout, the chat sits beside the share area rather than
		// below it, with a narrower chat and a taller share area.
		if (ClassqueUtility.useNewStudentGui && fromStudent) {
			chatPreferredWidth = 150;
			splitType = JSplitPane.HORIZONTAL_SPLIT;
			chatSendHeight = 25;
			chatHistoryHeight = 100;
			sharePreferredDimension = new Dimension(310, 250);
		}

		primary = new JPanel();
		// In that student case primary is not put into the content pane here, so the frame shows
		// nothing until dockFrame adds it.
		if (!ClassqueUtility.useNewStudentGui || !fromStudent) {
			getContentPane().add(primary);
		}

		primary.setLayout(new BoxLayout(primary, BoxLayout.Y_AXIS));
		JPanel menuPanel = new MyMinimumHeightPanel();
		menuPanel.setLayout(new GridLayout(1, 1));
		JMenuBar menuBar = new JMenuBar();
		primary.add(menuPanel);
		menuPanel.add(menuBar);

		inviteJoinMenu = new MyJMenuButton("Join", this, menuBar);
		menuBar.add(inviteJoinMenu);
		removeMenu = new MyJMenuButton("Remove", this, menuBar);
		menuBar.add(removeMenu);
		// Remove, Options, Destroy and Request Write start hidden; setNewShareLocal and
		// setJoinedLocal show the set that fits the frame's role.
		removeMenu.setVisible(false);

		optionsMenu = new JMenu("Options");
		menuBar.add(optionsMenu);
		optionsMenu.setVisible(false);

		// Each menu item gets its own OptionsListener that remembers which label it belongs to.
		for (int i = 0; i < TEACHER_REMOVE_LIST.length; i++) {
			JMenuItem item = new JMenuItem(TEACHER_REMOVE_LIST[i]);
			item.addActionListener(new OptionsListener(
					TEACHER_REMOVE_LIST[i], this));
			optionsMenu.add(item);
		}

		killMenu = new MyJMenuButton("Destroy", this, menuBar);
		menuBar.add(killMenu);
		killMenu.setVisible(false);

		newMenu = new MyJMenuButton("New", this, menuBar);
		menuBar.add(newMenu);
		if (!allowCreate) {
			newMenu.setVisible(false);
		}

		requestWriteMenu = new MyJMenuButton("Request Write", this, menuBar);
		requestWriteMenu.setVisible(false);
		menuBar.add(requestWriteMenu);

		// The glue pushes the Show Chat button to the right end of the bar.
		menuBar.add(Box.createHorizontalGlue());
		chatMenu = new MyJMenuButton("Show Chat", this, menuBar);
		menuBar.add(chatMenu);

		ownerPanel = ClassqueSwingUtility.makeMinHeightHorizontalBoxPanel();
		submitButton = new MyJButton("Submit");
		submitButton.setToolTipText("not submitted");
		submitButton.addActionListener(this);
		// With right-to-left orientation a line-axis BoxLayout puts the first added component at
		// the right, so the submit button sits at the right edge and the owner field and writer
		// label at the left.
		if (newLabelFlag) {
			ownerPanel
					.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			ownerPanel.setLayout(new BoxLayout(ownerPanel, BoxLayout.LINE_AXIS));
			ownerLabel = new JLabel("");
			ownerField = new JTextField(1);
			ownerField.setEditable(false);
			ownerField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			nameLabel = new JLabel("");
			writerLabel = new JLabel("");
			JPanel ownerHolder = ClassqueSwingUtility.makeVerticalBoxPanel();
			ownerHolder.add(ownerField);
			ownerHolder.add(writerLabel);
			ownerPanel.add(Box.createHorizontalStrut(5));
			ownerPanel.add(submitButton);
			ownerPanel.add(Box.createHorizontalStrut(10));
			ownerPanel.add(Box.createHorizontalGlue());
			ownerPanel.add(ownerHolder);
			ownerPanel.add(Box.createHorizontalStrut(5));
		} else {
			ownerLabel = new MySmallLabel("");
			nameLabel = new MySmallLabel("");
			writerLabel = new MySmallLabel("");
			ownerPanel.add(Box.createHorizontalStrut(10));
			ownerPanel.add(ownerLabel);
			ownerPanel.add(Box.createHorizontalGlue());
			ownerPanel.add(writerLabel);
			ownerPanel.add(Box.createHorizontalGlue());
			ownerPanel.add(nameLabel);
			ownerPanel.add(Box.createHorizontalStrut(10));
		}
		primary.add(ownerPanel);
		// The header stays hidden until a share is created or joined.
		ownerPanel.setVisible(false);

		shareArea = new JTextArea(1, 1);
		shareArea.setFont(ClassqueSwingUtility.monospacedFont);
		// The share area starts read-only; the role methods and Request Write change this.
		setShareAreaEditable(false);
		documentListener = new ShareDocumentListener();
		// The listener sends local edits out through the callback; see ShareDocumentListener.
		shareArea.getDocument().addDocumentListener(documentListener);
		sharePane = new JScrollPane(shareArea);
		sharePanelHolder = new JPanel();
		sharePanelHolder.setBorder(textBorder);
		sharePanelHolder.setLayout(new GridLayout(1, 1));
		sharePanelHolder.setPreferredSize(sharePreferredDimension);
		sharePanelHolder.add(sharePane);

		// the chat view
		chatPanel = new JPanel();
		chatPanel.setLayout(new GridLayout(1, 1));
		chatPanel.setBorder(textBorder);
		JPanel chatSendPanel = ClassqueSwingUtility.makeVerticalBoxPanel();
		chatSendPanel.setBorder(BorderFactory.createTitledBorder(simpleBorder,
				"Chat"));
		JPanel chatHistoryPanel = ClassqueSwingUtility.makeVerticalBoxPanel();

		chatArea = new JTextArea(1, 1);
		chatArea.setEditable(false);
		JScrollPane pane = new JScrollPane(chatArea);

		JPanel chatTempPanelHolder = new JPanel();
		chatTempPanelHolder.setLayout(new GridLayout(1, 1));
		chatTempPanelHolder.setPreferredSize(new Dimension(
				chatPreferredWidth, chatSendHeight));
		chatTempPanelHolder.add(pane);
		chatSendPanel.add(chatTempPanelHolder);
		chatSendPanel.add(Box.createVerticalStrut(5));

		chatSendButton = new MyJButton("Send");
		chatSendButton.addActionListener(this);
		JPanel chatPanelButtons = ClassqueSwingUtility
				.makeMinHeightHorizontalBoxPanel();
		chatPanelButtons.add(Box.createHorizontalStrut(10));
		chatPanelButtons.add(Box.createHorizontalGlue());
		chatPanelButtons.add(Box.createHorizontalStrut(10));
		chatPanelButtons.add(chatSendButton);
		chatPanelButtons.add(Box.createHorizontalStrut(10));
		chatSendPanel.add(chatPanelButtons);

		chatHistoryArea = new JEditorPane("text/html", "");
		chatHistoryArea.setEditable(false);
		pane = new JScrollPane(chatHistoryArea);

		JPanel historyTempPanelHolder = new JPanel();
		historyTempPanelHolder.setLayout(new GridLayout(1, 1));
		historyTempPanelHolder.setBorder(BorderFactory.createTitledBorder(
				simpleBorder, "History"));
		historyTempPanelHolder.setPreferredSize(new Dimension(
				chatPreferredWidth, chatHistoryHeight));
		historyTempPanelHolder.add(pane);

		chatHistoryPanel.add(historyTempPanelHolder);
		chatHistoryPanel.add(Box.createVerticalStrut(5));
		chatRefreshButton = new MyJButton("Refresh");
		chatRefreshButton.addActionListener(this);
		chatClearButton = new MyJButton("Clear");
		chatClearButton.addActionListener(this);
		JPanel chatHistoryButtons = ClassqueSwingUtility
				.makeMinHeightHorizontalBoxPanel();
		chatHistoryButtons.add(Box.createHorizontalStrut(2));
		chatHistoryButtons.add(chatRefreshButton);
		chatHistoryButtons.add(Box.createHorizontalStrut(2));
		chatHistoryButtons.add(Box.createHorizontalGlue());
		chatHistoryButtons.add(Box.createHorizontalStrut(2));
		chatHistoryButtons.add(chatClearButton);
		chatHistoryButtons.add(Box.createHorizontalStrut(2));
		chatHistoryPanel.add(chatHistoryButtons);
		chatHistoryPanel.add(Box.createVerticalStrut(5));
		// Inside the chat panel, the send area is above the history area.
		JSplitPane sPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				chatSendPanel, chatHistoryPanel);
		chatSplit = sPane;
		chatPanel.add(sPane);

		JSplitPane sPane1 = new JSplitPane(splitType, sharePanelHolder,
				chatPanel);
		mainSplit = sPane1;

		// A zero-width divider plus removing the chat panel leaves only the share area visible at
		// start.
		mainSplit.setDividerSize(0);
		mainSplit.remove(chatPanel);
		JPanel sPanel = new JPanel();
		sPanel.setLayout(new GridLayout(1, 1));
		sPanel.add(sPane1);
		primary.add(sPanel);
		pack();
	}

	/**
	 * Ties caret visibility to editability, so a read-only area shows no caret.
	 */
	private void setShareAreaEditable(boolean f) {
		shareArea.setEditable(f);
		Caret caret = shareArea.getCaret();
		caret.setVisible(f);
	}

	/**
	 * A visible caret keeps its blink timer running after the frame is gone, and that timer would
	 * keep the program from ending, so the caret is stopped first.
	 */
	@Override
	public void dispose() {
		setShareAreaEditable(false);
		super.dispose();
	}

	/*
	 * records whether the frame is shown in compressed form.
	 */
	public void setCompressed(boolean f) {
		// Only records the flag; toggleShowChat reads it on the next toggle and the current layout
		// is not rearranged.
		if (compressedFlag == f) {
			return;
		}
		compressedFlag = f;
	}

	/*
	 * shows the list of users that can be invited.
	 */
	public void setInviteList(ArrayList<String> list) {
		// An empty list opens no dialog; the caller's list is sorted in place.
		if (list.size() == 0) {
			return;
		}
		Collections.sort(list);
		promptForInviteLater(list);
	}

	/*
	 * shows the list of users that can be added.
	 */
	public void setAddUserList(ArrayList<String> list) {
		if (list.size() == 0) {
			return;
		}
		Collections.sort(list);
		promptForAddUserLater(list);
	}

	/*
	 * receives a list of users in the "invited" category.
	 */
	public void setRemoveInviteList(ArrayList<String> list) {
		// Copies the list before sorting, so the caller's list keeps its order.
		removeInviteList = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			removeInviteList.add(list.get(i));
		}
		Collections.sort(removeInviteList);
	}

	/*
	 * shows the list of active users that can be removed.
	 */
	public void setRemoveUserList(final ArrayList<String> list) {
		// Sorting and the dialog both run on the event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				Collections.sort(list);
				promptForRemoveList(list);
			}
		});
	}

	/*
	 * for asynchronous operation.
	 */
	private void promptForInviteLater(final ArrayList<String> list) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				Collections.sort(list);
				promptForInviteList(list);
			}
		});
	}

	/*
	 * for asynchronous request to add a list of users.
	 */
	private void promptForAddUserLater(final ArrayList<String> list) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				Collections.sort(list);
				promptForAddUserList(list);
			}
		});
	}

	/**
	 * The dialog is created on first use and reused later; if both lists are empty nothing is
	 * shown, although the dialog may already have been created.
	 */
	private void promptForRemoveList(ArrayList<String> userList) {
		if (inviteDialog == null) {
			inviteDialog = makeInviteDialog();
		}
		if ((userList.size() + removeInviteList.size()) == 0) {
			return;
		}
		inviteRemoveCheckedButton.setVisible(true);
		fillInviteDialog(userList, "active users", removeInviteList,
				"invited users");
		// The dialog opens at the Remove button's screen position.
		Point p = ClassqueSwingUtility.getAbsoluteLocation(removeMenu);
		inviteDialog.setLocation(p.x, p.y);
		listType = LIST_TYPE_REMOVE;
		inviteRemoveCheckedButton.setText("Remove Checked");
		// Sizing and showing run in a later event, after the fill above.
		fixInviteDialogLater();
	}

	/**
	 * Same as promptForRemoveList but public and run on the caller's thread; removeInviteList must
	 * already be set.
	 */
	public void promptForTeacherRemoveUserList(ArrayList<String> userList) {
		if (inviteDialog == null) {
			inviteDialog = makeInviteDialog();
		}
		if ((userList.size() + removeInviteList.size()) == 0) {
			return;
		}
		inviteRemoveCheckedButton.setVisible(true);
		fillInviteDialog(userList, "active users", removeInviteList,
				"invited users");
		inviteRemoveCheckedButton.setText("Remove Checked");
		Point p = ClassqueSwingUtility.getAbsoluteLocation(removeMenu);
		inviteDialog.setLocation(p.x, p.y);
		listType = LIST_TYPE_REMOVE;
		fixInviteDialogLater();
	}

	/**
	 * Shows one clickable name per user, with no checkboxes; a press on a name picks the new owner
	 * through TeacherNewOwnerListener.
	 */
	public void promptForTeacherRemoveOwnerList(ArrayList<String> userList) {
		if (inviteDialog == null) {
			inviteDialog = makeInviteDialog();
		}
		if (userList.size() == 0) {
			return;
		}
		inviteRemoveCheckedButton.setVisible(false);
		fillInviteDialogTeacherNewOwner(userList);
		Point p = ClassqueSwingUtility.getAbsoluteLocation(removeMenu);
		inviteDialog.setLocation(p.x, p.y);
		listType = LIST_TYPE_NEW_OWNER;
		fixInviteDialogLater();
	}

	/**
	 * Anchored at the Invite/Join button, with its confirm button labelled for inviting.
	 */
	private void promptForInviteList(ArrayList<String> list) {
		if (inviteDialog == null) {
			inviteDialog = makeInviteDialog();
		}
		inviteRemoveCheckedButton.setVisible(true);
		inviteRemoveCheckedButton.setText("Invite Checked");
		fillInviteDialog(list, "check users to invite");
		Point p = ClassqueSwingUtility.getAbsoluteLocation(inviteJoinMenu);
		inviteDialog.setLocation(p.x, p.y);
		listType = LIST_TYPE_INVITE;
		fixInviteDialogLater();
	}

	/**
	 * fillInviteDialog sets the invite label and LIST_TYPE_INVITE, so the add label and listType
	 * are set after it; swapping the order would make the button invite instead of add.
	 */
	private void promptForAddUserList(ArrayList<String> list) {
		if (inviteDialog == null) {
			inviteDialog = makeInviteDialog();
		}
		inviteRemoveCheckedButton.setVisible(true);
		fillInviteDialog(list, "check users to add");
		inviteRemoveCheckedButton.setText("Add Checked");
		Point p = ClassqueSwingUtility.getAbsoluteLocation(inviteJoinMenu);
		inviteDialog.setLocation(p.x, p.y);
		listType = LIST_TYPE_ADD_USERS;
		fixInviteDialogLater();
	}

	/**
	 * The join list has no checkboxes, so the confirm button is hidden; a press on an entry joins
	 * directly.
	 */
	private void setJoinListLocal(ArrayList<String> tokens) {
		if (inviteDialog == null) {
			inviteDialog = makeInviteDialog();
		}
		inviteRemoveCheckedButton.setVisible(false);
		fillInviteDialogJoin(tokens);
		Point p = ClassqueSwingUtility.getAbsoluteLocation(inviteJoinMenu);
		inviteDialog.setLocation(p.x, p.y);
		listType = LIST_TYPE_JOIN;
		fixInviteDialogLater();
	}

	/**
	 * Same as above, but placed at the given screen coordinates instead of at the Invite/Join
	 * button.
	 */
	private void setJoinListLocal(ArrayList<String> tokens, int x, int y) {
		if (inviteDialog == null) {
			inviteDialog = makeInviteDialog();
		}
		inviteRemoveCheckedButton.setVisible(false);
		fillInviteDialogJoin(tokens);
		inviteDialog.setLocation(x, y);
		listType = LIST_TYPE_JOIN;
		fixInviteDialogLater();
	}

	/*
	 * limits the dialog's list height so that it fits on the screen.
	 */
	private void fixInviteDialog() {
		int bottomPad = 5;
		bottomPad = 50;
		inviteDialog.pack();
		Rectangle inviteBounds = inviteDialog.getBounds();
		Rectangle holderBounds = invitePanelHolder.getBounds();
		Toolkit tk = Toolkit.getDefaultToolkit();
		// Without a toolkit the method returns before setVisible, so the dialog stays hidden.
		if (tk == null) {
			return;
		}
		int h = tk.getScreenSize().height;
		int bh = (inviteBounds.height - holderBounds.height) - holderBounds.y;
		int maxPanel = h - bh - holderBounds.y - inviteBounds.y - bottomPad;
		if (maxPanel > 100) {
			invitePanelHolder.setMaximumHeight(maxPanel);
			invitePanelHolder.invalidate();
			inviteDialog.pack();
		} else {
			invitePanelHolder.setMaximumHeight(400);
			invitePanelHolder.invalidate();
			inviteDialog.pack();
			Rectangle newBounds = inviteDialog.getBounds();
			ClassqueSwingUtility.setFrameLocation(inviteDialog,
					inviteBounds.x, (inviteBounds.y - newBounds.height)
							+ inviteJoinMenu.getBounds().height);
		}
		inviteDialog.setVisible(true);
	}

	/**
	 * Runs fixInviteDialog in a later event, after events already queued by the fill methods.
	 */
	private void fixInviteDialogLater() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				fixInviteDialog();
			}

		});
	}

	/**
	 * Builds the undecorated dialog: two titled lists (users and invited) in one scroll pane
	 * inside a holder capped at 400 pixels, with Abort, Clear, All and a confirm button that all
	 * report to actionPerformed. The fill methods set the titles and the confirm label.
	 */
	private JDialog makeInviteDialog() {
		Border textBorder = ClassqueSwingUtility.makeTripleBorder(1,
				standardLineBorderColor, 10, darkerBackground, 1);
		Border simpleBorder = ClassqueSwingUtility.makeDualBorder(1, 1, 1, 1,
				standardLineBorderColor, 5, 5, 5, 5, standardBackground);
		JDialog dialog = new JDialog(this);
		dialog.setUndecorated(true);
		JPanel primary = new JPanel();
		primary.setLayout(new GridLayout(1, 1));
		dialog.getContentPane().add(primary);
		JPanel mainPanel = ClassqueSwingUtility.makeVerticalBoxPanel();
		mainPanel.setBorder(textBorder);
		primary.add(mainPanel);
		invitePanel = ClassqueSwingUtility.makeVerticalBoxPanel();
		inviteTitleBorder = BorderFactory.createTitledBorder(simpleBorder, "xx");
		invitePanel.setBorder(inviteTitleBorder);
		invitePanelHolder = new MyMaximumHeightPanel(400);
		invitePanelHolder.setLayout(new GridLayout(1, 1));
		userPanel = ClassqueSwingUtility.makeVerticalBoxPanel();
		userTitleBorder = BorderFactory.createTitledBorder(simpleBorder, "xx");
		userPanel.setBorder(userTitleBorder);
		mainPanel.add(userPanel);

		JPanel inviteUserPanel = ClassqueSwingUtility.makeVerticalBoxPanel();
		inviteUserPanel.add(invitePanel);
		inviteUserPanel.add(userPanel);
		JScrollPane pane = new JScrollPane(inviteUserPanel);
		invitePanelHolder.add(pane);

		mainPanel.add(invitePanelHolder);
		mainPanel.add(invitePanelHolder);
		inviteDismissButton = new MyJButton("Abort");
		inviteDismissButton.addActionListener(this);
		inviteRemoveCheckedButton = new MyJButton("Remove Checked .....");
		inviteRemoveCheckedButton.addActionListener(this);
		inviteClearButton = new MyJButton("Clear");
		inviteClearButton.addActionListener(this);
		inviteAllButton = new MyJButton("All");
		inviteAllButton.addActionListener(this);

		inviteButtonPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
		inviteButtonPanel.add(Box.createHorizontalStrut(5));
		inviteButtonPanel.add(inviteDismissButton);
		inviteButtonPanel.add(Box.createHorizontalStrut(10));
		inviteButtonPanel.add(inviteClearButton);
		inviteButtonPanel.add(Box.createHorizontalStrut(10));
		inviteButtonPanel.add(inviteAllButton);
		inviteButtonPanel.add(Box.createHorizontalStrut(10));
		inviteButtonPanel.add(Box.createHorizontalGlue());
		inviteButtonPanel.add(Box.createHorizontalStrut(10));
		inviteButtonPanel.add(inviteRemoveCheckedButton);
		inviteButtonPanel.add(Box.createHorizontalStrut(5));
		mainPanel.add(Box.createVerticalStrut(5));
		mainPanel.add(inviteButtonPanel);
		mainPanel.add(Box.createVerticalStrut(5));

		new ComponentMover(dialog);
		return dialog;
	}

	/**
	 * The Clear and All buttons are hidden because there are no checkboxes. A trailing unpaired
	 * entry is skipped: for ["ann", "notes", "bob", "lab", "x"] the loop runs for i = 0 and 2,
	 * giving "ann: notes" and "bob: lab".
	 */
	private void fillInviteDialogJoin(ArrayList<String> list) {
		invitePanel.removeAll();
		inviteAllButton.setVisible(false);
		inviteClearButton.setVisible(false);
		inviteTitleBorder.setTitle("choose a share to join");
		userPanel.setVisible(false);
		invitePanel.setVisible(true);
		Border buttonPanelBorder = ClassqueSwingUtility.makeTripleBorder(2,
				standardBackground, 1,
				standardLineBorderColor, 2);
		listType = LIST_TYPE_JOIN;
		// entries come in pairs: owner, then share name
		for (int i = 0; i < (list.size()) - 1; i = i + 2) {
			JPanel panel = ClassqueSwingUtility.makeHorizontalBoxPanel();
			panel.add(Box.createHorizontalStrut(10));
			JLabel label = new JLabel(list.get(i) + ": " + list.get(i + 1));
			label.addMouseListener(new JoinListener(list.get(i), list.get(i + 1)));
			panel.add(label);
			panel.add(Box.createHorizontalStrut(100));
			panel.add(Box.createHorizontalGlue());
			panel.setBorder(buttonPanelBorder);
			invitePanel.add(panel);
		}
		inviteDialog.pack();
	}

	/**
	 * Only the first panel is used; the user panel is hidden.
	 */
	private void fillInviteDialogTeacherNewOwner(ArrayList<String> list) {
		invitePanel.removeAll();
		inviteTitleBorder.setTitle("choose a new owner");
		userPanel.setVisible(false);
		invitePanel.setVisible(true);
		Border buttonPanelBorder = ClassqueSwingUtility.makeTripleBorder(2,
				standardBackground, 1,
				standardLineBorderColor, 2);
		listType = LIST_TYPE_NEW_OWNER;
		for (int i = 0; i < list.size(); i++) {
			JPanel panel = ClassqueSwingUtility.makeHorizontalBoxPanel();
			panel.add(Box.createHorizontalStrut(10));
			JLabel label = new JLabel(list.get(i));
			label.addMouseListener(new TeacherNewOwnerListener(list.get(i)));
			panel.add(label);
			panel.add(Box.createHorizontalStrut(100));
			panel.add(Box.createHorizontalGlue());
			panel.setBorder(buttonPanelBorder);
			invitePanel.add(panel);
		}
		inviteDialog.pack();
	}

	/**
	 * Single-list form for invite and add; it hides the user panel and resets the confirm label
	 * and listType to invite, which promptForAddUserList then overrides.
	 */
	private void fillInviteDialog(ArrayList<String> list, String s) {
		invitePanel.removeAll();
		inviteCheckboxes = new JCheckBox[list.size()];
		inviteAllButton.setVisible(true);
		inviteClearButton.setVisible(true);
		inviteTitleBorder.setTitle(s);
		userPanel.setVisible(false);
		invitePanel.setVisible(true);
		inviteRemoveCheckedButton.setText("Invite Checked");
		listType = LIST_TYPE_INVITE;

		for (int i = 0; i < list.size(); i++) {
			JPanel panel = ClassqueSwingUtility.makeHorizontalBoxPanel();
			panel.add(Box.createHorizontalStrut(5));
			inviteCheckboxes[i] = new JCheckBox(list.get(i));
			panel.add(inviteCheckboxes[i]);
			panel.add(Box.createHorizontalGlue());
			invitePanel.add(panel);
		}
		inviteDialog.pack();
	}

	/**
	 * Two-list form for removal; a panel whose list is empty is hidden. Checkbox indexes run over
	 * both lists: with 2 active users and 3 invited users the array has 5 entries, the invited
	 * ones at 2, 3 and 4.
	 */
	private void fillInviteDialog(ArrayList<String> userList, String userTitle,
			ArrayList<String> inviteList, String inviteTitle) {
		invitePanel.removeAll();
		userPanel.removeAll();
		inviteAllButton.setVisible(true);
		inviteClearButton.setVisible(true);
		invitePanel.setVisible(inviteList.size() > 0);
		userPanel.setVisible(userList.size() > 0);
		inviteTitleBorder.setTitle(inviteTitle);
		userTitleBorder.setTitle(userTitle);
		inviteRemoveCheckedButton.setText("Remove Checked");
		listType = LIST_TYPE_REMOVE;
		inviteCheckboxes = new JCheckBox[userList.size() + inviteList.size()];

		for (int i = 0; i < userList.size(); i++) {
			JPanel panel = ClassqueSwingUtility.makeHorizontalBoxPanel();
			panel.add(Box.createHorizontalStrut(5));
			inviteCheckboxes[i] = new JCheckBox(userList.get(i));
			panel.add(inviteCheckboxes[i]);
			panel.add(Box.createHorizontalGlue());
			userPanel.add(panel);
		}
		for (int i = 0; i < inviteList.size(); i++) {
			JPanel panel = ClassqueSwingUtility.makeHorizontalBoxPanel();
			panel.add(Box.createHorizontalStrut(5));
			inviteCheckboxes[i + userList.size()] = new JCheckBox(inviteList
					.get(i));
			panel.add(inviteCheckboxes[i + userList.size()]);
			panel.add(Box.createHorizontalGlue());
			invitePanel.add(panel);
		}
		inviteDialog.pack();
	}

	private String escapeHtml(String s) {
		if (s == null) {
			return s;
		}
		// & is replaced first, so the &lt; and &gt; produced next are not escaped a second time.
		// Null is returned unchanged.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/*
	 * converts the line break marker and spaces into html.
	 */
	private String fixChatContents(String s) {
		// Escaping must come before the backtick becomes <br>, or the inserted tag would be
		// escaped too. Example: "a < b`c" becomes "a&nbsp;&lt;&nbsp;b<br>c".
		s = escapeHtml(s);
		s = s.replace("`", "<br>");
		s = s.replace(" ", "&nbsp;");
		return s;
	}

	/**
	 * Appends one table row: the sender in bold, the escaped text beside it, and both grey when
	 * the sender is the local user. The whole history is set again each time.
	 */
	private void addChatEntryLocal(String sender, String contents) {
		String header = "<table>\n";
		String footer = "</table>";
		String myFont = "<font color = #808080>";

		String senderEntry = "<b>" + escapeHtml(sender) + ":</b>";
		String contentsEntry = fixChatContents(contents);
		if (sender.equals(username)) {
			senderEntry = "<b>" + myFont + escapeHtml(sender) + ":</font></b>";
			contentsEntry = myFont + contentsEntry + "</font>";
		}
		String entry = "<tr><td valign=\"top\">" + senderEntry + "</td><td>"
				+ contentsEntry + "</td></tr>\n";
		chatHistoryContents = chatHistoryContents + entry;
		chatHistoryArea.setText(header + chatHistoryContents + footer);
	}

	/**
	 * The owner parameter here is the chat sender, not the share owner.
	 */
	public void addChatEntry(final String owner, final String contents) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				addChatEntryLocal(owner, contents);
			}
		});
	}

	/**
	 * The listener is muted around setText so the incoming text is not sent back through
	 * shareAreaChanged; a joined user also loses any local write access and Request Write is
	 * offered again.
	 */
	public void setSharedText(final String s) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				documentListener.setInhibitUpdate(true);
				shareArea.setText(s);
				if (slaveFlag) {
					setShareAreaEditable(false);
					requestWriteMenu.setEnabled(true);
					requestWriteMenu.setText("Request Write");
				}
				documentListener.setInhibitUpdate(false);
			}
		});
	}

	/**
	 * The writer label returns to the owner; the update is queued on the event thread.
	 */
	public void resetWriter() {
		setWriter(owner);
	}

	public void setWriter(final String s) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setWriterLabel(s);
			}
		});
	}

	public void setNewShare(final String s) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setNewShareLocal(s);
			}
		});
	}

	public void setJoined(final String owner, final String name) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setJoinedLocal(owner, name);
			}
		});
	}

	public void setJoinList(final ArrayList<String> tokens) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setJoinListLocal(tokens);
			}
		});
	}

	public void setJoinList(final ArrayList<String> tokens, final int x,
			final int y) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setJoinListLocal(tokens, x, y);
			}
		});
	}

	/**
	 * Reopens the name prompt with the rejected name filled in; the answer comes back to
	 * stringFound as ID_NEW.
	 */
	public void duplicateShareError(String name) {
		Point p = ClassqueSwingUtility.getAbsoluteLocation(newMenu);
		new StringPrompt(this, ID_NEW,
				"Name already exists, try again", name, p.x, p.y, 30, this);
	}

	/**
	 * A teacher gets the owner-style view from setNewShareLocal, which sets owner to the local
	 * user, so the real owner is written after that call and not before.
	 */
	private void setJoinedLocal(String owner, String name) {
		if (teacherFlag) {
			setNewShareLocal(name);
			this.owner = owner;
			setOwnerLabel(owner);
			setWriterLabel(owner);
			// Asks the callback for the share's current text.
			cb.refreshShareArea(owner, shareName);
			pack();
			return;
		}
		// A joined user sees Request Write and Remove, while New, Invite/Join and Destroy are
		// hidden and the share area is read-only.
		this.owner = owner;
		setNameLabel(name);
		shareName = name;
		setOwnerLabel(owner);
		setWriterLabel(owner);
		ownerPanel.setVisible(true);
		newMenu.setVisible(false);
		setWriterLabel(owner);
		requestWriteMenu.setVisible(true);
		removeMenu.setVisible(true);
		inviteJoinMenu.setVisible(false);
		killMenu.setVisible(false);
		slaveFlag = true;
		chatArea.setEditable(true);
		setShareAreaEditable(false);
		shareArea.setText("");
		primary.invalidate();
		primary.validate();
		cb.refreshShareArea(owner, shareName);
		// From now on the window's close button does nothing.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		pack();
	}

	private void setWriterLabel(String s) {
		if (newLabelFlag) {
			writerLabel.setText("writer: " + s);
		} else {
			writerLabel
					.setText("<html><table><tr><td align=center>writer</td></tr><tr><td align=center>"
							+ s + "</td></tr>");
		}
	}

	/**
	 * The single-field form uses the shareName field, not the parameter, so shareName must be
	 * current: owner "ann" and share "lab" give "ann: lab".
	 */
	private void setOwnerLabel(String s) {
		if (newLabelFlag) {
			ownerField.setText(s + ": " + shareName);
		} else {
			ownerLabel.setText("<html><table><tr><td>owner</td></tr><tr><td>"
					+ s + "</td></tr>");
		}
	}

	/**
	 * Tells the callback that the name changed; a null callback is skipped.
	 */
	private void setNameLabel(String s) {
		nameLabel
				.setText("<html><table><tr><td align=\"right\">name</td></tr><tr><td align=\"right\">"
						+ s + "</td></tr>");
		if (cb != null) {
			cb.shareNameChanged();
		}
	}

	/**
	 * Turns the frame into the local user's own share: the user becomes owner and writer, the area
	 * is emptied and made editable, Invite and Destroy appear, and teachers get Options in place
	 * of Remove with Invite hidden.
	 */
	private void setNewShareLocal(String s) {
		setNameLabel(s);
		shareName = s;
		setOwnerLabel(username);
		ownerPanel.setVisible(true);
		owner = username;
		setWriterLabel(owner);
		newMenu.setVisible(false);
		newMenu.setEnabled(true);
		removeMenu.setVisible(true);
		inviteJoinMenu.setText("Invite");
		slaveFlag = false;
		killMenu.setVisible(true);
		inviteJoinMenu.setVisible(!teacherFlag);
		if (teacherFlag) {
			removeMenu.setVisible(false);
			optionsMenu.setVisible(true);
		}
		inviteFlag = true;
		chatArea.setEditable(true);
		setShareAreaEditable(true);
		shareArea.setText("");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		primary.invalidate();
		primary.validate();
		pack();
	}

	/**
	 * Any earlier floating dialog is disposed first, so only one is open; the chosen label comes
	 * back in floatingDialogResult.
	 */
	private void showTeacherRemoveDialog() {
		if (teacherRemoveDialog != null) {
			teacherRemoveDialog.dispose();
		}
		Point p = ClassqueSwingUtility.getAbsoluteBottomPosition(removeMenu);
		teacherRemoveDialog = new FloatingDialog(
				1, this, p.x, p.y, true, true,
				TEACHER_REMOVE_LIST, this);
	}

	/**
	 * Dispatches on the chosen label the same way OptionsListener does, except that Remove All
	 * Users calls the callback here without the confirm dialog.
	 */
	@Override
	public void floatingDialogResult(int id, int n, String s) {
		if (cb == null) {
			return;
		}
		if (s.equals(TEACHER_REMOVE_FRAME)) {
			cb.removeShare(owner, shareName, this);
		} else if (s.equals(TEACHER_REMOVE_USER)) {
			cb.getRemoveList(1, this);
		} else if (s.equals(TEACHER_REMOVE_ALL_USERS)) {
			cb.removeAllUsers(this);
		} else if (s.equals(TEACHER_CHANGE_OWNER)) {
			cb.getRemoveList(2, this);
		} else if (s.equals(TEACHER_INVITE)) {
			cb.getInviteList(this);
		} else if (s.equals(TEACHER_ADD_USER)) {
			cb.getAddList(this);
		} else if (s.equals(TEACHER_CHANGE_TITLE)) {
			Point p = ClassqueSwingUtility.getAbsoluteLocation(removeMenu);
			new StringPrompt(this, ID_RENAME,
					"Enter a new name for this share", "", p.x, p.y, 30, this);
		}
	}

	/**
	 * In compressed mode the split holds one panel at a time and the two are swapped. Otherwise,
	 * on showing, the share area's minimum size is set to its current size so pack enlarges the
	 * window instead of shrinking the share area, and that minimum is cleared after pack. The chat
	 * divider is set before and after pack because pack can move it. On hiding, both divider
	 * positions are saved and the share area's preferred size is set to its current size, so pack
	 * shrinks the window to just the share area.
	 */
	private void toggleShowChat() {
		showChat = !showChat;
		if (showChat) {
			chatMenu.setText("Hide Chat");
		} else {
			chatMenu.setText("Show Chat");
		}
		if (compressedFlag) {
			mainSplit.setDividerSize(0);
			if (showChat) {
				mainSplit.setRightComponent(chatPanel);
				mainSplit.remove(sharePanelHolder);
			} else {
				mainSplit.setLeftComponent(sharePanelHolder);
				mainSplit.remove(chatPanel);
			}
		} else {
			if (showChat) {
				mainSplit.setDividerSize(10);
				Dimension dim = sharePanelHolder.getSize();
				sharePanelHolder.setMinimumSize(dim);
				mainSplit.setRightComponent(chatPanel);
				if (fromStudent && ClassqueUtility.useNewStudentGui) {
					if (mainDividerLocation != -1) {
						mainSplit.setDividerLocation(mainDividerLocation);
					} else {
						// The first time, in the student layout, the divider goes to 65 percent of
						// the split, giving the share area about two thirds of the space.
						mainSplit.setDividerLocation(0.65);
					}
				}
				System.out.println("Setting divider location to "
						+ dividerLocation);
				if (dividerLocation != -1) {
					chatSplit.setDividerLocation(dividerLocation);
				}
				pack();
				sharePanelHolder.setMinimumSize(null);
				if (dividerLocation != -1) {
					chatSplit.setDividerLocation(dividerLocation);
				}
			} else {
				mainDividerLocation = mainSplit.getDividerLocation();
				dividerLocation = chatSplit.getDividerLocation();
				mainSplit.setDividerSize(0);
				Dimension dim = sharePanelHolder.getSize();
				mainSplit.remove(chatPanel);
				sharePanelHolder.setPreferredSize(dim);
				pack();
			}
		}
	}

	/**
	 * Independent checks on the event source; since the source is one object, at most one branch
	 * runs.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		// The typed text is cleared and sent as it is, even when empty.
		if (source == chatSendButton) {
			String s = chatArea.getText();
			chatArea.setText("");
			if (cb != null) {
				cb.sendChat(owner, shareName, s);
			}
		}
		if (source == chatClearButton) {
			chatHistoryArea.setText("");
			chatHistoryContents = "";
		}
		// The history is emptied before asking for a refresh, so entries sent again by the
		// callback are not added after the old copies.
		if (source == chatRefreshButton) {
			chatHistoryArea.setText("");
			chatHistoryContents = "";
			if (cb != null) {
				cb.refreshChat(owner, shareName);
			}
		}
		if (source == submitButton) {
			if (cb != null) {
				cb.submitShare(this);
			}
		}
		// With exitOnCancel set, aborting also asks the callback to remove the whole frame.
		if (source == inviteDismissButton) {
			inviteDialog.setVisible(false);
			if (exitOnCancel) {
				cb.removeShare(null, null, this);
				return;
			}
		}
		// Clear and All act on the checkboxes from the most recent fill.
		if (source == inviteClearButton) {
			for (int i = 0; i < inviteCheckboxes.length; i++) {
				inviteCheckboxes[i].setSelected(false);
			}
		}
		if (source == inviteAllButton) {
			for (int i = 0; i < inviteCheckboxes.length; i++) {
				inviteCheckboxes[i].setSelected(true);
			}
		}
		// listType picks the action for every checked name; then the dialog is hidden.
		if (source == inviteRemoveCheckedButton) {
			if ((listType == LIST_TYPE_REMOVE)) {
				for (int i = 0; i < inviteCheckboxes.length; i++) {
					if (inviteCheckboxes[i].isSelected()) {
						removeUser(inviteCheckboxes[i].getText());
					}
				}
			} else if (listType == LIST_TYPE_ADD_USERS) {
				for (int i = 0; i < inviteCheckboxes.length; i++) {
					if (inviteCheckboxes[i].isSelected()) {
						addUser(inviteCheckboxes[i].getText());
					}
				}
			} else {
				for (int i = 0; i < inviteCheckboxes.length; i++) {
					if (inviteCheckboxes[i].isSelected()) {
						inviteUser(inviteCheckboxes[i].getText());
					}
				}
			}
			inviteDialog.setVisible(false);
		}
	}

	/**
	 * Each helper forwards one name with the frame's current owner and share name.
	 */
	private void addUser(String s) {
		cb.addUser(owner, shareName, s);
	}

	private void inviteUser(String s) {
		cb.inviteUser(owner, shareName, s);
	}

	private void removeUser(String s) {
		cb.removeUser(owner, shareName, s);
	}

	private void tryJoinShare(String owner, String name) {
		cb.tryJoinShare(this, owner, name);
	}

	@Override
	public void stringFound(int id, String s) {
		// An empty name ends the prompt as a cancel does.
		if (s.length() == 0) {
			stringPromptCancel(id);
			return;
		}
		// The prompt id, not the text, decides between create and rename.
		if (id == ID_NEW) {
			cb.createNewShare(this, s);
		} else {
			cb.renameShare(this, s);
		}
		// An accepted name clears exitOnCancel, so a later cancel does not remove the frame.
		exitOnCancel = false;
	}

	/**
	 * A plain cancel does nothing unless exitOnCancel is set.
	 */
	@Override
	public void stringPromptCancel(int id) {
		if (exitOnCancel) {
			cb.removeShare(null, null, this);
		}
	}

	/**
	 * Asks for yes or no, with the dialog anchored on the Options menu; any answer other than yes
	 * leaves the users in place.
	 */
	private void removeAllUsers() {
		String message = "Do you want to remove all users from\n"
				+ getShareOwner() + ": " + getShareName();
		String title = "Remove All Users";
		int returnValue = JOptionPane.showConfirmDialog(optionsMenu, message,
				title, JOptionPane.YES_NO_OPTION);
		if (returnValue != JOptionPane.YES_OPTION) {
			return;
		}
		cb.removeAllUsers(this);
	}

	/**
	 * Opens the name prompt at the main panel's position; a cancel or empty name then removes the
	 * frame.
	 */
	public void forceNew() {
		exitOnCancel = true;
		Point p = ClassqueSwingUtility.getAbsoluteLocation(primary);
		new StringPrompt(this, ID_NEW,
				"Enter a name for this share", "", p.x, p.y, 30, this);
	}

	/**
	 * Same as forceNew, but the prompt is owned by the given frame and placed at x, y.
	 */
	public void promptForName(JFrame frame, int x, int y) {
		exitOnCancel = true;
		new StringPrompt(frame, ID_NEW,
				"Enter a name for this share", "", x, y, 30, this);
	}

	/**
	 * The join list is shown later on the event thread; aborting it removes the frame.
	 */
	public void forceJoin(ArrayList<String> tokens) {
		exitOnCancel = true;
		setJoinList(tokens);
	}

	public void promptForJoin(ArrayList<String> tokens, int x, int y) {
		exitOnCancel = true;
		setJoinList(tokens, x, y);
	}

	/**
	 * Handler for one Options menu item; sf is the frame itself, as passed at construction. Remove
	 * All Users goes through the confirm dialog in removeAllUsers.
	 */
	private class OptionsListener implements ActionListener {
		private String s;
		private ShareFrame sf;

		public OptionsListener(String s, ShareFrame sf) {
			this.s = s;
			this.sf = sf;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (cb == null) {
				return;
			}
			if (s.equals(TEACHER_REMOVE_FRAME)) {
				cb
						.removeShare(ShareFrame.this.owner,
								ShareFrame.this.shareName, sf);
			} else if (s.equals(TEACHER_REMOVE_USER)) {
				cb
						.getRemoveList(
								1, sf);
			} else if (s.equals(TEACHER_REMOVE_ALL_USERS)) {
				removeAllUsers();
			} else if (s.equals(TEACHER_CHANGE_OWNER)) {
				cb
						.getRemoveList(
								2,
								sf);
			} else if (s.equals(TEACHER_INVITE)) {
				cb.getInviteList(sf);
			} else if (s.equals(TEACHER_ADD_USER)) {
				cb.getAddList(sf);
			} else if (s.equals(TEACHER_CHANGE_TITLE)) {
				Point p = ClassqueSwingUtility.getAbsoluteLocation(removeMenu);
				new StringPrompt(sf, ID_RENAME,
						"Enter a new name for this share", "",
						p.x, p.y, 30, sf);
			}
		}
	}

	/**
	 * Sends each local edit of the share area to the callback as the whole current text.
	 */
	private class ShareDocumentListener implements DocumentListener {
		private boolean inhibitUpdate = false;

		/**
		 * Set only around setSharedText's setText, so text that came from the callback is not sent
		 * back.
		 */
		private void setInhibitUpdate(boolean f) {
			inhibitUpdate = f;
		}

		@Override
		public void changedUpdate(DocumentEvent event) {

		}

		@Override
		public void insertUpdate(DocumentEvent event) {
			if (inhibitUpdate) {
				return;
			}
			// Changes made while the area is read-only, such as clearing it in the joined view,
			// are not sent.
			if (!shareArea.isEditable()) {
				return;
			}
			// Typing marks the local user as writer; deletions send text but leave the label as it
			// is.
			setWriterLabel(username);
			cb.shareAreaChanged(owner, shareName, shareArea.getText());
		}

		@Override
		public void removeUpdate(DocumentEvent event) {
			if (inhibitUpdate) {
				return;
			}
			if (!shareArea.isEditable()) {
				return;
			}
			cb.shareAreaChanged(owner, shareName, shareArea.getText());
		}

	}

	/**
	 * Sends the chosen name as new owner on mouse press and hides the dialog.
	 */
	private class TeacherNewOwnerListener extends MouseAdapter {
		private String user;

		public TeacherNewOwnerListener(String user) {
			this.user = user;
		}

		@Override
		public void mousePressed(MouseEvent event) {
			if (cb != null) {
				cb.setNewShareOwner(owner, shareName, user);
			}
			inviteDialog.setVisible(false);
		}
	}

	/**
	 * Joins on mouse press and ignores the other mouse events; its owner and name fields shadow
	 * the frame's fields of the same names.
	 */
	private class JoinListener implements MouseListener {
		private String owner;
		private String name;

		public JoinListener(String owner, String name) {
			this.owner = owner;
			this.name = name;
		}

		@Override
		public void mouseClicked(MouseEvent event) {
		}

		@Override
		public void mouseEntered(MouseEvent event) {
		}

		@Override
		public void mouseExited(MouseEvent event) {
		}

		@Override
		public void mousePressed(MouseEvent event) {
			tryJoinShare(owner, name);
			inviteDialog.setVisible(false);
		}

		@Override
		public void mouseReleased(MouseEvent event) {
		}
	}

	/**
	 * Capping the maximum size at the preferred size keeps BoxLayout from stretching the label.
	 */
	private class MySmallLabel extends JLabel {
		public MySmallLabel(String s) {
			super(s);
		}

		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
	}

	/**
	 * Dispatches by which menu button was pressed. Invite/Join asks for the invite list after a
	 * share is created and the join list before. Remove shows the teacher dialog for teachers,
	 * leaves the share for a joined user, and otherwise asks for the remove list with 0. Destroy
	 * confirms first.
	 */
	@Override
	public void jMenuButtonAction(String s, Object source) {
		if (source == inviteJoinMenu) {
			if (inviteFlag) {
				if (cb != null) {
					cb.getInviteList(this);
				}
				return;
			}
			if (cb != null) {
				cb.getJoinList(this);
			}
			return;
		}
		if (source == removeMenu) {
			if (teacherFlag) {
				showTeacherRemoveDialog();
				return;
			}
			if (slaveFlag) {
				if (cb != null) {
					cb.removeShare(owner, shareName, this);
				}
				return;
			}
			if (cb != null) {
				cb.getRemoveList(0,
						this);
			}
			return;
		}
		if (source == killMenu) {
			// Any answer other than yes cancels the destroy.
			String message = "Destroy " + shareName + "?";
			int returnValue = JOptionPane.showConfirmDialog(killMenu, message,
					"All joined shares will be destroyed!",
					JOptionPane.YES_NO_OPTION);
			if (returnValue != JOptionPane.YES_OPTION) {
				return;
			}
			if (cb != null) {
				cb.destroyShare(owner, shareName, this);
			}
			return;
		}
		if (source == chatMenu) {
			toggleShowChat();
			return;
		}
		if (source == newMenu) {
			// The prompt opens at the New button and its answer comes back to stringFound as
			// ID_NEW.
			Point p = ClassqueSwingUtility.getAbsoluteLocation(newMenu);
			new StringPrompt(this, ID_NEW,
					"Enter a name for this share", "", p.x, p.y, 30, this);
			return;
		}
		if (source == requestWriteMenu) {
			// Taking write access only makes the area editable locally and sets the writer label;
			// edits then go out through the document listener. Giving it up shows the owner as writer
			// again, since the server tells everyone but this user, and tells the callback.
			if (shareArea.isEditable()) {
				requestWriteMenu.setText("Request Write");
				setShareAreaEditable(false);
				resetWriter();
				if (cb != null) {
					cb.releaseShareWrite(owner, shareName);
				}
			} else {
				setShareAreaEditable(true);
				requestWriteMenu.setText("End Write");
				setWriter(username);
			}
			return;
		}
	}
}

/*
 * Builds and runs a Swing editor for an ordered list of QueryDescriptor objects: it loads and
 * appends them from files, edits one at a time, previews each as a student would see it, reorders,
 * deletes or duplicates ranges in an All Queries window, copies entries in from an import list,
 * and saves the list as a query file or plain text. All views share the queries list and the
 * currentQuery index. A typical handler changes a descriptor, then calls updateCurrentQuery,
 * fillAllQueriesPanel, highlightCurrentQuery and fillEditorFromCurrentQuery to redraw the heading
 * fields, the list and the editor. Key listeners defer their work with EventQueue.invokeLater,
 * because keyPressed fires before the keystroke reaches the document. Inner classes supply the
 * text areas, which turn Enter into a <br> tag, the per-area button menus, the listeners and a
 * thin separator panel.
 */
package edu.solrovex.cs.classque.common.query;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.FloatingDialog;
import edu.solrovex.cs.classque.common.FloatingDialogCallback;
import edu.solrovex.cs.classque.common.MyDirectionButton;
import edu.solrovex.cs.classque.common.MyFixedSizePanel;
import edu.solrovex.cs.classque.common.MyFixedWidthPanel;
import edu.solrovex.cs.classque.common.MyIntegerTextField;
import edu.solrovex.cs.classque.common.MyJButton;
import edu.solrovex.cs.classque.common.MyMinimumHeightPanel;
import edu.solrovex.cs.classque.common.MyMinimumSizePanel;
import edu.solrovex.cs.classque.common.MyTitledBorder;
import edu.solrovex.cs.classque.common.PegWindowManager;
import edu.solrovex.cs.classque.common.PreparedQueryList;
import edu.solrovex.cs.classque.common.TransmissionInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class QueryCreator
        implements
            ActionListener,
            FloatingDialogCallback,
            ClassqueValues,
            ClassqueSwingValues {
    /**
     * Size given to the preview window once in makePreviewFrame, before it is first validated.
     */
    private static final Dimension PREVIEW_FRAME_INIT_SIZE =
        new Dimension(400, 400);
    /**
     * Dialog ids passed to FloatingDialog; floatingDialogResult uses the id to tell an add-choice
     * answer from a color answer.
     */
    private static final int ADD_CHOICE_ID = 4;
    private static final int COLOR_ID = 5;
    private static final String ADD_CHOICE_YES_NO = "Yes-No";
    private static final String ADD_CHOICE_TRUE_FALSE = "True-False";
    /**
     * Labels offered by the add-choice dialog; floatingDialogResult compares the returned string
     * with the two constants above to decide which pair of choices to append.
     */
    private static final String[] ADD_CHOICE_LABELS = new String[]{
        ADD_CHOICE_YES_NO, ADD_CHOICE_TRUE_FALSE};
    private static final String COLOR_NAME_RED = "Red";
    private static final String COLOR_NAME_GREEN = "Green";
    private static final String COLOR_NAME_BLUE = "Blue";
    private static final String COLOR_NAME_MAGENTA = "Magenta";
    private static final String COLOR_NAME_YELLOW = "Yellow";
    private static final String COLOR_NAME_CYAN = "Cyan";
    /**
     * COLOR_LABELS, COLOR_STRINGS and colorColors are parallel arrays: entry i of each describes
     * the same color. The outer class inserts colors through colorColors and getHexColor, while
     * EditorTextArea uses the hex text in COLOR_STRINGS directly, so all three must keep the same
     * order and length.
     */
    private static final String[] COLOR_LABELS = new String[]{
        COLOR_NAME_RED, COLOR_NAME_GREEN, COLOR_NAME_BLUE, COLOR_NAME_MAGENTA,
        COLOR_NAME_YELLOW, COLOR_NAME_CYAN};
    private static final String[] COLOR_STRINGS = new String[]{
        "FF0000", "00FF00", "0000FF", "FF00FF", "FFFF00", "00FFFF"};
    private static Color[] colorColors = new Color[]{Color.red, Color.green,
                Color.blue, Color.magenta, Color.yellow, Color.cyan};
    /**
     * Codes carried by text areas and AreaKeyListener. The prompt is -1 and its annotation -2;
     * choice i is i and choice i's annotation is -(i + CHOICE_ANNOTATION_OFFSET), so choice 2's
     * annotation is -5, which handleTextAreaChanged turns back into 5 - 3 = 2.
     */
    private static final int PROMPT_WHICH = -1;
    private static final int PROMPT_ANNOTATION_WHICH = -2;
    private static final int CHOICE_ANNOTATION_OFFSET = 3;
    /**
     * The list being edited. currentQuery indexes it and is -1 when the list is empty; the update
     * methods clamp it back into range.
     */
    private ArrayList<QueryDescriptor> queries;
    /**
     * Queries read by the Import menu and listed in the import window; clicking one inserts a
     * duplicate into queries, so this list is never changed by editing.
     */
    private ArrayList<QueryDescriptor> importQueries;
    private int currentQuery;
    private JButton spaceButton;
    private JButton greaterButton;
    private JButton lessButton;
    private JButton breakButton;
    private JButton joinButton;
    private JButton ttButton;
    private JButton preButton;
    private JButton htmlColorButton;
    private JButton newChoiceButton;
    private JButton addChoiceButton;
    private JButton choiceDownButton;
    private JButton choiceUpButton;
    private JButton deleteChoiceButton;
    private JButton allDeleteButton;
    private JButton allDuplicateButton;
    private JButton allUpButton;
    private JButton allDownButton;
    private JCheckBox reviewableCheckbox;
    private JCheckBox studentGradeableCheckbox;
    private JPanel previewPanel;
    private JPanel previewButtonPanel;
    private JFrame queryCreatorFrame;
    private JFrame queryPreviewFrame;
    // For alternative mode where separate window is present
    private JFrame editorFrame;
    private JFrame queryAllFrame = null;

    private JLabel queryCountLabel;
    private JTextAreaNoreturn promptInput;
    private JTextField nameField;
    private MyIntegerTextField gradePointsField;
    /* This component contains individual choice panels in a vertical box
     * It is used for old-style selection.
     */
    private JPanel choicePanel;
    private JPanel allQueriesPanel;
    /**
     * Parallel lists with one entry per ChoicePanel, where the list index is the choice index. The
     * ChoicePanel constructor appends to all three, and fillChoicePanel clears them before
     * rebuilding.
     */
    private ArrayList<JTextAreaNoreturn> choiceAreas;
    private ArrayList<JTextArea> choiceAnnotationAreas;
    private ArrayList<MyIntegerTextField> choiceGradeFields;

    /**
     * One panel per query in the All Queries window. The panels are only recreated when the count
     * changes, so each AllQueryMouseListener index stays valid.
     */
    private ArrayList<JPanel> queryPanelList;

    private ArrayList<JPanel> importPanelList;

    private FloatingDialog lastFloatingDialog = null;

    private JComboBox typeCombo;
    /**
     * The text area that the header HTML buttons and the old-style choice buttons act on. It is
     * set by focus and by ChoiceListener, and handlers ignore it unless it is a JTextAreaNoreturn
     * or a JTextAreaAnnotation.
     */
    private JTextArea lastFocusArea = null;
    /**
     * Inclusive range of selected rows in the All Queries window, or -1 for none.
     * setQueryPanelBackgrounds also makes the start row the current query.
     */
    private int queryPanelSelectionStart;
    private int queryPanelSelectionEnd;
    /**
     * Start directory and preselected file for every file chooser. Load and both save commands
     * update it; import does not.
     */
    private File lastFileRead = null;
    private boolean showAnnotations = false;
    private JPanel promptAnnotationPanel;
    private JTextArea promptAnnotationArea;
    private JLabel choiceMenuLabel;
    private JPanel promptPanel;
    private JFrame importFrame = null;
    private JButton importClearButton;

    private JPanel importPanel;
    private JButton importTopButton;
    /**
     * Chooses where addImportQuery puts an imported query: first in the list, or after the current
     * one. The import window's toggle button flips it.
     */
    private boolean importAtTop = false;
    private JLabel importSizeLabel;
    private JCheckBox previewAnnotationsCheckbox;
    private boolean showPreviewAnnotations = false;
    private JButton entryTypeButton;
    /**
     * True while text areas show raw HTML source; false while they show converted text.
     * setConvertedText and getConvertedText consult it so that descriptors always hold source.
     */
    private boolean entryTypeSource = true;
    // contains buttons for HTML menu
    private JPanel htmlMenuPanel;
    private JMenuItem loadMenu;
    private JMenuItem saveMenu;
    private JMenuItem importMenu;
    private JMenuItem saveAsTextMenu;
    private JMenuItem toggleOldStyleMenu;
    private JMenuItem allQueriesMenu;
    private JMenuItem studentPreviewMenu;
    private JMenuItem showChoiceMenu;
    private JMenuItem showPointsMenu;
    private JMenuItem showHtmlMenu;
    private JMenuItem changeChoiceMenu;
    private JMenuItem repackMenu;
    private JMenuItem deleteCurrentMenu;
    private JMenuItem deleteAllMenu;
    private JMenuItem annotationsMenu;
    private JMenuItem entryTypeMenu;
    private JMenu newQueryMenu;
    private JMenu prevQueryMenu;
    private JMenu nextQueryMenu;
    private JMenu fileMenu;
    private JButton newChoiceButton1;
    private JButton addChoiceButton1;
    private JScrollPane queryCreatorFrameScrollPane;
    private JPanel numberPointsPanelHolder;
    private JTextField numberPointsField;

    private boolean useWindowManager = true;
    private PegWindowManager windowManager;
    private EditorTextArea editorInputPanel;
    private MyIntegerTextField editorGradeField;
    private JLabel editorGradeLabel;

    private TitledBorder editorTitleBorder;
    private JCheckBox editorAnnotationCheckbox;
    private JRadioButton editorEditPromptButton;
    private JRadioButton editorEditChoiceButton;

    private ActionListener previewListener;
    private JPanel editorChoicePanel;
    private JButton editorDeleteChoiceButton;
    private JButton editorMoveChoiceUpButton;
    private JButton editorMoveChoiceDownButton;
    private JButton editorSelectChoiceUpButton;
    private JButton editorSelectChoiceDownButton;
    /**
     * Which part the editor edits: -1 for the prompt, otherwise the index of a choice. Together
     * with the annotation checkbox it picks one of four descriptor fields.
     */
    private int editorWhich = -1;
    private JLabel moveChoiceLabel;
    /**
     * Query shown the last time the editor was filled. A difference tells
     * fillEditorFromCurrentQueryLocal to reset the editor to the plain prompt.
     */
    private int lastEditorQuery = -1;

    private JButton editorNewChoiceButton;

    private JButton editorAddChoiceButton;
    private JButton[] editorButtons;

    /**
     * While true, the old per-choice panels, the old prompt panel and the header New/Add Choice
     * buttons stay hidden, and the single editor is the only way to edit text.
     */
    private boolean inhibitOldStyle = true;
    private JLabel numberPointsLabel;
    private JLabel fixedPointsLabel;
    private JLabel editorSelectChoiceLabel;
    /**
     * When true the editor is placed inside the main frame's editorPanelHolder; otherwise it lives
     * in its own editorFrame.
     */
    private boolean internalEditorFlag = true;
    private JPanel editorPanelHolder;
    private JPanel headingPanel;
    // holds editorMenuPanel and editorChoicePanel
    private JPanel editorMainPanel;
    // contains editor buttons and annotation checkbox
    private JPanel editorMenuPanel;
    // if true, the controls to select a choice
    // are hidden
    private boolean hideChoiceFlag = true;
    // should points be shown
    private boolean showPointsFlag = true;
    private boolean hideHtmlButtonsFlag = true;
    private JLabel fixedPointsLabelStrut;
    private JLabel numberPointsLabelStrut;
    // number of the choice type.
    private int choiceType;
    private JPanel editorChoicePanelHolder;
    private JLabel editButtonsLabel;
    private boolean debug = false;

    /**
     * The lists must exist before setupLayout runs, because layout code reaches
     * updateCurrentQuery, which reads queries. checkNoQueries then puts every control into its
     * empty state.
     */
    public QueryCreator() {
        queries = new ArrayList<QueryDescriptor>();
        importQueries = new ArrayList<QueryDescriptor>();
        currentQuery = 0;
        queryPanelList = new ArrayList<JPanel>();
        importPanelList = new ArrayList<JPanel>();
        windowManager = PegWindowManager.getUniqueInstance();
        previewListener = new PreviewListener();
        setupLayout();
        checkNoQueries();
    }

    public static void main(String[] args) {
        new QueryCreator();
    }

    /**
     * Returns true and resets the whole UI to the empty state when there are no queries. Otherwise
     * it re-enables the heading controls and returns false without touching the current query.
     */
    private boolean checkNoQueries() {
        if (queries.size() > 0) {
            if (inhibitOldStyle) {
                promptPanel.setVisible(false);
            }
            nameField.setEnabled(true);
            enableGradePointsField(true);
            typeCombo.setEnabled(true);
            enableChoiceButtons();
            return false;
        }
        // -1 marks that there is no current query; fixEditorFields, handleNewButton and
        // addImportQuery all test for it.
        currentQuery = -1;
        queryCountLabel.setText(" 0 of 0 ");
        fillAllQueriesPanel(false);
        emptyPreviewFrame();
        promptPanel.setVisible(false);
        promptInput.setText("");
        choicePanel.removeAll();
        choiceAreas.clear();
        choiceAnnotationAreas.clear();
        choiceGradeFields.clear();
        packQueryCreatorFrame();
        nameField.setText("Start with the New Query or File Menu");
        nameField.setEnabled(false);
        numberPointsPanelHolder.setVisible(false);
        enableGradePointsField(false);
        typeCombo.setEnabled(false);
        enableChoiceButtons();
        setChoiceMenuVisible(false);
        // With currentQuery at -1, the deferred fill reaches disableEditor and shows "Nothing to
        // edit".
        fillEditorFromCurrentQuery();
        return true;
    }

    /**
     * Clearing the text on disable makes a disabled field show empty instead of the last query's
     * points.
     */
    private void enableGradePointsField(boolean enabled) {
        gradePointsField.setEnabled(enabled);
        if (!enabled) {
            gradePointsField.setText("");
        }
    }

    /**
     * With the internal editor the frame keeps its size and only lays out again. Otherwise it is
     * packed and then capped at 90% of the screen height; on a 1000-pixel screen the frame becomes
     * at most 900 pixels tall and its scroll pane takes over.
     */
    private void packQueryCreatorFrame() {
        queryCreatorFrame.invalidate();
        if (internalEditorFlag) {
            queryCreatorFrame.validate();
            queryCreatorFrame.repaint();
            return;
        } else {
            queryCreatorFrame.pack();
            Toolkit tk = Toolkit.getDefaultToolkit();
            int screenHeight = tk.getScreenSize().height;
            int maxHeight = (int)(0.9 * screenHeight);
            Rectangle bounds = queryCreatorFrame.getBounds();
            int widthInc = 0;
            if (bounds.height > maxHeight) {
                queryCreatorFrame.setSize(bounds.width + widthInc, maxHeight);
                // Deferred so the scroll pane has laid out at the reduced height before its scroll
                // bars are checked.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        fixQueryCreatorFrameSize();
                    }
                });
            }
        }
    }

    /**
     * When capping the height brought up both scroll bars, widening the frame by the vertical
     * bar's width gives the content back the width the bar took.
     */
    private void fixQueryCreatorFrameSize() {
        JScrollBar hScroll = queryCreatorFrameScrollPane.getHorizontalScrollBar();
        JScrollBar vScroll = queryCreatorFrameScrollPane.getVerticalScrollBar();
        if (vScroll.isVisible() && hScroll.isVisible()) {
            Rectangle oldBounds = queryCreatorFrame.getBounds();
            Rectangle vBounds = vScroll.getBounds();
            queryCreatorFrame.setSize(oldBounds.width + vBounds.width,
                oldBounds.height);
        }
        queryCreatorFrame.repaint();
    }

    /**
     * Puts the editor into its inert state with the title "Nothing to edit" and the prompt radio
     * button selected, so a later enable starts from the prompt.
     */
    private void disableEditor() {
        editorTitleBorder.setTitle("Nothing to edit");
        editorWhich = -1;
        editorAnnotationCheckbox.setSelected(false);
        editorAnnotationCheckbox.setEnabled(false);
        editorInputPanel.setText("");
        editorInputPanel.setEnabled(false);
        editorEditPromptButton.setSelected(true);
        editorEditPromptButton.setEnabled(false);
        editorEditChoiceButton.setEnabled(false);
        editorGradeField.setText("");
        enableEditorButtons(false);
        enableEditorChoiceButtons(false);
        // the name of the field is a bit misleading.
        // this just hides or shows the panel
        // that goes on top of the editor,
        // not the one at the bottom
        if (hideChoiceFlag) {
            editorChoicePanel.setVisible(false);
        }
    }

    /**
     * Turns all choice-related editor controls on or off together. fixEditorFields then re-enables
     * the direction buttons one by one according to the selected position.
     */
    private void enableEditorChoiceButtons(boolean enabled) {
        editorSelectChoiceUpButton.setEnabled(enabled);
        editorSelectChoiceDownButton.setEnabled(enabled);
        editorMoveChoiceUpButton.setEnabled(enabled);
        editorMoveChoiceDownButton.setEnabled(enabled);
        editorDeleteChoiceButton.setEnabled(enabled);
        editorNewChoiceButton.setEnabled(enabled);
        editorAddChoiceButton.setEnabled(enabled);
        editorSelectChoiceLabel.setEnabled(enabled);
        moveChoiceLabel.setEnabled(enabled);
        editorGradeLabel.setEnabled(enabled);
        editorGradeField.setEnabled(enabled);
    }

    /**
     * Configures the editor controls for the current query and the selected part. An out-of-range
     * currentQuery is set to -1 here, which changes the shared index. Queries that are not normal,
     * or that have no current entry, disable the editor; queries without explicit choices are
     * forced to prompt editing; choice queries enable selection and moving by position.
     */
    private void fixEditorFields() {
        if (currentQuery >= queries.size()) {
            currentQuery = -1;
        }
        if (currentQuery < 0) {
            currentQuery = -1;
        }
        if (currentQuery == -1) {
            disableEditor();
            return;
        }
        editorAnnotationCheckbox.setEnabled(true);
        editorInputPanel.setEnabled(true);
        // numChoices bounds the direction buttons below; with 3 choices and editorWhich 2, the
        // down buttons are disabled and the up buttons enabled.
        QueryDescriptor qd = queries.get(currentQuery);
        int numChoices = qd.getChoiceLabels().length;
        if (!qd.isNormalQuery()) {
            disableEditor();
            return;
        }
        // special cases for nonchoice queries
        if (!Query.requiresExplicitChoice(qd.getType())) {
            editorWhich = -1;
            editorGradeField.setText("");
            editorGradeField.setEnabled(false);
            editorGradeLabel.setEnabled(false);
            if (editorAnnotationCheckbox.isSelected())
                editorTitleBorder.setTitle("Prompt Annotation");
            else
                editorTitleBorder.setTitle("Prompt");
            editorEditPromptButton.setSelected(true);
            editorEditPromptButton.setEnabled(false);
            editorEditChoiceButton.setEnabled(false);
            enableEditorChoiceButtons(false);
            if (hideChoiceFlag) {
                editorChoicePanel.setVisible(false);
            }
        } else {
            // normal cases for choice queries
            editorEditPromptButton.setEnabled(true);
            editorEditChoiceButton.setEnabled(true);
            editorChoicePanel.setVisible(true);
            // A choice query with the prompt selected: the choice controls stay off, but the
            // Prompt/Choice radio buttons stay usable.
            if (editorWhich < 0) {
                // this condition indicates a nonchoice has been selected
                editorGradeField.setEnabled(false);
                editorGradeLabel.setEnabled(false);
                if (editorAnnotationCheckbox.isSelected())
                    editorTitleBorder.setTitle("Prompt Annotation");
                else
                    editorTitleBorder.setTitle("Prompt");
                enableEditorChoiceButtons(false);
            } else {
                // case where a choice is fully selected
                enableEditorChoiceButtons(true);
                // Per-choice points only matter when the query carries grade points, so a query
                // with 0 grade points keeps the field disabled.
                editorGradeField.setEnabled(qd.getGradePoints() != 0);
                editorGradeLabel.setEnabled(qd.getGradePoints() != 0);
                if (editorAnnotationCheckbox.isSelected())
                    editorTitleBorder.setTitle("Choice " + (editorWhich + 1)
                        + " Annotation");
                else
                    editorTitleBorder
                        .setTitle("Choice " + (editorWhich + 1));
                editorSelectChoiceUpButton.setEnabled(editorWhich > 0);
                editorSelectChoiceDownButton
                    .setEnabled(editorWhich < numChoices - 1);
                editorMoveChoiceUpButton.setEnabled(editorWhich > 0);
                editorMoveChoiceDownButton
                    .setEnabled(editorWhich < numChoices - 1);
            }
            // Delete needs a selected choice; with the prompt selected it is disabled and its
            // selected state is cleared.
            editorDeleteChoiceButton.setEnabled(editorWhich >= 0);
            if (!editorDeleteChoiceButton.isEnabled()) {
                editorDeleteChoiceButton.setSelected(false);
            }
        }

        // Prompt and choice text turn Enter into <br>, while annotation text accepts real
        // newlines. setInhibitReturn also switches the font to match.
        editorInputPanel.setInhibitReturn(!editorAnnotationCheckbox
            .isSelected());
        if (!editorGradeField.isEnabled()) {
            editorGradeField.setText("");
        }
        // we enable HTML edit buttons unless annotations are showing
        enableEditorButtons(!editorAnnotationCheckbox.isSelected());
        queryCreatorFrame.repaint();
        editorFrame.repaint();
    }

    /**
     * The enabled state follows the argument. When hideHtmlButtonsFlag is false the buttons are
     * shown anyway, so they may be visible but disabled while an annotation is edited.
     */
    private void enableEditorButtons(boolean enabled) {
        editButtonsLabel.setEnabled(enabled);
        for (JButton but : editorButtons) {
            but.setEnabled(enabled);
        }
        if (!hideHtmlButtonsFlag) {
            enabled = true;
        }
        editButtonsLabel.setVisible(enabled);
        for (JButton but : editorButtons) {
            but.setVisible(enabled);
        }
    }

    /**
     * Loads the editor from the current query. When the query has changed since the last fill, it
     * first falls back to the plain prompt, so a choice index from another query is never used.
     * The text comes from one of the prompt, a choice label, or their annotations; the points
     * field shows the grade of the selected choice, including 0.
     */
    private void fillEditorFromCurrentQueryLocal() {
        if (currentQuery != lastEditorQuery) {
            editorWhich = -1;
            editorEditPromptButton.setSelected(true);
            editorAnnotationCheckbox.setSelected(false);
        }
        fixEditorFields();
        // Recorded after fixEditorFields, so a currentQuery that was just set to -1 is remembered
        // too.
        lastEditorQuery = currentQuery;
        if (currentQuery < 0) {
            return;
        }
        QueryDescriptor qd = queries.get(currentQuery);
        if (editorAnnotationCheckbox.isSelected()) {
            if (editorWhich == -1) {
                editorInputPanel.setText(qd.getAnnotation());
            } else {
                editorInputPanel.setText(qd.getAnnotations()[editorWhich]);
            }
        } else {
            if (editorWhich == -1) {
                editorInputPanel.setText(qd.getPrompt());
            } else {
                editorInputPanel.setText(qd.getChoiceLabels()[editorWhich]);
            }
        }
        editorGradeField.setText("");
        if (editorWhich >= 0) {
            editorGradeField.setText("" + qd.getGrade(editorWhich));
            if (qd.getGrade(editorWhich) > 0) {
                editorGradeField.setText("" + qd.getGrade(editorWhich));
            }
        }
    }
    /**
     * Fill fields later so Java updates the screen.
     *
     */
    private void fillEditorFromCurrentQuery() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                fillEditorFromCurrentQueryLocal();
            }
        });
    }

    /**
     * The editor's key listener calls this. Deferring until the key event has been processed means
     * the document already contains the new keystroke when it is read.
     */
    private void fillQueryFromEditorLater() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                fillQueryFromEditor();
            }
        });
    }

    /**
     * Writes the editor text back into the field picked by the annotation checkbox and
     * editorWhich. A points value that does not parse, such as an empty field, leaves the grade
     * unchanged. Annotation edits redraw the preview only while it shows annotations; prompt and
     * choice edits always redraw the preview and the All Queries list.
     */
    private void fillQueryFromEditor() {
        if (currentQuery < 0) {
            return;
        }
        QueryDescriptor qd = queries.get(currentQuery);
        String text = editorInputPanel.getText();
        if (editorWhich >= 0) {
            try {
                qd.setGrade(editorWhich, Integer.parseInt(editorGradeField
                    .getText()));
            } catch (Exception e) {}
        }
        
        if (editorAnnotationCheckbox.isSelected()) {
            if (editorWhich == -1) {
                qd.setAnnotation(text);
            } else {
                qd.getAnnotations()[editorWhich] = text;
            }
            if (previewAnnotationsCheckbox.isSelected())
                fillPreviewPanelShow(qd);
        } else {
            if (editorWhich == -1) {
                qd.setPrompt(text);
            } else {
                qd.getChoiceLabels()[editorWhich] = text;
            }
            fillPreviewPanelShow(qd);
            fillAllQueriesPanel(false);
        }
    }

    /**
     * Refills the preview and forces a layout, because the new content can change the preview's
     * size.
     */
    private void fillPreviewPanelShow(QueryDescriptor qd) {
        fillPreviewPanel(qd);
        previewPanel.invalidate();
        queryPreviewFrame.validate();
        queryPreviewFrame.repaint();

    }

    /**
     * Selects the first choice. A choice query with no choices gets an empty one at index 0 first,
     * so editorWhich 0 always points at a real label.
     */
    private void handleEditChoiceButton() {
        editorWhich = 0;
        if (currentQuery == -1) {
            return;
        }
        QueryDescriptor qd = queries.get(currentQuery);
        if (qd.getChoiceLabels().length == 0) {
            insertChoiceAt(0);
        }
        fixEditorFields();
        fillEditorFromCurrentQueryLocal();
    }

    /**
     * Switches the editor to the prompt. As with choice editing, a query with no choice labels
     * receives an empty choice at index 0 before the fields are refreshed.
     */
    public void handleEditPromptButton() {
        editorWhich = -1;
        if (currentQuery == -1) {
            return;
        }
        QueryDescriptor qd = queries.get(currentQuery);
        if (qd.getChoiceLabels().length == 0) {
            insertChoiceAt(0);
        }
        fixEditorFields();
        fillEditorFromCurrentQueryLocal();
    }

    private void handleEditorAnnotationCheckbox() {
        fillEditorFromCurrentQueryLocal();
    }

    /**
     * No bounds check here; fixEditorFields disables this button on the first choice, which keeps
     * editorWhich at 0 or above.
     */
    private void handleEditorSelectChoiceUp() {
        --editorWhich;
        fillEditorFromCurrentQueryLocal();
    }

    /**
     * Relies on fixEditorFields disabling this button on the last choice, so editorWhich stays
     * below the choice count.
     */
    private void handleEditorSelectChoiceDown() {
        ++editorWhich;
        fillEditorFromCurrentQueryLocal();
    }

    /**
     * Must run after the main frame has been built, since it reads the frame's bounds to place the
     * editor below it. editorFrame is always created, even when the editor panel goes inside the
     * main frame, because fixEditorFields repaints it.
     */
    private void makeEditorFrame() {
        /*
         * Builds the single editor used to edit the prompt, a choice
         * or their annotations. It is placed in editorPanelHolder when
         * internalEditorFlag is set, otherwise in its own frame.
         */
        Border editorBorder = ClassqueSwingUtility.makeDualBorder(
            2, 1, 1, 1, standardLineBorderColor, 2, 4, 2, 2,
            standardBackground);
        editorFrame = new JFrame("Editor");
        editorMainPanel = new JPanel();
        editorMainPanel.setLayout(new BoxLayout(editorMainPanel,
            BoxLayout.Y_AXIS));
        if (internalEditorFlag) {
            editorPanelHolder.add(editorMainPanel);
        } else {
            editorFrame.add(editorMainPanel);
        }
        editorInputPanel = new EditorTextArea(2, 30);
        JPanel editButtonPanel = ClassqueSwingUtility
            .makeHorizontalBoxPanel();
        editButtonsLabel = new JLabel("HTML Edit: ");
        editButtonPanel.add(editButtonsLabel);
        // Each HTML button reports to the editor text area itself, which dispatches on the button
        // label. EDITOR_COLOR_INDEX must keep pointing at "Color" in this array.
        editorButtons = new MyJButton[EDITOR_CHOICE_MENU_LABELS.length];
        for (int i = 0; i < EDITOR_CHOICE_MENU_LABELS.length; i++) {
            editorButtons[i] = new MyJButton(EDITOR_CHOICE_MENU_LABELS[i]);
            editorButtons[i].addActionListener(editorInputPanel);
            editButtonPanel.add(editorButtons[i]);
        }
        editorTitleBorder = BorderFactory.createTitledBorder(editorBorder,
            "This is a test");
        editorInputPanel.setBorder(editorTitleBorder);
        editorGradeField = new MyIntegerTextField(3, false);
        editorGradeField.setLimitedMaxSizeFlag(true);
        // Type 4 is FieldKeyListener.TYPE_EDITOR_POINTS, so typing in this field updates the
        // selected choice's grade.
        editorGradeField.addKeyListener(new FieldKeyListener(4));

        editorMenuPanel = new JPanel();
        editorMenuPanel.setLayout(new BoxLayout(editorMenuPanel,
            BoxLayout.X_AXIS));

        editorMenuPanel.add(editButtonPanel);
        editorMenuPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
            10));

        editorMainPanel.add(editorMenuPanel);

        editorChoicePanelHolder = new JPanel();
        editorChoicePanelHolder
            .setLayout(new BoxLayout(editorChoicePanelHolder,
                BoxLayout.X_AXIS));
        // Layout 2 is the default; changeChoice can swap in layout 1 later.
        makeEditorChoicePanel2();
        editorChoicePanelHolder.add(editorChoicePanel);

        editorAnnotationCheckbox = new JCheckBox("Annotation");
        editorAnnotationCheckbox.addActionListener(this);
        editButtonPanel.add(Box.createHorizontalGlue());
        editButtonPanel.add(Box.createHorizontalStrut(20));
        editButtonPanel.add(editorAnnotationCheckbox);
        editorChoicePanel.setBorder(BorderFactory.createEmptyBorder(0, 10,
            10, 10));

        editorMainPanel.add(editorChoicePanelHolder);
        editorMainPanel.add(editorInputPanel);

        editorFrame.pack();
        // At construction the list is empty, so this ends in disableEditor and the editor starts
        // as "Nothing to edit".
        fixEditorFields();

        Rectangle bounds = queryCreatorFrame.getBounds();
        ClassqueSwingUtility.setFrameLocation(editorFrame, bounds.x,
            bounds.y + bounds.height);
        // Pegs the editor window to the main frame through the shared window manager.
        if (useWindowManager) {
            windowManager.addToPegList(queryCreatorFrame, "Query Creator",
                editorFrame, "Query Creator Editor", 1);
        }

        // A separate editor window is only shown in the new style; with the internal editor it
        // lives inside the main frame.
        if (inhibitOldStyle && !internalEditorFlag)
            editorFrame.setVisible(true);
    }

    /**
     * Alternative choice toolbar with two-line HTML labels. It reassigns the same button and label
     * fields as makeEditorChoicePanel2, and actionPerformed compares event sources with these
     * fields, so only the panel built last responds.
     */
    private void makeEditorChoicePanel1() {
        choiceType = 1;
        editorChoicePanel = new JPanel();
        editorChoicePanel.setLayout(new BoxLayout(editorChoicePanel,
            BoxLayout.X_AXIS));

        editorDeleteChoiceButton = new MyJButton(
            "<html><center>Delete<br>Choice</center>", true);
        editorDeleteChoiceButton.addActionListener(this);
        editorChoicePanel.add(editorDeleteChoiceButton);
        editorChoicePanel.add(Box.createHorizontalStrut(20));

        editorNewChoiceButton = new MyJButton(
            "<html><center>New<br>Choice</center>", true);
        editorNewChoiceButton.addActionListener(this);
        editorChoicePanel.add(editorNewChoiceButton);
        editorChoicePanel.add(Box.createHorizontalStrut(20));

        editorAddChoiceButton = new MyJButton(
            "<html><center>Add<br>Choice</center>", true);
        editorAddChoiceButton.addActionListener(this);
        editorChoicePanel.add(editorAddChoiceButton);
        editorChoicePanel.add(Box.createHorizontalStrut(40));

        JPanel editorPointsPanel = new MyMinimumSizePanel();
        editorPointsPanel.setLayout(new GridLayout(2, 1));
        editorGradeLabel = new JLabel("Points");
        editorPointsPanel.add(editorGradeLabel);
        editorPointsPanel.add(editorGradeField);
        editorChoicePanel.add(editorPointsPanel);
        editorChoicePanel.add(Box.createHorizontalStrut(10));

        editorSelectChoiceLabel = new MinimumSizeJLabel(
            "<html><center>Select<br>Choice</center>");
        editorChoicePanel.add(editorSelectChoiceLabel);

        editorSelectChoiceUpButton = new MyDirectionButton(0);
        editorSelectChoiceDownButton = new MyDirectionButton(1);
        editorSelectChoiceUpButton.addActionListener(this);
        editorSelectChoiceDownButton.addActionListener(this);

        JPanel selectChoicePanel = new MyMinimumSizePanel();
        selectChoicePanel.setLayout(new GridLayout(2, 1));
        selectChoicePanel.add(editorSelectChoiceUpButton);
        selectChoicePanel.add(editorSelectChoiceDownButton);
        editorChoicePanel.add(Box.createHorizontalStrut(5));
        editorChoicePanel.add(selectChoicePanel);
        editorChoicePanel.add(Box.createHorizontalStrut(20));
        moveChoiceLabel = new MinimumSizeJLabel(
            "<html><center>Move<br>Choice</center>");
        moveChoiceLabel.setBackground(Color.cyan);
        editorChoicePanel.add(moveChoiceLabel);
        editorMoveChoiceUpButton = new MyDirectionButton(0);
        editorMoveChoiceDownButton = new MyDirectionButton(1);
        editorMoveChoiceUpButton.addActionListener(this);
        editorMoveChoiceDownButton.addActionListener(this);
        JPanel moveChoicePanel = new MyMinimumSizePanel();
        moveChoicePanel.setLayout(new GridLayout(2, 1));
        moveChoicePanel.add(editorMoveChoiceUpButton);
        moveChoicePanel.add(editorMoveChoiceDownButton);

        editorChoicePanel.add(Box.createHorizontalStrut(5));

        editorChoicePanel.add(moveChoicePanel);
        editorChoicePanel.add(Box.createHorizontalStrut(20));

        JPanel editorEditWhichPanel = new JPanel();
        editorEditWhichPanel.setLayout(new BoxLayout(editorEditWhichPanel,
            BoxLayout.Y_AXIS));
        editorEditPromptButton = new JRadioButton("Prompt");
        editorEditChoiceButton = new JRadioButton("Choice");
        editorEditPromptButton.addActionListener(this);
        editorEditChoiceButton.addActionListener(this);
        editorEditWhichPanel.add(editorEditPromptButton);
        editorEditWhichPanel.add(editorEditChoiceButton);
        // The group makes the Prompt and Choice radio buttons mutually exclusive; each rebuild
        // creates a new pair in a new group.
        ButtonGroup group = new ButtonGroup();
        group.add(editorEditPromptButton);
        group.add(editorEditChoiceButton);
        editorEditPromptButton.setSelected(true);
        editorChoicePanel.add(Box.createHorizontalGlue());
        editorChoicePanel.add(editorEditWhichPanel);
        editorChoicePanel.add(Box.createHorizontalStrut(20));
    }

    /**
     * Default one-row choice toolbar: New/Add/Delete, points, select arrows, move arrows and the
     * Prompt/Choice radio buttons. It sets choiceType to 2 so changeChoice knows which layout is
     * active.
     */
    private void makeEditorChoicePanel2() {
        choiceType = 2;
        editorChoicePanel = new JPanel();
        editorChoicePanel.setLayout(new BoxLayout(editorChoicePanel,
            BoxLayout.X_AXIS));
        JPanel editorChoicePanelLeft = new MyMinimumSizePanel();
        editorChoicePanelLeft.setLayout(new BoxLayout(editorChoicePanelLeft,
            BoxLayout.X_AXIS));

        editorChoicePanel.add(editorChoicePanelLeft);
        editorChoicePanelLeft.add(new JLabel("Choice:"));
        editorChoicePanelLeft.add(Box.createHorizontalStrut(10));
        editorDeleteChoiceButton = new MyJButton("Delete");
        editorDeleteChoiceButton.addActionListener(this);

        editorNewChoiceButton = new MyJButton("New");
        editorNewChoiceButton.addActionListener(this);

        editorAddChoiceButton = new MyJButton("Add");
        editorAddChoiceButton.addActionListener(this);

        editorChoicePanelLeft.add(editorNewChoiceButton);
        editorChoicePanelLeft.add(editorAddChoiceButton);
        editorChoicePanelLeft.add(editorDeleteChoiceButton);

        editorChoicePanelLeft.add(Box.createHorizontalStrut(10));

        editorGradeLabel = new JLabel("Points:");
        editorChoicePanelLeft.add(editorGradeLabel);
        editorChoicePanelLeft.add(Box.createHorizontalStrut(5));
        editorChoicePanelLeft.add(editorGradeField);
        editorChoicePanelLeft.add(Box.createHorizontalStrut(10));

        editorSelectChoiceLabel = new JLabel("Select:");
        editorChoicePanelLeft.add(editorSelectChoiceLabel);

        editorSelectChoiceUpButton = new MyDirectionButton(0);
        editorSelectChoiceDownButton = new MyDirectionButton(1);
        editorSelectChoiceUpButton.addActionListener(this);
        editorSelectChoiceDownButton.addActionListener(this);

        JPanel selectChoicePanel = new MyMinimumSizePanel();
        selectChoicePanel.setLayout(new GridLayout(2, 1));
        selectChoicePanel.add(editorSelectChoiceUpButton);
        selectChoicePanel.add(editorSelectChoiceDownButton);
        editorChoicePanelLeft.add(Box.createHorizontalStrut(5));

        editorChoicePanelLeft.add(selectChoicePanel);
        editorChoicePanelLeft.add(Box.createHorizontalStrut(10));
        moveChoiceLabel = new JLabel("Move:");
        editorChoicePanelLeft.add(moveChoiceLabel);

        editorMoveChoiceUpButton = new MyDirectionButton(0);
        editorMoveChoiceDownButton = new MyDirectionButton(1);
        editorMoveChoiceUpButton.addActionListener(this);
        editorMoveChoiceDownButton.addActionListener(this);
        JPanel moveChoicePanel = new MyMinimumSizePanel();
        moveChoicePanel.setLayout(new GridLayout(2, 1));
        moveChoicePanel.add(editorMoveChoiceUpButton);
        moveChoicePanel.add(editorMoveChoiceDownButton);

        editorChoicePanelLeft.add(Box.createHorizontalStrut(5));

        editorChoicePanelLeft.add(moveChoicePanel);
        editorChoicePanelLeft.add(Box.createHorizontalStrut(20));

        JPanel editorEditWhichPanel = new JPanel();
        editorEditWhichPanel.setLayout(new BoxLayout(editorEditWhichPanel,
            BoxLayout.Y_AXIS));
        editorEditPromptButton = new JRadioButton("Prompt");
        editorEditChoiceButton = new JRadioButton("Choice");
        editorEditPromptButton.addActionListener(this);
        editorEditChoiceButton.addActionListener(this);
        editorEditWhichPanel.add(editorEditPromptButton);
        editorEditWhichPanel.add(editorEditChoiceButton);
        ButtonGroup group = new ButtonGroup();
        group.add(editorEditPromptButton);
        group.add(editorEditChoiceButton);
        editorEditPromptButton.setSelected(true);

        editorChoicePanel.add(Box.createHorizontalGlue());
        editorChoicePanel.add(editorEditWhichPanel);
        editorChoicePanel.add(Box.createHorizontalStrut(20));
    }

    /**
     * Builds the preview window. setupLayout calls it first, because emptyPreviewFrame and
     * fillPreviewPanel need previewPanel to exist. The rigid area sets the preview content's width
     * to at least 300 pixels.
     */
    private void makePreviewFrame() {
        Border mainBorder = ClassqueSwingUtility.makeDualBorder(2, 1, 1, 1,
            standardLineBorderColor, 2, 4, 2, 2,
            standardBackground);

        queryPreviewFrame = new JFrame("ClassQue Query Preview");
        ClassqueSwingUtility.setStandardFrameIcon(queryPreviewFrame);
        Border mainTitleBorder = BorderFactory.createTitledBorder(mainBorder,
            "Preview");
        JPanel main = new JPanel();

        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
        previewButtonPanel = new MyMinimumHeightPanel();
        previewButtonPanel.setLayout(new BoxLayout(previewButtonPanel,
            BoxLayout.X_AXIS));
        previewButtonPanel.add(Box.createHorizontalGlue());

        previewAnnotationsCheckbox = new JCheckBox("Annotations");
        previewAnnotationsCheckbox.addActionListener(this);
        previewButtonPanel.add(previewAnnotationsCheckbox);
        previewButtonPanel.add(Box.createHorizontalStrut(5));

        queryPreviewFrame.getContentPane().add(main);
        previewPanel = new JPanel();
        // A single-cell grid holds whatever fillPanelFromCommands adds.
        previewPanel.setLayout(new GridLayout(1, 1));
        JComponent strut = (JComponent)Box.createRigidArea(new Dimension(300,
            10));
        strut.setAlignmentX(Component.LEFT_ALIGNMENT);
        main.add(strut);
        previewButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        main.add(previewButtonPanel);
        JPanel previewPanelHolder = new JPanel();
        previewPanelHolder.setLayout(new GridLayout(1, 1));
        previewPanelHolder.add(previewPanel);
        previewPanelHolder.setAlignmentX(Component.LEFT_ALIGNMENT);
        main.add(previewPanelHolder);
        previewPanelHolder.setBorder(mainTitleBorder);
        emptyPreviewFrame();
        queryPreviewFrame.setSize(PREVIEW_FRAME_INIT_SIZE);
        resetQueryPreviewFrame();
    }

    /**
     * In the pegged layout the preview is attached to the main frame through the window manager,
     * and the editor frame is placed again below the main frame; otherwise the preview gets a
     * fixed screen position.
     */
    private void showQueryPreviewFrame() {
        if (inhibitOldStyle && internalEditorFlag && useWindowManager) {
            Rectangle bounds = queryCreatorFrame.getBounds();
            ClassqueSwingUtility.setFrameLocation(editorFrame, bounds.x,
                bounds.y + bounds.height);
            windowManager.addToPegList(queryCreatorFrame, "Query Creator",
                queryPreviewFrame, "PreviewFrame", 1);
        } else
            ClassqueSwingUtility.setFrameLocation(queryPreviewFrame, 0, 700);
        queryPreviewFrame.setVisible(true);
    }

    private void resetQueryPreviewFrame() {
        queryPreviewFrame.invalidate();
        queryPreviewFrame.validate();
        queryPreviewFrame.repaint();
    }

    private void emptyPreviewFrame() {
        previewPanel.removeAll();
        previewPanel.add(new JLabel("Nothing yet"));
        previewPanel.repaint();
    }

    /**
     * Labels the All Queries Delete and Duplicate buttons with the 1-based selection, for example
     * "Delete: 3 - 5" for rows 2 to 4. Without a selection both are disabled.
     */
    private void fixAllTitle() {
        String deleteTitle = "Delete";
        String duplicateTitle = "Duplicate";
        String rangeTitle = "";
        if (queryAllFrame == null) {
            return;
        }
        if (queryPanelSelectionStart < 0) {
            allDeleteButton.setText(deleteTitle);
            allDeleteButton.setEnabled(false);
            allDuplicateButton.setText(duplicateTitle);
            allDuplicateButton.setEnabled(false);
            return;
        }
        if (queryPanelSelectionStart == queryPanelSelectionEnd) {
            rangeTitle = ": " + (queryPanelSelectionStart + 1);
        } else {
            rangeTitle = ": " + (queryPanelSelectionStart + 1) + " - "
                + (queryPanelSelectionEnd + 1);
        }
        allDeleteButton.setText(deleteTitle + rangeTitle);
        allDeleteButton.setEnabled(true);
        allDuplicateButton.setText(duplicateTitle + rangeTitle);
        allDuplicateButton.setEnabled(true);
    }

    /**
     * Built lazily by the first import and placed 50 pixels to the right of and below the main
     * frame's top-right corner. The toggle button's text is set by fillImportTopButtonLabel right
     * after it is made.
     */
    private void makeImportFrame() {
        importFrame = new JFrame("Import Queries");
        ClassqueSwingUtility.setStandardFrameIcon(importFrame);

        JPanel main = new JPanel();
        main.setLayout(new BorderLayout());

        // in North
        JPanel allTopPanel = new JPanel();
        allTopPanel.setLayout(new BoxLayout(allTopPanel, BoxLayout.X_AXIS));
        allTopPanel.add(Box.createHorizontalGlue());
        importClearButton = makeNewButton("Clear All", allTopPanel);
        allTopPanel.add(Box.createHorizontalGlue());
        importTopButton = makeNewButton("xxx", allTopPanel);
        allTopPanel.add(Box.createHorizontalGlue());
        importSizeLabel = new JLabel();
        allTopPanel.add(importSizeLabel);
        fillImportTopButtonLabel();

        importFrame.getContentPane().add(main);

        main.add(allTopPanel, BorderLayout.NORTH);

        importPanel = new JPanel();
        importPanel.setLayout(new BoxLayout(importPanel, BoxLayout.Y_AXIS));

        JScrollPane pane = new JScrollPane(importPanel);
        main.add(pane, BorderLayout.CENTER);
        importFrame.setSize(500, 400);
        Rectangle bounds = queryCreatorFrame.getBounds();
        ClassqueSwingUtility.setFrameLocation(importFrame, bounds.x + bounds.width + 50, bounds.y + 50);
    }

    private void fillImportTopButtonLabel() {
        if (importAtTop) {
            importTopButton.setText("Add as first query");
        } else {
            importTopButton.setText("Add after current query");
        }
    }

    /**
     * Builds the All Queries window to the right of the main frame and fills it with force,
     * because the frame is not visible yet.
     */
    private void makeQueryAllFrame() {
        queryAllFrame = new JFrame("ClassQue All Queries");
        ClassqueSwingUtility.setStandardFrameIcon(queryAllFrame);
        JPanel main = new JPanel();
        main.setLayout(new BorderLayout());

        // in North
        JPanel allTopPanel = new JPanel();
        allTopPanel.setLayout(new BoxLayout(allTopPanel, BoxLayout.X_AXIS));
        allDownButton = makeNewButton("Down", allTopPanel);
        allTopPanel.add(Box.createHorizontalGlue());
        allDuplicateButton = makeNewButton("Duplicate", allTopPanel);
        allTopPanel.add(Box.createHorizontalGlue());
        allDeleteButton = makeNewButton("Delete", allTopPanel);
        allTopPanel.add(Box.createHorizontalGlue());
        allUpButton = makeNewButton("Up", allTopPanel);

        queryAllFrame.getContentPane().add(main);

        main.add(allTopPanel, BorderLayout.NORTH);

        allQueriesPanel = new JPanel();
        allQueriesPanel.setLayout(new BoxLayout(allQueriesPanel,
            BoxLayout.Y_AXIS));
        fillAllQueriesPanel(true);
        JScrollPane pane = new JScrollPane(allQueriesPanel);
        main.add(pane, BorderLayout.CENTER);
        queryAllFrame.setSize(500, 400);
        Rectangle bounds = queryCreatorFrame.getBounds();
        ClassqueSwingUtility.setFrameLocation
            (queryAllFrame, bounds.x + bounds.width, bounds.y);
        queryAllFrame.setVisible(true);
    }

    /**
     * Redraws the All Queries window. Unless force is true, a hidden window is skipped. Each call
     * clears the row selection, so callers that keep a selection set it again afterwards. Row
     * panels are only recreated when the query count changes, which keeps each mouse listener's
     * index aligned with its row.
     */
    private void fillAllQueriesPanel(boolean force) {
        if (queryAllFrame == null) {
            return;
        }
        if (!force) {
            if (!queryAllFrame.isVisible()) {
                return;
            }
        }
        queryPanelSelectionStart = -1;
        queryPanelSelectionEnd = -1;
        if (queries.size() == 0) {
            queryPanelList.clear();
            allQueriesPanel.removeAll();
            allQueriesPanel.add(new JLabel("Nothing here yet"));
            queryAllFrame.repaint();
            return;
        }
        if (queries.size() != queryPanelList.size()) {
            queryPanelList.clear();
            allQueriesPanel.removeAll();
            for (int i = 0; i < queries.size(); i++) {
                JPanel queryPanel = new MyMinimumHeightPanel();
                queryPanel.addMouseListener(new AllQueryMouseListener(i));
                queryPanel.setLayout(new BoxLayout(queryPanel,
                    BoxLayout.Y_AXIS));
                queryPanelList.add(queryPanel);
            }
        }
        allQueriesPanel.add(Box.createVerticalGlue());
        fillQueryPanels();
        setQueryPanelBackgrounds();
        if (!force) {
            queryAllFrame.validate();
        }
        queryAllFrame.repaint();
    }

    /**
     * Redraws the import window's list in the same way as fillAllQueriesPanel and updates its
     * count label. It does nothing until the import frame exists.
     */
    private void fillImportPanel() {
        if (importFrame == null) {
            return;
        }
        if (importQueries.size() == 0) {
            importPanelList.clear();
            importPanel.removeAll();
            importPanel.add(new JLabel(" Nothing here yet"));
            importSizeLabel.setText("Queries: " + importQueries.size() + " ");
            importPanel.repaint();
            return;
        }
        if (importQueries.size() != importPanelList.size()) {
            importPanelList.clear();
            importPanel.removeAll();
            for (int i = 0; i < importQueries.size(); i++) {
                JPanel queryPanel = new MyMinimumHeightPanel();
                queryPanel.addMouseListener(new ImportQueryMouseListener(i));
                queryPanel.setLayout(new BoxLayout(queryPanel,
                    BoxLayout.Y_AXIS));
                importPanelList.add(queryPanel);
            }
        }
        importPanel.add(Box.createVerticalGlue());
        importSizeLabel.setText("Queries: " + importQueries.size() + " ");
        fillImportPanels();
        importFrame.validate();
    }

    /**
     * Shows or hides the old-style choice toolbar; checkbox queries (type 2) get a different
     * label.
     */
    private void setChoiceMenuVisible(boolean visible) {
        if (currentQuery >= 0 && currentQuery < queries.size()) {
            QueryDescriptor thisDescriptor = queries.get(currentQuery);
            // type 2 is the checkbox query
            if (thisDescriptor.getType() == 2)
                choiceMenuLabel.setText("Checkbox menu: ");
            else
                choiceMenuLabel.setText("Choice menu: ");
        }
        choiceMenuLabel.setVisible(visible);
        newChoiceButton.setVisible(visible);
        addChoiceButton.setVisible(visible);
        deleteChoiceButton.setVisible(visible);
        choiceUpButton.setVisible(visible);
        choiceDownButton.setVisible(visible);
    }

    private void setPromptVisible(boolean visible) {
        promptPanel.setVisible(visible && !inhibitOldStyle);
    }

    /**
     * Paints the selected range with the focus color, then makes the first selected row the
     * current query. With rows 1 to 3 selected, those three rows are highlighted and query 1 is
     * loaded if it was not already current.
     */
    private void setQueryPanelBackgrounds() {
        for (int i = 0; i < queryPanelList.size(); i++) {
            if (i >= queryPanelSelectionStart && i <= queryPanelSelectionEnd) {
                setBackgroundOfChildren(queryPanelList.get(i), focusColor);
            } else {
                setBackgroundOfChildren(queryPanelList.get(i),
                    standardBackground);
            }
        }
        if (queryPanelSelectionStart >= 0
            && queryPanelSelectionStart < queries.size()) {
            if (currentQuery != queryPanelSelectionStart) {
                currentQuery = queryPanelSelectionStart;
                updateCurrentQuery(true, true, true);
            }
        }
        fixAllTitle();
    }

    /**
     * Recurses through the whole subtree, so labels inside nested panels also take the color.
     */
    private void setBackgroundOfChildren(Container comp, Color color) {
        Component[] components = comp.getComponents();
        if (components == null) {
            return;
        }
        for (int i = 0; i < components.length; i++) {
            components[i].setBackground(color);
            if (components[i] instanceof Container) {
                setBackgroundOfChildren((Container) components[i], color);
            }
        }
    }

    // type 5 starts a survey, type 6 ends it
    private void fillQueryPanels() {
        // Rows that follow a survey start are placed in a bordered panel titled with the survey's
        // name until the matching end. The end row's prompt line shows "<name> end", and an end
        // with no start shows the message below. For [start "S", A, end], rows start, A and end
        // sit inside the S box, and the end row reads "S end".
        String badSurveyMessage = "end survey without survey start";
        String currentSurveyName = badSurveyMessage;
        allQueriesPanel.removeAll();
        JPanel parentPanel = allQueriesPanel;
        for (int n = 0; n < queries.size(); n++) {
            int padding = 10;
            JPanel panel = queryPanelList.get(n);
            panel.removeAll();
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
            topPanel.add(new MyFixedWidthPanel(padding));
            String name = queries.get(n).getName();
            // A query with grade points shows them after its name, for example "Quiz (10)".
            if (queries.get(n).getGradePoints() != 0) {
                name += " (" + queries.get(n).getGradePoints() + ")";
            }
            JLabel nameLabel = new JLabel(name);
            if (queries.get(n).isBarrier()) {
                nameLabel.setText(" " + queries.get(n).getBarrierString());
            }
            topPanel.add(nameLabel);
            topPanel.add(Box.createHorizontalGlue());
            topPanel.add(new JLabel(
                Query.getDisplayName(queries.get(n).getType())));
            topPanel.add(new MyFixedWidthPanel(padding));
            panel.add(topPanel);
            JPanel bottomPanel = new JPanel();
            bottomPanel
                .setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
            bottomPanel.add(new MyFixedWidthPanel(padding));
            String label = queries.get(n).getPrompt();
            if (label.length() == 0) {
                label = " ";
            }
            if (queries.get(n).getType() == 6) {
                label = currentSurveyName;
                currentSurveyName = badSurveyMessage;
            }
            if (queries.get(n).isBarrier()) {
                label = queries.get(n).getBarrierString();
            }
            JLabel pLabel = new JLabel(label);
            pLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
            bottomPanel.add(pLabel);
            bottomPanel.add(Box.createHorizontalGlue());
            bottomPanel.add(new MyFixedWidthPanel(padding));
            panel.add(bottomPanel);
            if (queries.get(n).getType() == 5) {
                parentPanel = new JPanel();
                parentPanel.setLayout(new BoxLayout(parentPanel,
                    BoxLayout.Y_AXIS));
                MyTitledBorder mtb = MyTitledBorder
                    .makeMyTitledBorder(parentPanel, 2, 1, 2, Color.black,
                        true, true);
                parentPanel.setBorder(mtb);
                name = queries.get(n).getName();
                mtb.setTopLeftTitle(name);
                mtb.setTopRightTitle(name);
                mtb.setTopCenterTitle(name);
                mtb.setBottomLeftTitle(name);
                mtb.setBottomCenterTitle(name);
                mtb.setBottomRightTitle(name);
                allQueriesPanel.add(parentPanel);
                currentSurveyName = queries.get(n).getName() + " end";
            }
            // Rows go into the open survey box when there is one, else straight into the list. The
            // end row is added before the parent resets, so it lands inside its box.
            parentPanel.add(panel);
            parentPanel.add(new SeparatorPanel(1, Color.cyan));
            if (queries.get(n).getType() == 6) {
                parentPanel = allQueriesPanel;
            }
            panel.repaint();
        }
    }

    // like fillQueryPanels, for the import list
    private void fillImportPanels() {
        String badSurveyMessage = "end survey without survey start";
        String currentSurveyName = badSurveyMessage;
        Border surveyBorder = ClassqueSwingUtility.makeDualBorder(2, 1, 1, 1,
            standardLineBorderColor, 2, 4, 2, 2, standardBackground);

        importPanel.removeAll();
        JPanel parentPanel = importPanel;
        for (int n = 0; n < importQueries.size(); n++) {
            int padding = 10;
            JPanel panel = importPanelList.get(n);
            panel.removeAll();
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
            topPanel.add(new MyFixedWidthPanel(padding));
            topPanel.add(new JLabel(importQueries.get(n).getName()));
            topPanel.add(Box.createHorizontalGlue());
            topPanel.add(new JLabel(Query.getDisplayName(importQueries.get(n)
                .getType())));
            topPanel.add(new MyFixedWidthPanel(padding));
            panel.add(topPanel);
            JPanel bottomPanel = new JPanel();
            bottomPanel
                .setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
            bottomPanel.add(new MyFixedWidthPanel(padding));
            String label = importQueries.get(n).getPrompt();
            if (label.length() == 0) {
                label = " ";
            }
            if (importQueries.get(n).getType() == 6) {
                label = currentSurveyName;
                currentSurveyName = badSurveyMessage;
            }
            bottomPanel.add(new JLabel(label));
            bottomPanel.add(Box.createHorizontalGlue());
            bottomPanel.add(new MyFixedWidthPanel(padding));
            panel.add(bottomPanel);
            if (importQueries.get(n).getType() == 5) {
                parentPanel = new JPanel();
                parentPanel.setLayout(new BoxLayout(parentPanel,
                    BoxLayout.Y_AXIS));
                parentPanel.setBorder(BorderFactory.createTitledBorder(
                    surveyBorder, importQueries.get(n).getName()));
                importPanel.add(parentPanel);
                currentSurveyName = importQueries.get(n).getName() + " end";
            }
            parentPanel.add(panel);
            parentPanel.add(new SeparatorPanel(1, Color.cyan));
            if (importQueries.get(n).getType() == 6) {
                parentPanel = importPanel;
            }
            panel.repaint();
        }
    }

    /**
     * Builds the main frame, menus, heading controls, old-style prompt and choice panels, and the
     * editor. The order matters: the preview frame must come first, choiceAreas must exist before
     * setEntryTypeButtonLabel, and the editor needs the packed main frame's bounds.
     */
    private void setupLayout() {
        makePreviewFrame();
        Border promptBorder = ClassqueSwingUtility.makeDualBorder(2, 1, 1, 1,
            standardLineBorderColor, 2, 4, 2, 2, standardBackground);
        Border promptTitleBorder = BorderFactory.createTitledBorder(
            promptBorder, "Prompt");
        Border promptAnnotationTitleBorder = BorderFactory.createTitledBorder(
            promptBorder, "Prompt Annotation");
        Border simpleEmptyBorder = BorderFactory.createEmptyBorder(3, 2, 3, 2);
        Border headingBorder = ClassqueSwingUtility.makeTripleBorder(3,
            standardBackground, 2, standardLineBorderColor, 3);
        queryCreatorFrame = new JFrame(
            "ClassQue Query Creator 1.00 from 2.00, August 15, 2011");
        ClassqueSwingUtility.setStandardFrameIcon(queryCreatorFrame);

        // Closing the main window ends the whole program.
        queryCreatorFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel primary = new JPanel();
        primary.setLayout(new BoxLayout(primary, BoxLayout.Y_AXIS));
        primary.setBorder(simpleEmptyBorder);
        headingPanel = new JPanel();
        headingPanel.setLayout(new BoxLayout(headingPanel, BoxLayout.Y_AXIS));
        headingPanel.setBorder(headingBorder);
        primary.add(headingPanel);
        queryCreatorFrameScrollPane = new JScrollPane(primary);
        queryCreatorFrame.getContentPane().add(queryCreatorFrameScrollPane);

        JMenuBar menuBar = new JMenuBar();
        queryCreatorFrame.setJMenuBar(menuBar);
        fileMenu = new JMenu("File");
        loadMenu = new JMenuItem("Load");
        loadMenu.addActionListener(this);
        fileMenu.add(loadMenu);
        saveMenu = new JMenuItem("Save");
        saveMenu.addActionListener(this);
        fileMenu.add(saveMenu);
        importMenu = new JMenuItem("Import");
        importMenu.addActionListener(this);
        fileMenu.add(importMenu);
        saveAsTextMenu = new JMenuItem("Save as Text");
        saveAsTextMenu.addActionListener(this);
        fileMenu.add(saveAsTextMenu);
        toggleOldStyleMenu = new JMenuItem("Old Style");
        toggleOldStyleMenu.addActionListener(this);
        // Several menu items are built and wired, but are only added to the menus when debug is
        // true.
        if (debug)
            fileMenu.add(toggleOldStyleMenu);
        menuBar.add(fileMenu);
        JMenu windowsMenu = new JMenu("Windows");
        menuBar.add(windowsMenu);
        allQueriesMenu = new JMenuItem("All Queries");
        allQueriesMenu.addActionListener(this);
        windowsMenu.add(allQueriesMenu);
        studentPreviewMenu = new JMenuItem("Student Preview");
        studentPreviewMenu.addActionListener(this);
        windowsMenu.add(studentPreviewMenu);
        showChoiceMenu = new JMenuItem("Show Choice");
        showChoiceMenu.addActionListener(this);
        if (debug)
            windowsMenu.add(showChoiceMenu);
        showPointsMenu = new JMenuItem("Show Points");
        showPointsMenu.addActionListener(this);
        if (debug)
            windowsMenu.add(showPointsMenu);
        showHtmlMenu = new JMenuItem("Show HTML Buttons");
        showHtmlMenu.addActionListener(this);
        if (debug)
            windowsMenu.add(showHtmlMenu);
        changeChoiceMenu = new JMenuItem("Change Choice Menu");
        changeChoiceMenu.addActionListener(this);
        if (debug)
            windowsMenu.add(changeChoiceMenu);
        repackMenu = new JMenuItem("Repack");
        repackMenu.addActionListener(this);
        if (debug)
            windowsMenu.add(repackMenu);
        JMenu actionsMenu = new JMenu("Actions");
        menuBar.add(actionsMenu);
        deleteCurrentMenu = new JMenuItem("Delete Current");
        deleteCurrentMenu.addActionListener(this);
        actionsMenu.add(deleteCurrentMenu);
        deleteAllMenu = new JMenuItem("Delete All");
        deleteAllMenu.addActionListener(this);
        actionsMenu.add(deleteAllMenu);

        annotationsMenu = new JMenuItem("Annotations");
        annotationsMenu.addActionListener(this);
        if (debug)
            actionsMenu.add(annotationsMenu);
        entryTypeMenu = new JMenuItem("Formatted Entry");
        entryTypeMenu.addActionListener(this);
        if (debug)
            actionsMenu.add(entryTypeMenu);
        // New, Previous and Next are top-level JMenus with no items, so MenuMouseListener acts
        // when the mouse is pressed on them.
        newQueryMenu = new JMenu("New Query");
        newQueryMenu.addMouseListener(new MenuMouseListener(newQueryMenu));
        menuBar.add(newQueryMenu);
        prevQueryMenu = new JMenu("Previous Query");
        prevQueryMenu.addMouseListener(new MenuMouseListener(prevQueryMenu));
        menuBar.add(prevQueryMenu);
        nextQueryMenu = new JMenu("Next Query");
        nextQueryMenu.addMouseListener(new MenuMouseListener(nextQueryMenu));
        menuBar.add(nextQueryMenu);
        menuBar.add(Box.createHorizontalGlue());
        queryCountLabel = new JLabel(" 0 of 0 ");
        menuBar.add(queryCountLabel);

        JPanel typePanel = new MyMinimumHeightPanel();
        typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
        typePanel.setBorder(simpleEmptyBorder);

        typePanel.add(new JLabel("Type:   "));
        typeCombo = new JComboBox<String>();
        typeCombo.addActionListener(this);
        // Items are added in type order, so a combo index equals a query type number; updateQuery
        // and handleTypeCombo rely on this.
        for (int i = 0; i <= Query.getMaxQueryType(); i++) {
            typeCombo.addItem(Query.getDisplayName(i));
        }
        typePanel.add(typeCombo);
        typePanel.add(Box.createHorizontalStrut(10));
        // Both checkboxes start disabled; fixReviewableButton enables them per query type.
        reviewableCheckbox = new JCheckBox("Reviewable");
        reviewableCheckbox.setEnabled(false);
        reviewableCheckbox.addActionListener(this);
        studentGradeableCheckbox = new JCheckBox("Student Gradeable");
        studentGradeableCheckbox.setEnabled(false);
        studentGradeableCheckbox.addActionListener(this);
        typePanel.add(studentGradeableCheckbox);
        typePanel.add(Box.createHorizontalStrut(10));
        typePanel.add(reviewableCheckbox);

        typePanel.add(Box.createHorizontalStrut(5));
        newChoiceButton1 = new MyJButton("New Choice");
        newChoiceButton1.addActionListener(this);
        typePanel.add(newChoiceButton1);
        typePanel.add(Box.createHorizontalStrut(5));
        addChoiceButton1 = new MyJButton("Add Choice");
        addChoiceButton1.addActionListener(this);
        typePanel.add(addChoiceButton1);
        typePanel.add(Box.createHorizontalStrut(10));

        headingPanel.add(typePanel);
        // nameField
        JPanel namePanel = new MyMinimumHeightPanel();
        namePanel.setLayout(new GridLayout(1, 1));
        JPanel nameNamePanel = new JPanel();

        nameNamePanel.setLayout(new BoxLayout(nameNamePanel,
            BoxLayout.X_AXIS));
        nameNamePanel.setBorder(simpleEmptyBorder);
        nameNamePanel.add(new JLabel("Name:   "));
        nameField = new JTextField(20);
        nameField.addKeyListener(new FieldKeyListener(FieldKeyListener.TYPE_NAME));
        namePanel.add(nameField);
        nameNamePanel.add(namePanel);

        // GradePoints
        JPanel gradePointsPanel = new MyMinimumSizePanel();
        gradePointsPanel.setBorder(simpleEmptyBorder);

        gradePointsPanel.setLayout(new BoxLayout(gradePointsPanel,
            BoxLayout.X_AXIS));
        gradePointsPanel.add(Box.createHorizontalStrut(5));
        gradePointsPanel.add(new JLabel("Grade Points: "));
        gradePointsField = new MyIntegerTextField(4, true);
        gradePointsField.addKeyListener(new FieldKeyListener(
            FieldKeyListener.TYPE_GRADE_POINTS));
        gradePointsField.addActionListener(this);
        gradePointsPanel.add(gradePointsField);
        nameNamePanel.add(gradePointsPanel);

        headingPanel.add(nameNamePanel);
        // end nameField

        // now put in number points panel
        numberPointsPanelHolder = new MyMinimumHeightPanel();
        numberPointsPanelHolder.setLayout(new GridLayout(1, 1));

        JPanel numberPointsPanel = new MyMinimumHeightPanel();
        numberPointsPanel.setLayout(new BoxLayout(numberPointsPanel,
            BoxLayout.X_AXIS));
        numberPointsPanel.setBorder(simpleEmptyBorder);

        JPanel numberPointsLabelPanel = new MyMinimumHeightPanel();
        numberPointsLabelPanel.setLayout(new BoxLayout(numberPointsLabelPanel,
            BoxLayout.Y_AXIS));
        numberPointsLabel = new JLabel("Points:   ");
        numberPointsLabelStrut = new JLabel(" ");
        numberPointsLabelPanel.add(numberPointsLabel);
        numberPointsLabelPanel.add(numberPointsLabelStrut);
        numberPointsPanel.add(numberPointsLabelPanel);

        JPanel numberPointsFieldHolder = new JPanel();
        numberPointsFieldHolder.setLayout(new BoxLayout(numberPointsFieldHolder,
            BoxLayout.Y_AXIS));
        numberPointsField = new JTextField(30);
        JPanel fixedPointsPanel = new MyMinimumHeightPanel();
        fixedPointsPanel.setLayout(new BoxLayout(fixedPointsPanel,
            BoxLayout.X_AXIS));
        fixedPointsLabel = new JLabel("a test");
        fixedPointsLabel.setOpaque(true);
        fixedPointsLabelStrut = new JLabel(" ");
        fixedPointsPanel.add(fixedPointsLabelStrut);
        fixedPointsPanel.add(fixedPointsLabel);
        fixedPointsPanel.add(Box.createHorizontalGlue());
        numberPointsField
            .addKeyListener(new FieldKeyListener(FieldKeyListener.TYPE_NUMBER_POINTS));
        numberPointsFieldHolder.add(numberPointsField);
        numberPointsFieldHolder.add(fixedPointsPanel);
        numberPointsPanel.add(numberPointsFieldHolder);

        numberPointsPanelHolder.add(numberPointsPanel);

        JPanel editPointsPanel = new JPanel();
        editPointsPanel.setLayout(new BoxLayout(editPointsPanel,
            BoxLayout.X_AXIS));
        editPointsPanel.add(numberPointsPanelHolder);
        editPointsPanel.add(new MyFixedSizePanel(20, 0));

        headingPanel.add(editPointsPanel);

        JPanel promptMenu = new JPanel();
        promptMenu.setLayout(new BoxLayout(promptMenu, BoxLayout.X_AXIS));
        promptMenu.setBorder(simpleEmptyBorder);
        entryTypeButton = new MyJButton("Entry as Source");
        entryTypeButton.addActionListener(this);
        promptMenu.add(entryTypeButton);
        promptMenu.add(Box.createHorizontalStrut(10));
        // The old-style toolbar is hidden, but its buttons are still created, because other
        // methods refer to them.
        promptMenu.setVisible(false);
        htmlMenuPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
        spaceButton = new MyJButton("space");
        spaceButton.addActionListener(this);
        htmlMenuPanel.add(spaceButton);
        lessButton = new MyJButton("<");
        lessButton.addActionListener(this);
        htmlMenuPanel.add(lessButton);
        greaterButton = new MyJButton(">");
        greaterButton.addActionListener(this);
        htmlMenuPanel.add(greaterButton);
        breakButton = new MyJButton("break");
        breakButton.addActionListener(this);
        htmlMenuPanel.add(breakButton);
        joinButton = new MyJButton("join");
        joinButton.addActionListener(this);
        htmlMenuPanel.add(joinButton);
        ttButton = new MyJButton("<tt>");
        ttButton.addActionListener(this);
        htmlMenuPanel.add(ttButton);
        preButton = new MyJButton("<pre>");
        preButton.addActionListener(this);
        htmlMenuPanel.add(preButton);
        htmlColorButton = new MyJButton("Color");
        htmlColorButton.addActionListener(this);
        htmlMenuPanel.add(htmlColorButton);
        promptMenu.add(htmlMenuPanel);
        promptMenu.add(Box.createHorizontalStrut(10));

        promptMenu.add(Box.createHorizontalGlue());

        choiceMenuLabel = new JLabel("Choice menu: ");
        promptMenu.add(choiceMenuLabel);
        newChoiceButton = makeNewButton("new", promptMenu);
        addChoiceButton = makeNewButton("add", promptMenu);
        deleteChoiceButton = makeNewButton("delete", promptMenu);
        choiceUpButton = makeNewButton("up", promptMenu);
        choiceDownButton = makeNewButton("down", promptMenu);
        promptMenu.add(Box.createHorizontalStrut(10));

        headingPanel.add(promptMenu);

        editorPanelHolder = new JPanel();
        editorPanelHolder.setLayout(new GridLayout(1, 1));

        promptPanel = new JPanel();
        promptPanel.setBorder(promptTitleBorder);
        promptPanel.setLayout(new BoxLayout(promptPanel, BoxLayout.Y_AXIS));
        // The prompt area carries code -1 (PROMPT_WHICH), so its key listener and HTML actions
        // route to the prompt handlers.
        promptInput = new JTextAreaNoreturn(5, 40, PROMPT_WHICH);
        promptInput.setLineWrap(true);
        promptInput.addKeyListener(new AreaKeyListener(PROMPT_WHICH));
        JPanel tempChoiceMenu = makeChoiceMenu1(promptInput, null, null, null);
        promptPanel.add(tempChoiceMenu);
        promptPanel.add(promptInput);

        promptAnnotationPanel = new JPanel();
        promptAnnotationPanel.setLayout(new GridLayout(1, 1));
        // Linked to promptInput, so getTransferWhich reports -1 and choice commands treat a
        // focused prompt annotation like the prompt.
        promptAnnotationArea = new JTextAreaAnnotation(1, 20,
            PROMPT_ANNOTATION_WHICH, promptInput);
        promptAnnotationArea.addKeyListener(new AreaKeyListener(
            PROMPT_ANNOTATION_WHICH));
        promptAnnotationPanel.add(promptAnnotationArea);
        promptAnnotationPanel.setBorder(promptAnnotationTitleBorder);

        promptPanel.add(promptAnnotationPanel);
        promptAnnotationPanel.setVisible(showAnnotations);

        promptPanel.setVisible(false);
        primary.add(promptPanel);

        primary.add(editorPanelHolder);

        choicePanel = new JPanel();
        choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.Y_AXIS));
        primary.add(choicePanel);
        choiceAreas = new ArrayList<JTextAreaNoreturn>();
        choiceAnnotationAreas = new ArrayList<JTextArea>();
        choiceGradeFields = new ArrayList<MyIntegerTextField>();

        // At this point the list is empty, so the updateCurrentQuery call inside stops early; it
        // still needs choicePanel, which exists now.
        fixAnnotationsVisible();
        setEntryTypeButtonLabel();
        makeEditorFrame();
        queryCreatorFrame.pack();
        // Adds 100 pixels to the packed height to leave room under the heading controls.
        Dimension d = queryCreatorFrame.getSize();
        d.height += 100;
        queryCreatorFrame.setSize(d);
        queryCreatorFrame.setVisible(true);
        showQueryPreviewFrame();
    }

    /*
     * Labels of the per-area edit menu; index 0 is the delete button.
     */
    private static final String[] CHOICE_MENU_LABELS = new String[]{"Delete",
        "space", " < ", " > ", "break", "join", "<tt>", "<pre>", "Color"};
    private static final String[] EDITOR_CHOICE_MENU_LABELS = new String[]{
        "space", " < ", " > ", "break", "join", "<tt>", "<pre>", "Color"};
    private static final int EDITOR_COLOR_INDEX = 7;
    private static final int CHOICE_MENU_DELETE = 0;
    private static final int CHOICE_MENU_SPACE = 1;
    private static final int CHOICE_MENU_LESS = 2;
    private static final int CHOICE_MENU_GREATER = 3;
    private static final int CHOICE_MENU_BREAK = 4;
    private static final int CHOICE_MENU_JOIN = 5;
    private static final int CHOICE_MENU_TT = 6;
    private static final int CHOICE_MENU_PRE = 7;
    private static final int CHOICE_MENU_COLOR = 8;

    /**
     * Builds one text area's button bar and connects every button to a shared ChoiceListener. The
     * prompt passes null up, down and grade arguments, so it gets no grade box and its Delete
     * button is hidden.
     */
    private JPanel makeChoiceMenu1(JTextAreaNoreturn area,
        JButton upButton, JButton downButton, MyIntegerTextField gradeField) {
        JPanel panel = ClassqueSwingUtility.makeHorizontalBoxPanel();
        final JButton[] menus = new MyJButton[CHOICE_MENU_LABELS.length];
        JMenuBar choiceMenu = new JMenuBar();
        ChoiceListener listener = new ChoiceListener(
            menus, area, upButton, downButton);
        area.setUpButton(upButton);
        area.setDownButton(downButton);
        area.setMenus(menus);
        if (upButton != null) {
            upButton.addActionListener(listener);
        }
        if (downButton != null) {
            downButton.addActionListener(listener);
        }
        for (int i = 0; i < CHOICE_MENU_LABELS.length; i++) {
            menus[i] = new MyJButton(CHOICE_MENU_LABELS[i]);
            menus[i].addActionListener(listener);
            choiceMenu.add(menus[i]);
            // A strut after Delete keeps it apart from the HTML buttons.
            if (i == 0) {
                choiceMenu.add(Box.createHorizontalStrut(30));
            }
        }
        if (gradeField != null) {
            JPanel gradePanel = new MyMinimumSizePanel();
            gradePanel.setLayout(new BoxLayout(gradePanel, BoxLayout.X_AXIS));
            gradePanel.add(Box.createHorizontalStrut(5));
            gradePanel.add(new JLabel("Grade: "));
            gradePanel.add(gradeField);
            choiceMenu.add(gradePanel);
        }
        choiceMenu.add(Box.createHorizontalGlue());
        if (upButton == null) {
            menus[CHOICE_MENU_DELETE].setVisible(false);
        }
        choiceMenu.setOpaque(false);
        choiceMenu.setBorder(null);
        panel.add(choiceMenu);
        return panel;
    }

    /**
     * Moves the pointer after pending events, so it follows a control to its new place once layout
     * has run. Robot creation fails in environments without pointer control, and that failure is
     * swallowed.
     */
    public static void moveMouseLater(final int x, final int y) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    Robot r = new Robot();
                    r.mouseMove(x, y);
                } catch (Exception e) {}
            }
        });
    }

    private void moveCursorToWidget(Component com) {
        Point p = ClassqueSwingUtility.getAbsoluteCenterLocation(com);
        moveMouseLater(p.x, p.y);
    }

    /**
     * The button names the current mode and the menu item names the other mode; the HTML buttons
     * are shown only in source mode.
     */
    private void setEntryTypeButtonLabel() {
        if (entryTypeSource) {
            entryTypeButton.setText("Entry as Source");
            entryTypeMenu.setText("Formatted Entry");
        } else {
            entryTypeButton.setText("Formatted Entry");
            entryTypeMenu.setText("Entry as Source");
        }
        setHtmlPanelsVisible(entryTypeSource);
        htmlMenuPanel.setVisible(entryTypeSource);
    }

    private void setHtmlPanelsVisible(boolean visible) {
        // Guards the call made during setupLayout before the prompt area exists.
        if (promptInput == null) {
            return;
        }
        promptInput.setHtmlMenuPanelVisible(visible);
        for (int i = 0; i < choiceAreas.size(); i++) {
            choiceAreas.get(i).setHtmlMenuPanelVisible(visible);
        }
    }

    private JButton makeNewButton(String s, JPanel menu) {
        JButton but = new MyJButton(s);
        but.addActionListener(this);
        menu.add(but);
        return but;
    }

    private void handleImportButton() {
        if (importFrame == null) {
            makeImportFrame();
        }
        promptForImportFile();
    }

    private void handleImportClearButton() {
        importQueries.clear();
        fillImportPanel();
    }

    /**
     * Removes the current query and keeps the index in range; deleting index 2 of 3 leaves index 1
     * current. Deleting the last query lets checkNoQueries reset the UI to its empty state.
     */
    private void handleDeleteOneButton() {
        if (queries.size() == 0) {
            return;
        }
        queryPanelSelectionStart = -1;
        queries.remove(currentQuery);
        if (currentQuery >= queries.size()) {
            currentQuery = queries.size() - 1;
        }
        checkNoQueries();
        updateCurrentQuery(true, true, true);
        fillAllQueriesPanel(false);
        packQueryCreatorFrame();
        highlightCurrentQuery();
        fillEditorFromCurrentQuery();
    }

    /**
     * Inserts a blank query of the type shown in the combo right after the current one, or at
     * index 0 when the list is empty.
     */
    private void handleNewButton() {
        String name = "";
        if (!Query.hasName(typeCombo.getSelectedIndex())) {
            name = "";
        }
        QueryDescriptor newQuery = new QueryDescriptor(
            typeCombo.getSelectedIndex(), name, " ", new String[0]);
        if (queries.size() == 0) {
            currentQuery = -1;
        }
        currentQuery++;
        queries.add(currentQuery, newQuery);
        updateCurrentQuery(true, true, true);
        fillAllQueriesPanel(false);
        highlightCurrentQuery();
        checkNoQueries();
        fillEditorFromCurrentQuery();
    }

    /**
     * No bounds check here; updateCurrentQuery clamps, so Next on the last query stays on it.
     */
    private void handleNextButton() {
        currentQuery++;
        updateCurrentQuery(true, true, true);
        highlightCurrentQuery();
        fillEditorFromCurrentQuery();
    }

    private void highlightCurrentQuery() {
        if (queries.size() == 0) {
            return;
        }
        if (currentQuery < 0) {
            return;
        }
        queryPanelSelectionStart = currentQuery;
        queryPanelSelectionEnd = currentQuery;
        setQueryPanelBackgrounds();
    }

    private void handlePreviousButton() {
        currentQuery--;
        updateCurrentQuery(true, true, true);
        highlightCurrentQuery();
        fillEditorFromCurrentQuery();
    }

    private void handleClearButton() {
        queries.clear();
        checkNoQueries();
    }

    /**
     * Appends every query parsed from the chosen file to the end of the list. Parse errors are
     * shown, but any queries that did parse are still added; the current query is not moved.
     */
    private void handleFileButton() {
        File thisFile = lastFileRead;
        if (thisFile == null)
            thisFile = new File(".");
        JFileChooser chooser = new JFileChooser(thisFile);
        if (lastFileRead != null)
            chooser.setSelectedFile(lastFileRead);
        int returnValue = chooser.showOpenDialog(fileMenu);
        if (returnValue != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        lastFileRead = file;
        String filename = file.toString();
        String contents = ClassqueUtility.readFile(filename);

        PreparedQueryList queryList = new PreparedQueryList(contents);
        ArrayList<QueryDescriptor> preparedQueriesNew = queryList.getList();

        if (!queryList.getSuccess()) {
            queryList.showQueryListErrors(filename, fileMenu);
        }
        if (preparedQueriesNew == null || preparedQueriesNew.size() == 0) {
            return;
        }
        for (int i = 0; i < preparedQueriesNew.size(); i++) {
            queries.add(preparedQueriesNew.get(i));
        }
        updateCurrentQuery(true, true, true);
        fillAllQueriesPanel(false);
        highlightCurrentQuery();
        checkNoQueries();
    }

    /**
     * Reads a file into the import list and shows the import window. The chooser starts from
     * lastFileRead, but this path never updates it.
     */
    private void promptForImportFile() {
        File thisFile = lastFileRead;
        if (thisFile == null)
            thisFile = new File(".");
        JFileChooser chooser = new JFileChooser(thisFile);
        if (lastFileRead != null)
            chooser.setSelectedFile(lastFileRead);
        int returnValue = chooser.showOpenDialog(fileMenu);
        if (returnValue != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        String filename = file.toString();
        String contents = ClassqueUtility.readFile(filename);
        PreparedQueryList queryList = new PreparedQueryList(contents);
        ArrayList<QueryDescriptor> preparedQueriesNew = queryList.getList();

        if (!queryList.getSuccess()) {
            queryList.showQueryListErrors(filename, fileMenu);
        }
        if (preparedQueriesNew == null || preparedQueriesNew.size() == 0) {
            return;
        }
        for (int i = 0; i < preparedQueriesNew.size(); i++) {
            importQueries.add(preparedQueriesNew.get(i));
        }
        fillImportPanel();
        importFrame.setVisible(true);
    }

    /**
     * Repairs survey start/end pairs before saving, so the list may change and jump to the first
     * query. Nothing is written when the list is empty, or when the user declines to overwrite an
     * existing file.
     */
    private void handleSaveButton() {
        fixUnmatchedSurveys();
        if (queries.size() == 0) {
            return;
        }
        File thisFile = lastFileRead;
        if (thisFile == null)
            thisFile = new File(".");
        JFileChooser chooser = new JFileChooser(thisFile);
        if (lastFileRead != null)
            chooser.setSelectedFile(lastFileRead);
        int returnValue = chooser.showSaveDialog(fileMenu);
        if (returnValue != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        lastFileRead = file;
        String filename = file.toString();
        if (file.exists()) {
            String message = "Overwrite file " + filename;
            returnValue = JOptionPane.showConfirmDialog(fileMenu, message,
                "File already exists", JOptionPane.YES_NO_OPTION);
            if (returnValue != JOptionPane.YES_OPTION) {
                return;
            }
        }
        String s = createFileContentsNew();
        boolean success = ClassqueUtility.writeFile(filename, s);
        String message;
        if (success) {
            message = "File successfully written";
        } else {
            message = "File save failed";
        }
        JOptionPane.showMessageDialog(fileMenu, message);
    }

    /**
     * Same flow as handleSaveButton, but writes each query's text form instead of the save format.
     */
    private void handleSaveAsText() {
        fixUnmatchedSurveys();
        if (queries.size() == 0)
            return;
        File thisFile = lastFileRead;
        if (thisFile == null)
            thisFile = new File(".");
        JFileChooser chooser = new JFileChooser(thisFile);
        if (lastFileRead != null)
            chooser.setSelectedFile(lastFileRead);
        int returnValue = chooser.showSaveDialog(fileMenu);
        if (returnValue != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        lastFileRead = file;
        String filename = file.toString();
        if (file.exists()) {
            String message = "Overwrite file " + filename;
            returnValue = JOptionPane.showConfirmDialog(fileMenu, message,
                "File already exists", JOptionPane.YES_NO_OPTION);
            if (returnValue != JOptionPane.YES_OPTION) {
                return;
            }
        }
        String s = createTextContents();
        boolean success = ClassqueUtility.writeFile(filename, s);
        String message;
        if (success) {
            message = "File successfully written";
        } else {
            message = "File save failed";
        }
        JOptionPane.showMessageDialog(fileMenu, message);
    }

    private String createTextContents() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < queries.size(); i++) {
            sb.append(queries.get(i).getTextString() + "\n");
        }
        return sb.toString();
    }


    /**
     * Makes survey starts (type 5) and ends (type 6) alternate. A second start while a survey is
     * open gets an end inserted before it, an end with no open survey is removed, and an open
     * survey at the end of the list is closed. For [start, A, start, B] the result is [start, A,
     * end, start, B, end].
     */
    private void fixUnmatchedSurveys() {
        boolean surveyActive = false;
        String[] emptyLabels = new String[]{};
        boolean changesMade = false;
        // changes start and ends and add any missing ends at the
        // end of the list.
        for (int i = 0; i < queries.size(); i++) {
            if (queries.get(i).getType() == 5) {
                if (surveyActive) {
                    QueryDescriptor qd = new QueryDescriptor(
                        6, "", "", emptyLabels);
                    // The inserted end now sits at index i; continue moves on to the start that
                    // was pushed to i + 1, which then opens the next survey.
                    queries.add(i, qd);
                    surveyActive = false;
                    changesMade = true;
                } else {
                    surveyActive = true;
                }
                continue;
            } else if (queries.get(i).getType() == 6) {
                if (!surveyActive) {
                    queries.remove(i);
                    // Steps back so the element shifted into index i is checked too.
                    i--;
                    changesMade = true;
                } else {
                    surveyActive = false;
                }
            }
        }
        // Add any missing survey ends.
        if (surveyActive) {
            QueryDescriptor qd = new QueryDescriptor(6,
                "", "", emptyLabels);
            queries.add(qd);
            changesMade = true;
        }
        // After any repair the first query becomes current and every view is refreshed.
        if (changesMade) {
            currentQuery = 0;
            updateCurrentQuery(true, true, true);
            fillAllQueriesPanel(false);
            highlightCurrentQuery();
            checkNoQueries();
            fillEditorFromCurrentQuery();
        }
    }

    private String createFileContentsNew() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < queries.size(); i++) {
            sb.append(queries.get(i).convertToSaveStringNew() + "\n");
        }
        return sb.toString();
    }

    private void fillQueryFromAreas() {
        if (queries.size() == 0) {
            return;
        }
        fillAllQueriesPanel(false);
        highlightCurrentQuery();
    }

    /**
     * Copies the old-style prompt area into the current query. Invalid characters are stripped and
     * written back first, and newlines become spaces. A change in the area's preferred height
     * triggers a full update; otherwise only the preview is redrawn.
     */
    private void handleTextAreaChanged() {
        String s = promptInput.getConvertedText();

        s = removeInvalidCharacters(promptInput, s, false);
        if (queries.size() == 0) {
            return;
        }
        QueryDescriptor old = queries.get(currentQuery);
        old.setPrompt(s);
        if (promptInput.preferredHeightChanged()) {
            updateCurrentQuery(false, false, false);
        } else {
            fillPreviewPanel(old);
            resetQueryPreviewFrame();
        }
        fillAllQueriesPanel(false);
        highlightCurrentQuery();
        fillEditorFromCurrentQuery();
    }

    /**
     * Applies the heading field or choice points field named by type to the current query. Text
     * that is not a number stores 0 for grade points and choice grades, but leaves the editor's
     * grade unchanged. Editor points return early, after redrawing only the points row and the
     * preview.
     */
    private void handleTextFieldChanged(int type) {
        QueryDescriptor old = null;
        if (queries.size() == 0) {
            return;
        }
        // An index of -1 throws here and ends up as null, so the method quietly does nothing.
        try {
            old = queries.get(currentQuery);
        } catch (Exception e) {
            old = null;
        }
        if (old == null) {
            return;
        }
        // The name is cleaned with newlineOk false, so a pasted newline becomes a space before it
        // is stored.
        if (type == FieldKeyListener.TYPE_NAME) {
            String s = nameField.getText();
            s = removeInvalidCharacters(nameField, s, false);
            old.setName(s);
        } else if (type == FieldKeyListener.TYPE_GRADE_POINTS) {
            int gradePoints = 0;
            try {
                gradePoints = Integer.parseInt(gradePointsField.getText());
            } catch (Exception e) {}
            old.setGradePoints(gradePoints);
            updateCurrentQuery(false, false, false);
        } else if (type == FieldKeyListener.TYPE_GRADE) {
            for (int i = 0; i < choiceGradeFields.size(); i++) {
                int grade = 0;
                try {
                    grade = Integer.parseInt(choiceGradeFields.get(i)
                        .getText());
                } catch (Exception e) {}
                old.setGrade(i, grade);
            }
        } else if (type == FieldKeyListener.TYPE_NUMBER_POINTS) {
            // The number grade list is stored as typed, and the label echoes the stored value.
            old.setNumberGradeList(numberPointsField.getText());
            fixedPointsLabel.setText(old.getNumberGradeList());
            fixedPointsLabel.setVisible(true);
        } else if (type == FieldKeyListener.TYPE_EDITOR_POINTS) {
            try {
                old.setGrade(editorWhich,
                Integer.parseInt(editorGradeField.getText()));
            } catch (Exception ignore) {}
            updatePointsField();
            fillPreviewPanel(old);
            return;
        }
        fillAllQueriesPanel(false);
        fillPreviewPanel(old);
        resetQueryPreviewFrame();
        fillEditorFromCurrentQuery();
    }

    /**
     * Receives FloatingDialog answers. Add-choice answers append a Yes/No or True/False pair and
     * redraw once; color answers insert a font tag for the matching color.
     */
    @Override
    public void floatingDialogResult(int id, int n, String s) {
        if (id == ADD_CHOICE_ID) {
            if (s.equals(ADD_CHOICE_YES_NO)) {
                makeNewChoice("Yes");
                makeNewChoice("No");
                updateCurrentQuery(true, true, true);
            } else if (s.equals(ADD_CHOICE_TRUE_FALSE)) {
                makeNewChoice("True");
                makeNewChoice("False");
                updateCurrentQuery(true, true, true);
            }
        } else if (id == COLOR_ID) {
            for (int i = 0; i < COLOR_LABELS.length; i++) {
                if (COLOR_LABELS[i].equals(s)) {
                    insertHtmlColor(colorColors[i]);
                }
            }
        }
    }


    /**
     * Wraps the selection in the last focused area with a font color tag, for example "<font
     * color=#ff0000>" and "</font>".
     */
    private void insertHtmlColor(Color c) {
        String s1 = "<font color=#" + getHexColor(c) + ">";
        String s2 = "</font>";
        surroundSelected(s1, s2);
    }

    /**
     * Replaces the current descriptor with a copy that lacks choice which. Grade points,
     * per-choice grades, both kinds of annotations, the number grade list and the review flags are
     * carried over. The query must have at least one choice and which must be a valid index.
     */
    private void deleteChoiceAt(int which) {
        QueryDescriptor old = queries.get(currentQuery);
        int oldGradePoints = old.getGradePoints();
        String[] choices = old.getChoiceLabels();
        String[] annotations = old.getAnnotations();
        String annotation = old.getAnnotation();
        String[] newChoices = new String[choices.length - 1];
        String[] newAnnotations = new String[choices.length - 1];
        int[] grades = new int[choices.length - 1];
        int offset = 0;
        // offset turns to 1 at the removed slot; for [A, B, C] and which 1 this gives [A, C].
        for (int i = 0; i < newChoices.length; i++) {
            if (i == which) {
                offset = 1;
            }
            newChoices[i] = choices[i + offset];
            newAnnotations[i] = annotations[i + offset];
            grades[i] = old.getGrade(i + offset);
        }
        QueryDescriptor newDescriptor = new QueryDescriptor(old.getType(),
            old.getName(), old.getPrompt(), newChoices);
        // set grade points for the query
        newDescriptor.setGradePoints(oldGradePoints);
        // set grades for each choice.
        for (int i = 0; i < grades.length; i++) {
            newDescriptor.setGrade(i, grades[i]);
        }
        newDescriptor.setAnnotation(annotation);
        newDescriptor.setAnnotations(newAnnotations);
        newDescriptor.setNumberGradeList(old.getNumberGradeList());
        newDescriptor.setReviewable(old.isReviewable());
        newDescriptor.setGradeable(old.isGradeable());
        queries.set(currentQuery, newDescriptor);
        updateCurrentQuery(true, true, true);
        fillEditorFromCurrentQuery();
    }

    /**
     * Swaps choice which with choice which + 1, together with their annotations and grades; both
     * must exist. The name field is not refreshed, because the name did not change.
     */
    private void moveChoiceDown(int which) {
        QueryDescriptor old = queries.get(currentQuery);
        String[] choices = old.getChoiceLabels();
        String[] annotations = old.getAnnotations();
        String temp;
        temp = choices[which + 1];
        choices[which + 1] = choices[which];
        choices[which] = temp;
        temp = annotations[which + 1];
        annotations[which + 1] = annotations[which];
        annotations[which] = temp;
        int tempGrade = old.getGrade(which + 1);
        old.setGrade(which + 1, old.getGrade(which));
        old.setGrade(which, tempGrade);
        updateCurrentQuery(true, false, true);
        fillEditorFromCurrentQuery();
    }


    /**
     * Inserts an empty choice with empty annotation and grade 0 at which; which equal to the
     * choice count appends. For [A, B] and which 1 the result is [A, "", B].
     */
    private void insertChoiceAt(int which) {
        QueryDescriptor old = queries.get(currentQuery);
        String[] choices = old.getChoiceLabels();
        String[] annotations = old.getAnnotations();
        int[] grades = old.getGrades();
        String[] newChoices = new String[choices.length + 1];
        String[] newAnnotations = new String[choices.length + 1];
        int[] newGrades = new int[choices.length + 1];
        int offset = 0;
        for (int i = 0; i < newChoices.length; i++) {
            if (i == which) {
                offset = 1;
                newChoices[i] = "";
                newAnnotations[i] = "";
                newGrades[i] = 0;
            } else {
                newChoices[i] = choices[i - offset];
                newAnnotations[i] = annotations[i - offset];
                newGrades[i] = grades[i - offset];
            }
        }
        old.setChoiceLabels(newChoices);
        old.setAnnotations(newAnnotations);
        old.setGrades(newGrades);
        updateCurrentQuery(true, true, true);
        fillEditorFromCurrentQuery();
    }

    /**
     * Routes an area code to its handler: -1 prompt, -2 prompt annotation, below -2 a choice
     * annotation at -which - 3, and 0 or above a choice.
     */
    private void handleTextAreaChanged(int which) {
        if (which == PROMPT_WHICH) {
            handleTextAreaChanged();
        } else if (which == PROMPT_ANNOTATION_WHICH) {
            handlePromptAnnotationAreaChanged();
        } else if (which < PROMPT_ANNOTATION_WHICH) {
            handleChoiceAnnotationAreaChanged(-which - CHOICE_ANNOTATION_OFFSET);
        } else {
            handleChoiceAreaChanged(which);
        }
    }

    /**
     * Stores the converted choice text after stripping invalid characters from the area. As with
     * the prompt, a change in preferred height triggers a full update instead of only the preview.
     */
    private void handleChoiceAreaChanged(int which) {
        QueryDescriptor old = queries.get(currentQuery);
        JTextAreaNoreturn area = choiceAreas.get(which);
        String s = choiceAreas.get(which).getConvertedText();
        s = removeInvalidCharacters(choiceAreas.get(which), s, false);
        old.getChoiceLabels()[which] = area.getConvertedText();
        if (area.preferredHeightChanged()) {
            updateCurrentQuery(false, false, false);
        } else {
            fillPreviewPanel(old);
            resetQueryPreviewFrame();
        }
        highlightCurrentQuery();
        fillEditorFromCurrentQuery();
    }

    /**
     * Annotations keep newlines, because removeInvalidCharacters is called with newlineOk true.
     */
    private void handlePromptAnnotationAreaChanged() {
        JTextArea area = promptAnnotationArea;
        String s = area.getText();
        s = removeInvalidCharacters(promptAnnotationArea, s, true);
        QueryDescriptor qd = queries.get(currentQuery);
        qd.setAnnotation(area.getText());
        updateCurrentQuery(false, false, false);
        fillEditorFromCurrentQuery();
    }

    private void handleChoiceAnnotationAreaChanged(int which) {
        JTextArea area = choiceAnnotationAreas.get(which);
        String s = area.getText();
        s = removeInvalidCharacters(area, s, true);
        QueryDescriptor qd = queries.get(currentQuery);
        qd.setAnnotation(which, area.getText());
        updateCurrentQuery(false, false, false);
        fillEditorFromCurrentQuery();
    }

    /**
     * Clamps currentQuery, updates the counter label, the visibility of the choice and prompt
     * controls and the points row, then calls updateQuery. The three flags choose which widgets
     * get rewritten, so that handlers typing into the prompt, name or points field can pass false
     * and avoid resetting what the user is typing.
     */
    private void updateCurrentQuery(boolean updatePrompt, boolean updateName,
        boolean updateIntegers) {
        promptPanel.setVisible(!inhibitOldStyle && queries.size() > 0);
        if (queries.size() == 0) {
            // separate as there are other updates.
            updateQuery(null, -1, updatePrompt, updateName, updateIntegers);
        }
        if (currentQuery < 0) {
            currentQuery = 0;
        }
        if (currentQuery >= queries.size()) {
            currentQuery = queries.size() - 1;
        }
        if (queries.size() == 0) {
            queryCountLabel.setText(" 0 of 0 ");
            return;
        }
        queryCountLabel.setText(" " + (currentQuery + 1) + " of "
            + queries.size() + " ");
        QueryDescriptor thisDescriptor = queries.get(currentQuery);
        setChoiceMenuVisible(Query.requiresExplicitChoice(thisDescriptor.getType()));
        setPromptVisible(Query.requiresPrompt(thisDescriptor.getType()));
        nameField.setEnabled(Query.hasName(thisDescriptor.getType()));
        updatePointsField();
        // The survey start index is the current query if it is a start, otherwise the nearest
        // earlier start, unless an end comes first, in which case it is -1. For [start, A, B] with
        // B current it is 0.
        int surveyStartIndex;
        // type 5 starts a survey, type 6 ends it
        if (thisDescriptor.getType() != 5) {
            surveyStartIndex = -1;
            for (int i = currentQuery - 1; i >= 0; i--) {
                if (queries.get(i).getType() == 5) {
                    surveyStartIndex = i;
                    break;
                } else if (queries.get(i).getType() == 6) {
                    // a bad condition
                    // just check it just in case.
                    surveyStartIndex = -1;
                    break;
                }
            }
        } else {
            surveyStartIndex = currentQuery;
        }
        updateQuery(queries.get(currentQuery), surveyStartIndex, updatePrompt,
            updateName, updateIntegers);
    }

    /**
     * Shows the points row when the current query has nonzero grade points. Type 4 gets an
     * editable list of point values; choice types list the choice grades instead, so grades 2, 0
     * and 1 show as "Points:   2, 0, 1". The grade points field is enabled only for types that
     * have grade points.
     */
    private void updatePointsField() {
        if (queries.size() == 0) {
            return;
        }
        if (currentQuery < 0) {
            currentQuery = 0;
        }
        if (currentQuery >= queries.size()) {
            currentQuery = queries.size() - 1;
        }
        QueryDescriptor thisDescriptor = queries.get(currentQuery);
        int gradePoints = thisDescriptor.getGradePoints();
        if (thisDescriptor.getType() == 4) {
            numberPointsPanelHolder.setVisible(gradePoints != 0);
            numberPointsField.setVisible(true);
            numberPointsLabel.setText("Points:   ");
            fixedPointsLabel.setVisible(true);
            fixedPointsLabel.setText(thisDescriptor.getNumberGradeList());
            // The label text is updated, but the label stays hidden until the user edits the
            // points field.
            fixedPointsLabel.setVisible(false);
            // the current text of the number points.
            numberPointsField.setText(thisDescriptor.getNumberGradeList());
        } else if (Query.requiresExplicitChoice(thisDescriptor.getType())) {
            numberPointsPanelHolder.setVisible(gradePoints != 0);
            numberPointsField.setVisible(false);

            String s = "";
            for (int i = 0; i < thisDescriptor.getGrades().length; i++) {
                s = s + thisDescriptor.getGrade(i);
                if (i < thisDescriptor.getGrades().length - 1) {
                    s = s + ", ";
                }
            }
            numberPointsLabel.setText("Points:   " + s);
            fixedPointsLabel.setVisible(false);
        } else {
            numberPointsPanelHolder.setVisible(false);
        }
        enableGradePointsField(Query.hasGradePoints(thisDescriptor.getType()));
    }

    /**
     * Sets both review checkboxes from the type shown in the combo and from the current query's
     * flags. Student gradeable is only enabled and checked while reviewable is checked.
     */
    private void fixReviewableButton() {
        if (reviewableCheckbox == null) {
            return;
        }
        if (!typeCombo.isEnabled()) {
            reviewableCheckbox.setSelected(false);
            reviewableCheckbox.setEnabled(false);
            studentGradeableCheckbox.setSelected(false);
            studentGradeableCheckbox.setEnabled(false);
            return;
        }
        if (currentQuery < 0 || queries.size() == 0) {
            reviewableCheckbox.setSelected(false);
            reviewableCheckbox.setEnabled(false);
            studentGradeableCheckbox.setSelected(false);
            studentGradeableCheckbox.setEnabled(false);
            return;
        }
        int type = typeCombo.getSelectedIndex();
        if (!Query.canBeReviewed(type)) {
            reviewableCheckbox.setSelected(false);
            reviewableCheckbox.setEnabled(false);
            studentGradeableCheckbox.setSelected(false);
            studentGradeableCheckbox.setEnabled(false);
        } else {
            reviewableCheckbox.setEnabled(true);
            QueryDescriptor old = queries.get(currentQuery);
            reviewableCheckbox.setSelected(old.isReviewable());

        }
        if (!Query.canBeStudentGraded(type)) {
            studentGradeableCheckbox.setSelected(false);
            studentGradeableCheckbox.setEnabled(false);
        } else {
            studentGradeableCheckbox.setEnabled(true);
            QueryDescriptor old = queries.get(currentQuery);
            studentGradeableCheckbox.setSelected(old.isGradeable());
        }
        if (!reviewableCheckbox.isSelected()) {
            studentGradeableCheckbox.setSelected(false);
            studentGradeableCheckbox.setEnabled(false);
        }
    }

    /**
     * Shows the header New/Add buttons only in the old style, and enables them only for radio and
     * checkbox queries, adjusting their labels to match.
     */
    private void enableChoiceButtons() {
        if (newChoiceButton1 == null) {
            return;
        }
        newChoiceButton1.setVisible(!inhibitOldStyle);
        addChoiceButton1.setVisible(!inhibitOldStyle);
        fixReviewableButton();
        if (!typeCombo.isEnabled()) {
            newChoiceButton1.setEnabled(false);
            addChoiceButton1.setEnabled(false);
            return;
        }
        int type = typeCombo.getSelectedIndex();
        // type 0 is a radio query, type 2 a checkbox query
        if (type != 0 && type != 2) {
            newChoiceButton1.setEnabled(false);
            addChoiceButton1.setEnabled(false);
        } else {
            newChoiceButton1.setEnabled(true);
            addChoiceButton1.setEnabled(true);
            if (type == 0) {
                newChoiceButton1.setText("New Choice");
                addChoiceButton1.setText("Add Choice");
            } else { // checkbox
                newChoiceButton1.setText("New Checkbox");
                addChoiceButton1.setText("Add Checkbox");
            }
        }
    }

    /**
     * Writes one descriptor into the heading fields, choice panels and preview. Selecting the type
     * in the combo raises the combo's action event, which reaches handleTypeCombo; that returns
     * early because the type already matches.
     */
    private void updateQuery(QueryDescriptor queryDescriptor,
        int surveyStartIndex, boolean updatePrompt, boolean updateName,
        boolean updateIntegers) {
        if (queryDescriptor == null) {
            return;
        }
        typeCombo.setSelectedIndex(queryDescriptor.getType());
        // fix enable option for new radio and checkbox
        // buttons.
        enableChoiceButtons();
        if (updatePrompt) {
            // The caret offset is saved and restored around the reload so that a refresh does not
            // jump the caret; select clamps it when the new text is shorter.
            int pos = promptInput.getSelectionStart();
            promptInput.setConvertedText(queryDescriptor.getPrompt());
            promptAnnotationArea.setText(queryDescriptor.getAnnotation());
            promptInput.setSelectionStart(pos);
            promptInput.setSelectionEnd(pos);
        }
        if (updateName) {
            nameField.setText(queryDescriptor.getName());
        }
        if (updateIntegers) {

            gradePointsField.setText(zeroToEmpty(queryDescriptor
                .getGradePoints()));
        }
        if (updatePrompt) {
            fillChoicePanel(queryDescriptor);
        }
        updatePointsField();
        fillPreviewPanel(queryDescriptor);
        packQueryCreatorFrame();
        resetQueryPreviewFrame();
    }

    /**
     * Shows 0 as an empty field, so a query without grade points displays nothing.
     */
    private static String zeroToEmpty(int n) {
        if (n == 0) {
            return "";
        }
        return "" + n;
    }

    /**
     * In the new style, or for types without choices, the old panels are just emptied. Otherwise
     * ChoicePanels are rebuilt only when the count changed, and each area is then refilled while
     * its caret position is kept.
     */
    private void fillChoicePanel(QueryDescriptor qd) {
        if (inhibitOldStyle
            || !Query.requiresExplicitChoice(qd.getType())) {
            choicePanel.removeAll();
            choiceAreas.clear();
            return;
        }
        ArrayList<String> choices = getChoices(qd);
        if (choices.size() != choiceAreas.size()) {
            choicePanel.removeAll();
            choiceAreas.clear();
            choiceAnnotationAreas.clear();
            choiceGradeFields.clear();
            for (int i = 0; i < choices.size(); i++) {
                // the panel adds itself to choicePanel
                new ChoicePanel(i, qd.getType() == 2);
            }
        }
        // now we can fill the respective text areas
        // in a more efficient way.
        for (int i = 0; i < choices.size(); i++) {

            int pos = choiceAreas.get(i).getSelectionStart();
            choiceAreas.get(i).setConvertedText(choices.get(i));
            choiceAnnotationAreas.get(i).setText(qd.getAnnotations()[i]);
            choiceGradeFields.get(i).setText("" + qd.getGrade(i));
            choiceAreas.get(i).setSelectionStart(pos);
            choiceAreas.get(i).setSelectionEnd(pos);
        }
    }

    private ArrayList<String> getChoices(QueryDescriptor qd) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < qd.getChoiceLabels().length; i++) {
            list.add(qd.getChoiceLabels()[i]);
        }
        return list;
    }

    /**
     * Renders the descriptor as a student would see it. A temporary Query with id -1 produces a
     * newline-separated setup string; each line becomes a TransmissionInfo command for
     * fillPanelFromCommands. Annotations are included only while the preview's checkbox is on.
     */
    private void fillPreviewPanel(QueryDescriptor qd) {
        if (qd == null) {
            return;
        }
        ArrayList<JComponent> components = new ArrayList<JComponent>();
        ArrayList<TransmissionInfo> commands = new ArrayList<TransmissionInfo>();
        Query query = new Query(-1, qd);
        if (query == null) {
            return;
        }
        String studentString = query.getStudentSetupString(
            showPreviewAnnotations, false, true);
        StringTokenizer stk = new StringTokenizer(studentString, "\n");
        while (stk.hasMoreTokens()) {
            String next = stk.nextToken();
            commands.add(new TransmissionInfo(next));
        }
        ClassqueSwingUtility.fillPanelFromCommands(previewPanel,
            commands, components, previewListener);
        previewPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        previewPanel.invalidate();
        queryPreviewFrame.validate();
        previewPanel.repaint();
    }

    /**
     * Changes the current query's type. Choices and annotations are cleared when moving between a
     * type with explicit choices and one without, and the name is cleared for nameless types;
     * grades are kept.
     */
    private void handleTypeCombo() {
        int newType = typeCombo.getSelectedIndex();
        enableChoiceButtons();
        if (queries.size() == 0) {
            return;
        }
        if (queries.get(currentQuery).getType() == newType) {
            // the type was not changed
            return;
        }
        QueryDescriptor old = queries.get(currentQuery);
        boolean oldChoicesNeeded = Query.requiresExplicitChoice(old.getType());
        boolean newChoicesNeeded = Query.requiresExplicitChoice(newType);
        old.setType(newType);
        if (!Query.hasName(newType)) {
            old.setName("");
        }
        if (oldChoicesNeeded != newChoicesNeeded) {
            old.setChoiceLabels(new String[0]);
            old.setAnnotations(new String[0]);
        }
        updateCurrentQuery(true, true, true);
        fillAllQueriesPanel(false);
        fillEditorFromCurrentQuery();
    }

    /**
     * Acts only on an editable JTextAreaNoreturn; annotation areas have no HTML actions.
     */
    private void surroundSelected(String before, String after) {
        if (lastFocusArea == null) {
            return;
        }
        if (!(lastFocusArea instanceof JTextAreaNoreturn)) {
            return;
        }
        JTextAreaNoreturn area = (JTextAreaNoreturn) lastFocusArea;
        if (!area.isEditable()) {
            return;
        }
        surroundSelected(before, after, area);
    }

    /**
     * Wraps the selection in the two tags and puts the caret after the closing tag, or between the
     * tags when nothing is selected. For "abc" with "b" selected and <tt>, the text becomes
     * "a<tt>b</tt>c" and the caret sits at 1 + 4 + 1 + 5 = 11.
     */
    private void surroundSelected(String before, String after,
        JTextAreaNoreturn area) {
        int start = area.getSelectionStart();
        int end = area.getSelectionEnd();
        if (end < start) {
            return;
        }
        String s = area.getText();
        String s1 = s.substring(0, start);
        String s2 = s.substring(start, end);
        String s3 = s.substring(end);
        s = s1 + before + s2 + after + s3;
        area.setText(s);
        int newStart;
        if (end > start) {
            newStart = start + before.length() + s2.length() + after.length();
        } else {
            newStart = start + before.length();
        }
        area.setSelectionStart(newStart);
        area.setSelectionEnd(newStart);
        // Re-reads the area into the query through its code, so the inserted tags are stored at
        // once.
        int which = area.getWhich();
        handleTextAreaChanged(which);
        area.requestFocus();
    }

    /**
     * Builds six lowercase hex digits from the RGB parts; pure red (255, 0, 0) gives "ff0000".
     */
    public String getHexColor(Color c) {
        int red = c.getRed();
        int green = c.getGreen();
        int blue = c.getBlue();
        return twoHexDigits(red) + twoHexDigits(green) + twoHexDigits(blue);
    }

    /**
     * Pads values 0 to 15 with a leading zero, so 10 gives "0a"; expects values no larger than
     * 255.
     */
    public String twoHexDigits(int n) {
        if (n > 15) {
            return Integer.toHexString(n);
        }
        return "0" + Integer.toHexString(n);
    }

    private void handleInsertString(String newString) {
        if (lastFocusArea == null) {
            return;
        }
        if (!(lastFocusArea instanceof JTextAreaNoreturn)) {
            return;
        }
        JTextAreaNoreturn area = (JTextAreaNoreturn) lastFocusArea;
        if (!area.isEditable()) {
            return;
        }
        handleInsertString(newString, area);
    }

    /**
     * Uses the area's own code to store the change, so the same helper works for the prompt and
     * for every choice.
     */
    private void handleInsertString(String newString, JTextAreaNoreturn area) {
        int which = area.getWhich();
        String s = area.getText();
        // Inserts at the selection start without replacing the selection, and the caret moves past
        // the inserted text. Example: caret 3 with "&nbsp;" leaves the caret at 9.
        int pos = area.getSelectionStart();
        String s1 = s.substring(0, pos);
        String s2 = s.substring(pos);
        s = s1 + newString + s2;
        area.setText(s);
        area.setSelectionStart(pos + newString.length());
        area.setSelectionEnd(pos + newString.length());
        handleTextAreaChanged(which);
        area.requestFocus();
    }

    private void handleTt() {
        surroundSelected("<tt>", "</tt>");
    }

    private void handlePre() {
        surroundSelected("<pre>", "</pre>");
    }


    private void handleTt(JTextAreaNoreturn area) {
        surroundSelected("<tt>", "</tt>", area);
    }

    private void handlePre(JTextAreaNoreturn area) {
        surroundSelected("<pre>", "</pre>", area);
    }


    private void handleJoin() {
        if (lastFocusArea == null) {
            return;
        }
        if (!(lastFocusArea instanceof JTextAreaNoreturn)) {
            return;
        }
        JTextAreaNoreturn area = (JTextAreaNoreturn) lastFocusArea;
        if (!area.isEditable()) {
            return;
        }
        handleJoin(area);
    }

    /**
     * Removes the first <br> at or after the caret, or else the last one before it, matching
     * without regard to case. In "a<br>b<BR>c" with the caret at 0 the first tag goes, leaving
     * "ab<BR>c". With no <br> in the text nothing changes.
     */
    private void handleJoin(JTextAreaNoreturn area) {
        String joinString = "<br>";
        int which = area.getWhich();
        String s = area.getText();
        String sLower = s.toLowerCase();
        int start = area.getSelectionStart();
        int pos = sLower.indexOf(joinString, start);
        if (pos == -1) {
            pos = sLower.lastIndexOf(joinString, start);
            if (pos == -1) {
                return;
            }
        }
        s = s.substring(0, pos) + s.substring(pos + joinString.length());
        area.setText(s);
        handleTextAreaChanged(which);
        area.requestFocus();
    }

    /**
     * Only one floating dialog is open at a time, so any earlier one is disposed first. The new
     * dialog opens under the button that was pressed and answers through floatingDialogResult.
     */
    private void handleAddChoice() {
        if (lastFloatingDialog != null) {
            lastFloatingDialog.setVisible(false);
            lastFloatingDialog.dispose();
        }
        Point p = ClassqueSwingUtility
            .getAbsoluteBottomPosition(addChoiceButton);
        lastFloatingDialog = makeAddChoiceDialog(queryCreatorFrame, p.x, p.y);
    }

    private void handleAddChoiceNew() {
        if (lastFloatingDialog != null) {
            lastFloatingDialog.setVisible(false);
            lastFloatingDialog.dispose();
        }
        Point p = ClassqueSwingUtility
            .getAbsoluteBottomPosition(editorAddChoiceButton);
        lastFloatingDialog = makeAddChoiceDialog(editorFrame, p.x, p.y);
    }


    private void handleAddChoice1() {
        if (lastFloatingDialog != null) {
            lastFloatingDialog.setVisible(false);
            lastFloatingDialog.dispose();
        }
        Point p = ClassqueSwingUtility
            .getAbsoluteBottomPosition(addChoiceButton1);
        lastFloatingDialog = makeAddChoiceDialog(queryCreatorFrame, p.x, p.y);
    }

    private void handleHtmlColor() {
        if (lastFloatingDialog != null) {
            lastFloatingDialog.setVisible(false);
            lastFloatingDialog.dispose();
        }
        Point p = ClassqueSwingUtility
            .getAbsoluteBottomPosition(htmlColorButton);
        lastFloatingDialog = makeColorDialog(queryCreatorFrame, p.x, p.y);
    }

    /**
     * Variant used by a choice's own Color button; it opens at that button's top-left corner
     * instead of under it.
     */
    private void handleHtmlColor(Component com) {
        if (lastFloatingDialog != null) {
            lastFloatingDialog.setVisible(false);
            lastFloatingDialog.dispose();
        }
        Point p = ClassqueSwingUtility.getAbsoluteLocation(com);
        lastFloatingDialog = makeColorDialog(queryCreatorFrame, p.x, p.y);
    }

    private FloatingDialog makeAddChoiceDialog(JFrame frame, int x, int y) {
        FloatingDialog fd = new FloatingDialog(ADD_CHOICE_ID, frame, x, y,
            true, false, ADD_CHOICE_LABELS, this);
        return fd;
    }

    private FloatingDialog makeColorDialog(JFrame frame, int x, int y) {
        FloatingDialog fd = new FloatingDialog(COLOR_ID, frame, x, y, true,
            false, COLOR_LABELS, this);
        return fd;
    }

    /**
     * Inserts an empty choice after the focused choice, or at index 0 when the prompt or its
     * annotation has focus, then moves focus to the new area.
     */
    private void handleNewChoice() {
        if (lastFocusArea == null) {
            return;
        }
        int which;
        if (lastFocusArea instanceof JTextAreaAnnotation) {
            which = ((JTextAreaAnnotation) lastFocusArea).getTransferWhich();
        } else if (lastFocusArea instanceof JTextAreaNoreturn) {
            which = ((JTextAreaNoreturn) lastFocusArea).getWhich();
        } else {
            return;
        }
        if (which < 0) {
            which = 0;
        } else {
            which++;
        }
        insertChoiceAt(which);
        JTextAreaNoreturn area = choiceAreas.get(which);
        area.requestFocus();
    }


    /**
     * Appends an empty choice at the end and selects it in the editor. In the old style it also
     * focuses the new area and moves the pointer back to the header button.
     */
    private void handleNewChoice1() {
        QueryDescriptor old = queries.get(currentQuery);
        String[] choices = old.getChoiceLabels();
        // if there are three choices,
        // the last choice is indexed by 2.
        // thus, choices.length is the next choice.
        int which = choices.length;
        insertChoiceAt(which);
        editorWhich = which;
        if (!inhibitOldStyle) {
            JTextAreaNoreturn area = choiceAreas.get(which);
            area.requestFocus();
            moveCursorToWidget(newChoiceButton1);
        }
        fillEditorFromCurrentQuery();
    }

    /**
     * Stores the reviewable flag, then the gradeable flag. Unchecking reviewable also clears and
     * disables student gradeable, so a query is never gradeable without being reviewable.
     */
    private void handleReviewable() {
        if (currentQuery < 0)
            return;
        if (queries.size() == 0)
            return;
        QueryDescriptor old = queries.get(currentQuery);
        int type = old.getType();
        old.setReviewable(reviewableCheckbox.isSelected());
        if (reviewableCheckbox.isSelected()) {
            studentGradeableCheckbox
                .setEnabled(Query.canBeStudentGraded(type));
        } else {
            studentGradeableCheckbox.setSelected(false);
            studentGradeableCheckbox.setEnabled(false);
        }
        old.setGradeable(studentGradeableCheckbox.isSelected());
    }


    /**
     * Appends a choice whose label is s; does nothing without a current query.
     */
    private void makeNewChoice(String s) {
        if (currentQuery < 0) {
            return;
        }
        QueryDescriptor old = queries.get(currentQuery);
        int which = old.getChoiceLabels().length;
        insertChoiceAt(which);
        old.getChoiceLabels()[which] = s;
        fillEditorFromCurrentQuery();
    }


    /**
     * Deletes the focused choice; the prompt cannot be deleted. Focus then moves to the choice
     * that now holds the same index, if there is one.
     */
    private void handleDeleteChoice() {
        if (lastFocusArea == null) {
            return;
        }
        int which;
        if (lastFocusArea instanceof JTextAreaAnnotation) {
            which = ((JTextAreaAnnotation) lastFocusArea).getTransferWhich();
        } else if (lastFocusArea instanceof JTextAreaNoreturn) {
            which = ((JTextAreaNoreturn) lastFocusArea).getWhich();
        } else {
            return;
        }
        if (which < 0) {
            return;
        }
        deleteChoiceAt(which);
        if (which >= choiceAreas.size()) {
            return;
        }
        choiceAreas.get(which).requestFocus();
    }

    /**
     * Deletes the choice selected in the editor and keeps a neighbour selected. Deleting the last
     * of 3 choices selects index 1; deleting the only choice returns the editor to the prompt.
     */
    private void handleDeleteChoiceNew() {
        if (editorWhich < 0) {
            return;
        }
        int which = editorWhich;
        QueryDescriptor qd = queries.get(currentQuery);
        int num = qd.getChoiceLabels().length;
        if (editorWhich >= num - 1) {
            --editorWhich;
        }
        deleteChoiceAt(which);
        if (num == 1) {
            editorWhich = -1;
            editorEditPromptButton.setSelected(true);
            fillEditorFromCurrentQueryLocal();
        }
    }


    /**
     * Moving choice which up is the same as moving choice which - 1 down; the first choice cannot
     * move up.
     */
    private void handleChoiceUp() {
        if (lastFocusArea == null) {
            return;
        }
        int which;
        if (lastFocusArea instanceof JTextAreaAnnotation) {
            which = ((JTextAreaAnnotation) lastFocusArea).getTransferWhich();
        } else if (lastFocusArea instanceof JTextAreaNoreturn) {
            which = ((JTextAreaNoreturn) lastFocusArea).getWhich();
        } else {
            return;
        }
        which--;
        if (which < 0) {
            return;
        }
        moveChoiceDown(which);
        choiceAreas.get(which).requestFocus();
        moveCursorToWidget(choiceAreas.get(which).getUpButton());
    }

    private void handleChoiceDown() {
        if (lastFocusArea == null) {
            return;
        }
        int which;
        if (lastFocusArea instanceof JTextAreaAnnotation) {
            which = ((JTextAreaAnnotation) lastFocusArea).getTransferWhich();
        } else if (lastFocusArea instanceof JTextAreaNoreturn) {
            which = ((JTextAreaNoreturn) lastFocusArea).getWhich();
        } else {
            return;
        }
        if (which < 0) {
            return;
        }
        moveChoiceDown(which);
        which = which + 1;
        if (which >= choiceAreas.size()) {
            return;
        }
        choiceAreas.get(which).requestFocus();
        moveCursorToWidget(choiceAreas.get(which).getDownButton());
    }

    /**
     * Moves the editor's choice down and keeps the editor on it; the last choice stays put.
     */
    private void handleMoveChoiceDownNew() {
        QueryDescriptor qd = queries.get(currentQuery);
        int num = qd.getChoiceLabels().length;
        int which = editorWhich;
        if (which >= num - 1) {
            return;
        }
        ++editorWhich;
        moveChoiceDown(which);
    }


    /**
     * Decrements first, so moveChoiceDown swaps the new index with the old one and the editor
     * keeps the same text selected.
     */
    private void handleMoveChoiceUpNew() {
        if (editorWhich <= 0) {
            return;
        }
        --editorWhich;
        moveChoiceDown(editorWhich);
    }

    /**
     * Inserts <br> at the caret of a choice area and moves the caret past its 4 characters;
     * negative codes go to the prompt.
     */
    private void handlePromptKeyReturn(int which) {
        if (which < 0) {
            handlePromptKeyReturn();
            return;
        }
        JTextAreaNoreturn area = choiceAreas.get(which);
        String s = area.getText();
        int pos = area.getSelectionStart();
        String s1 = s.substring(0, pos);
        String s2 = s.substring(pos);
        s = s1 + "<br>" + s2;
        area.setText(s);
        area.setSelectionStart(pos + 4);
        area.setSelectionEnd(pos + 4);
        handleTextAreaChanged(which);
    }

    private void handlePromptKeyReturn() {
        int pos = promptInput.getSelectionStart();
        String s = promptInput.getText();
        String s1 = s.substring(0, pos);
        String s2 = s.substring(pos);
        s = s1 + "<br>" + s2;
        promptInput.setText(s);
        promptInput.setSelectionStart(pos + 4);
        promptInput.setSelectionEnd(pos + 4);
        handleTextAreaChanged();
    }

    /**
     * Called from a key handler, so the tag goes in after the Enter key event has been fully
     * consumed.
     */
    private void handlePromptKeyReturnLater(final int which) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                handlePromptKeyReturn(which);
            }
        });
    }

    private void handleTextAreaChangedLater(final int which) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                handleTextAreaChanged(which);
            }
        });
    }

    private void handleTextAreaChangedLater() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                handleTextAreaChanged();
            }
        });
    }

    private void handleTextFieldChangedLater(final int type) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                handleTextFieldChanged(type);
            }
        });
    }

    /**
     * Creates the All Queries window the first time and refills it later; highlightCurrentQuery
     * then selects the current row.
     */
    private void handleShowAllButton() {
        if (queryAllFrame == null) {
            makeQueryAllFrame();
        } else {
            fillAllQueriesPanel(true);
        }
        highlightCurrentQuery();
        queryAllFrame.setVisible(true);
    }

    private void handleAnnotationsButton() {
        showAnnotations = !showAnnotations;
        fixAnnotationsVisible();
    }

    /**
     * Applies showAnnotations to the prompt annotation and to every old-style choice panel, then
     * redraws without overwriting any text.
     */
    private void fixAnnotationsVisible() {
        if (promptAnnotationPanel != null) {
            promptAnnotationPanel.setVisible(showAnnotations);
        }
        Component[] components = choicePanel.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof ChoicePanel) {
                ((ChoicePanel) components[i])
                    .setAnnotationVisible(showAnnotations);
            }
        }
        updateCurrentQuery(false, false, false);
    }

    // Moves the query just before the selection to just after it,
    // so the selection moves up by one.
    private void handleAllUpButton() {
        // Requires a selection. Example: with rows 2 and 3 selected, the query at row 1 moves to
        // index 3, and rows 1 and 2 become the new selection.
        if (queryPanelSelectionStart == -1
            || queryPanelSelectionEnd < queryPanelSelectionStart) {
            return;
        }
        int end = queryPanelSelectionEnd;
        int start = queryPanelSelectionStart;
        if (start == 0) {
            return;
        }
        QueryDescriptor qd = queries.get(start - 1);
        queries.remove(start - 1);
        queries.add(end, qd);
        fillAllQueriesPanel(false);
        queryPanelSelectionStart = start - 1;
        queryPanelSelectionEnd = end - 1;
        setQueryPanelBackgrounds();
        currentQuery = queryPanelSelectionStart;
        updateCurrentQuery(true, true, true);
        fillEditorFromCurrentQuery();
    }

    // Moves the query just after the selection to just before it,
    // so the selection moves down by one.
    private void handleAllDownButton() {
        // Example: with rows 2 and 3 selected, the query at row 4 moves to index 2, and rows 3 and
        // 4 become the new selection.
        if (queryPanelSelectionStart == -1
            || queryPanelSelectionEnd < queryPanelSelectionStart) {
            return;
        }
        int end = queryPanelSelectionEnd;
        int start = queryPanelSelectionStart;
        if (end + 1 >= queries.size()) {
            return;
        }
        QueryDescriptor qd = queries.get(end + 1);
        queries.remove(end + 1);
        queries.add(start, qd);
        fillAllQueriesPanel(false);
        queryPanelSelectionStart = start + 1;
        queryPanelSelectionEnd = end + 1;
        currentQuery = queryPanelSelectionStart;
        setQueryPanelBackgrounds();
        updateCurrentQuery(true, true, true);
        fillEditorFromCurrentQuery();
    }

    private void addImportQuery(int which) {
        // Import position: first when importAtTop is set, at the end when nothing is current,
        // otherwise just after the current query. A duplicate of the import entry is inserted,
        // so each addition gets its own descriptor.
        if (importAtTop) {
            queries.add(0, importQueries.get(which).duplicate());
            currentQuery = 0;
        } else if (queries.size() == 0 || currentQuery == -1) {
            queries.add(importQueries.get(which).duplicate());
            currentQuery = queries.size() - 1;
        } else {
            queries.add(currentQuery + 1, importQueries.get(which).duplicate());
            currentQuery++;
        }
        updateCurrentQuery(true, true, true);
        fillAllQueriesPanel(false);
        highlightCurrentQuery();
        checkNoQueries();
        fillEditorFromCurrentQuery();
    }

    /**
     * Deletes the selected rows and moves the current query: one inside the range goes to the row
     * before it, one after the range moves up by the count removed. With rows 2 and 3 deleted,
     * current 5 becomes 3 and current 2 becomes 1.
     */
    private void handleAllDeleteButton() {
        if (queryPanelSelectionStart == -1
            || queryPanelSelectionEnd < queryPanelSelectionStart) {
            return;
        }
        int end = queryPanelSelectionEnd;
        int start = queryPanelSelectionStart;
        for (int i = 0; i < end - start + 1; i++) {
            queries.remove(start);
        }
        queryPanelSelectionStart = -1;
        queryPanelSelectionEnd = -1;
        fillAllQueriesPanel(false);

        if (currentQuery >= start && currentQuery <= end) {
            currentQuery = start - 1;
        } else if (currentQuery > end) {
            currentQuery = currentQuery - (end - start + 1);
        }
        if (currentQuery < 0) {
            currentQuery = 0;
        }
        checkNoQueries();
        updateCurrentQuery(true, true, true);
        queryAllFrame.repaint();
        fillEditorFromCurrentQuery();
    }

    /**
     * Inserts a duplicate of each selected query right after the range, in the same order, and
     * then selects the copies. For rows 1 and 2 the copies land at 3 and 4. Each insertion lands
     * past the range, so the originals keep their indices during the loop.
     */
    private void handleAllDuplicateButton() {
        if (queryPanelSelectionStart == -1
            || queryPanelSelectionEnd < queryPanelSelectionStart) {
            return;
        }
        int start = queryPanelSelectionStart;
        int end = queryPanelSelectionEnd;
        int num = end - start + 1;
        for (int i = 0; i < end - start + 1; i++) {
            queries.add(end + i + 1, queries.get(i + start).duplicate());
        }
        updateCurrentQuery(true, true, true);
        fillAllQueriesPanel(false);
        queryPanelSelectionStart = start + num;
        queryPanelSelectionEnd = end + num;
        checkNoQueries();
        setQueryPanelBackgrounds();
        queryAllFrame.repaint();
    }

    /**
     * Switches every area between HTML source and converted text. Leaving source mode while any
     * area holds <font> or <tt> asks first: Yes removes those tags, No keeps them, and Cancel or
     * closing the dialog aborts the switch.
     */
    private void handleEntryTypeButton() {
        if (entryTypeSource) {
            if (checkAllForSourceSpecial()) {
                String removeMessage =
                    "<html><font color=\"red\">This query " +
                    "contains font changes.</font><br><br>" +
                    "Font changes cannot be handled in normal entry mode.<br>" +
                    "Removing the font changes will cause the output " +
                    "to be displayed in a single font and a single color.<br>" +
                    "Keeping the font changes in this mode might make the " +
                    "output unreadable.<br><br>" +
                    "Do you want to remove the font changes?";
                int returnValue = JOptionPane.showConfirmDialog(
                    entryTypeButton, removeMessage, "Change To Normal Mode",
                    JOptionPane.YES_NO_CANCEL_OPTION);
                if (returnValue == JOptionPane.YES_OPTION) {
                    removeFontTags();
                } else if (returnValue != JOptionPane.NO_OPTION) {
                    return;
                }
            }
        }
        entryTypeSource = !entryTypeSource;
        if (entryTypeSource) {
            changeAllToSource();
        } else {
            changeAllToNormal();
        }
        setEntryTypeButtonLabel();
        handleAllTextAreaChanged();
    }

    /**
     * Re-reads the prompt and every choice area into the current query after a mode change.
     */
    private void handleAllTextAreaChanged() {
        handleTextAreaChanged();
        for (int i = 0; i < choiceAreas.size(); i++) {
            handleTextAreaChanged(i);
        }
    }

    /**
     * Dispatches on the identity of the event source. Both review checkboxes share
     * handleReviewable, which reads both boxes.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == loadMenu) {
            handleFileButton();
        } else if (source == saveMenu) {
            handleSaveButton();
        } else if (source == importMenu) {
            handleImportButton();
        } else if (source == saveAsTextMenu) {
            handleSaveAsText();
        } else if (source == toggleOldStyleMenu) {
            toggleOldStyle();
        } else if (source == allQueriesMenu) {
            handleShowAllButton();
        } else if (source == studentPreviewMenu) {
            queryPreviewFrame.setVisible(true);
        } else if (source == showChoiceMenu) {
            toggleHideChoice();
        } else if (source == changeChoiceMenu) {
            changeChoice();
        } else if (source == showPointsMenu) {
            toggleShowPoints();
        } else if (source == showHtmlMenu) {
            toggleShowHtmlButtons();
        } else if (source == repackMenu) {
            repack();
        } else if (source == deleteAllMenu) {
            handleClearButton();
        } else if (source == deleteCurrentMenu) {
            handleDeleteOneButton();
        } else if (source == annotationsMenu) {
            handleAnnotationsButton();
        } else if (source == entryTypeMenu) {
            handleEntryTypeButton();
        } else if (source == typeCombo) {
            handleTypeCombo();
        } else if (source == spaceButton) {
            handleInsertString("&nbsp;");
        } else if (source == lessButton) {
            handleInsertString("&lt;");
        } else if (source == greaterButton) {
            handleInsertString("&gt;");
        } else if (source == breakButton) {
            handleInsertString("<br>");
        } else if (source == joinButton) {
            handleJoin();
        } else if (source == ttButton) {
            handleTt();
        } else if (source == preButton) {
            handlePre();
        } else if (source == htmlColorButton) {
            handleHtmlColor();
        } else if (source == newChoiceButton) {
            handleNewChoice();
        } else if (source == reviewableCheckbox) {
            handleReviewable();
        } else if (source == studentGradeableCheckbox) {
            handleReviewable();
        } else if (source == newChoiceButton1) {
            handleNewChoice1();
        } else if (source == addChoiceButton) {
            handleAddChoice();
        } else if (source == addChoiceButton1) {
            handleAddChoice1();
        } else if (source == deleteChoiceButton) {
            handleDeleteChoice();
        } else if (source == choiceUpButton) {
            handleChoiceUp();
        } else if (source == choiceDownButton) {
            handleChoiceDown();
        } else if (source == allUpButton) {
            handleAllUpButton();
        } else if (source == allDownButton) {
            handleAllDownButton();
        } else if (source == allDeleteButton) {
            handleAllDeleteButton();
        } else if (source == allDuplicateButton) {
            handleAllDuplicateButton();
        } else if (source == importClearButton) {
            handleImportClearButton();
        } else if (source == editorEditPromptButton) {
            handleEditPromptButton();
        } else if (source == editorEditChoiceButton) {
            handleEditChoiceButton();
        } else if (source == editorSelectChoiceUpButton) {
            handleEditorSelectChoiceUp();
        } else if (source == editorSelectChoiceDownButton) {
            handleEditorSelectChoiceDown();
        } else if (source == editorMoveChoiceUpButton) {
            handleMoveChoiceUpNew();
        } else if (source == editorMoveChoiceDownButton) {
            handleMoveChoiceDownNew();
        } else if (source == editorAnnotationCheckbox) {
            handleEditorAnnotationCheckbox();
        } else if (source == editorNewChoiceButton) {
            handleNewChoice1();
        } else if (source == editorAddChoiceButton) {
            handleAddChoiceNew();
        } else if (source == editorDeleteChoiceButton) {
            handleDeleteChoiceNew();
        } else if (source == importTopButton) {
            importAtTop = !importAtTop;
            fillImportTopButtonLabel();
        } else if (source == entryTypeButton) {
            handleEntryTypeButton();
        } else if (source == previewAnnotationsCheckbox) {
            showPreviewAnnotations = previewAnnotationsCheckbox.isSelected();
            updateCurrentQuery(false, false, false);
        }
    }

    /**
     * Swaps the editor's choice toolbar for the other layout and refills the editor so the new
     * controls match the current state.
     */
    private void changeChoice() {
        System.out.println("This is where we change the choice menu");
        if (choiceType == 1) {
            makeEditorChoicePanel2();
        } else {
            makeEditorChoicePanel1();
        }
        editorChoicePanelHolder.removeAll();
        editorChoicePanelHolder.add(editorChoicePanel);
        fillEditorFromCurrentQueryLocal();
    }

    private void toggleShowHtmlButtons() {
        hideHtmlButtonsFlag = !hideHtmlButtonsFlag;
        fixEditorFields();
        fillEditorFromCurrentQuery();
    }

    private void toggleHideChoice() {
        hideChoiceFlag = !hideChoiceFlag;
        if (!hideChoiceFlag)
            editorChoicePanel.setVisible(true);
        fillEditorFromCurrentQuery();
    }

    /**
     * Switches the two strut labels between a single space and empty text, which changes the space
     * they take in the points row.
     */
    private void toggleShowPoints() {
        showPointsFlag = !showPointsFlag;

        String text;
        if (showPointsFlag) {
            text = " ";
        } else {
            text = "";
        }
        fixedPointsLabelStrut.setText(text);
        numberPointsLabelStrut.setText(text);
        fillEditorFromCurrentQuery();
    }

    /**
     * Flips between the old panels and the single editor; the old panels only come back when the
     * current query is next refreshed.
     */
    private void toggleOldStyle() {
        inhibitOldStyle = !inhibitOldStyle;
        if (inhibitOldStyle) {
            toggleOldStyleMenu.setText("Use Old Style");
        } else {
            toggleOldStyleMenu.setText("Inhibit Old Style");
        }
        enableChoiceButtons();
        fillAllQueriesPanel(true);
        queryCreatorFrame.pack();
    }

    /**
     * Prints preferred sizes of the main panels to standard output, then packs the frame again.
     */
    private void repack() {
        System.out.println("Repack necessary");
        System.out.println("Preferred size of heading panel: " +
            headingPanel.getPreferredSize());
        System.out.println("Preferred size of prompt input: " +
            promptInput.getPreferredSize());
        System.out.println("Preferred size of prompt panel: " +
            promptPanel.getPreferredSize());
        System.out.println("Preferred size of editor panel holder: " +
            editorPanelHolder.getPreferredSize());
        System.out.println("Preferred size of choice panel: " +
            choicePanel.getPreferredSize());
        System.out.println("Preferred size of editor main panel: " +
            editorMainPanel.getPreferredSize());
        System.out.println("Preferred size of editor menu panel: " +
            editorMenuPanel.getPreferredSize());
        System.out.println("Preferred size of editor input panel: " +
            editorInputPanel.getPreferredSize());
        packQueryCreatorFrame();
    }

    /**
     * Rejects control characters, anything at code 127 or above, and the backtick. A newline is
     * allowed only when newlineOk is true.
     */
    private boolean isInvalidCharacter(char c, boolean newlineOk) {
        if (newlineOk) {
            if (c == '\n') {
                return false;
            }
        }
        if (c < ' ') {
            // disallow control characters
            return true;
        }
        if (c >= (char) 127) {
            return true;
        }
        if (c == '`') {
            // This has special meaning.
            return true;
        }
        return false;
    }

    private boolean hasInvalidCharacter(String s, boolean newlineOk) {
        for (int i = 0; i < s.length(); i++) {
            if (isInvalidCharacter(s.charAt(i), newlineOk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns s at once when it is already clean. Otherwise it drops invalid characters, writes
     * the result back into the component and returns it. When newlines are not allowed each one
     * becomes a space, so "a\nb" becomes "a b" while "a\tb" becomes "ab".
     */
    private String removeInvalidCharacters(JTextComponent text, String s,
        boolean newlineOk) {
        if (!hasInvalidCharacter(s, newlineOk)) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (!isInvalidCharacter(s.charAt(i), newlineOk)) {
                sb.append(s.charAt(i));
            }
            if (!newlineOk) {
                if (s.charAt(i) == '\n') {
                    sb.append(' ');
                }
            }
        }
        s = sb.toString();
        text.setText(s);
        return s.toString();
    }


    /**
     * Same as above, but writes back through setConvertedText so that an area in formatted mode
     * shows converted text.
     */
    private String removeInvalidCharacters(JTextAreaNoreturn text, String s,
        boolean newlineOk) {
        if (!hasInvalidCharacter(s, newlineOk)) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (!isInvalidCharacter(s.charAt(i), newlineOk)) {
                sb.append(s.charAt(i));
            }
            if (!newlineOk) {
                if (s.charAt(i) == '\n') {
                    sb.append(' ');
                }
            }
        }
        s = sb.toString();
        text.setConvertedText(s);
        return s.toString();
    }

    /**
     * Only text that starts with "<html>" after trimming is converted; anything else is returned
     * trimmed.
     */
    private String convertToNormalText(String s) {
        String htmlString = "<html>";
        s = s.trim();
        if (!s.startsWith(htmlString)) {
            return s;
        }
        s = ClassqueUtility.convertFromHtml(s);
        return s;
    }

    /**
     * Newlines are turned into backticks before the HTML conversion. Key handlers and
     * isInvalidCharacter keep typed backticks out, so each backtick reaching convertToHTMLSmart
     * stands for a former line break.
     */
    private String convertToSourceText(String s) {
        s = s.replace('\n', '`');
        s = "<html>" + ClassqueUtility.convertToHTMLSmart(s);
        return s;
    }

    /**
     * Removes font and <tt> tags from the old-style prompt and choice areas only; the descriptors
     * pick up the result when the areas are re-read.
     */
    private void removeFontTags() {
        String s = promptInput.getText();
        s = removeFontTags(s);
        promptInput.setText(s);
        for (int i = 0; i < choiceAreas.size(); i++) {
            s = choiceAreas.get(i).getText();
            s = removeFontTags(s);
            choiceAreas.get(i).setText(s);
        }
    }

    private boolean checkAllForSourceSpecial() {
        if (checkForSourceSpecial(promptInput.getText())) {
            return true;
        }
        for (int i = 0; i < choiceAreas.size(); i++) {
            if (checkForSourceSpecial(choiceAreas.get(i).getText())) {
                return true;
            }
        }
        return false;
    }

    private void changeAllToNormal() {
        promptInput.changeToNormal();
        for (int i = 0; i < choiceAreas.size(); i++) {
            choiceAreas.get(i).changeToNormal();
        }
        fillQueryFromAreas();
    }

    private void changeAllToSource() {
        promptInput.changeToSource();
        for (int i = 0; i < choiceAreas.size(); i++) {
            choiceAreas.get(i).changeToSource();
        }
        fillQueryFromAreas();
    }

    /**
     * Drops <tt> and </tt>, each opening <font ...> tag and each </font>, so "a<font
     * color=#ff0000>b</font>" becomes "ab". A "<font" with no closing ">", or one whose ">" is the
     * last character, cuts the text off at the "<font".
     */
    private String removeFontTags(String s) {
        int ind1;
        int ind2;
        s = s.replace("<tt>", "");
        s = s.replace("</tt>", "");
        while (s.indexOf("<font") != -1) {
            ind1 = s.indexOf("<font");
            ind2 = s.indexOf(">", ind1);
            if (ind2 == -1) {
                return s.substring(0, ind1);
            }
            if (ind2 >= s.length() - 1) {
                s = s.substring(0, ind1);
                continue;
            }
            s = s.substring(0, ind1) + s.substring(ind2 + 1);
        }
        s = s.replace("</font>", "");
        return s;
    }

    /**
     * Reports true only for HTML text, meaning it starts with "<html>", that contains a <font or
     * <tt> tag.
     */
    private boolean checkForSourceSpecial(String s) {
        String htmlString = "<html>";
        s = s.trim();
        if (!s.startsWith(htmlString)) {
            return false;
        }
        if (s.indexOf("<font") != -1) {
            return true;
        }
        if (s.indexOf("<tt>") != -1) {
            return true;
        }
        return false;
    }

    /**
     * Acts on mouse press, because the New, Previous and Next menus have no items to fire actions.
     */
    private class MenuMouseListener implements MouseListener {
        private JMenu menu;

        public MenuMouseListener(JMenu menu) {
            this.menu = menu;
        }

        @Override
        public void mouseClicked(MouseEvent e) {}

        @Override
        public void mouseEntered(MouseEvent e) {}

        @Override
        public void mouseExited(MouseEvent e) {}

        @Override
        public void mousePressed(MouseEvent e) {
            if (menu == newQueryMenu) {
                handleNewButton();
            } else if (menu == prevQueryMenu) {
                handlePreviousButton();
            } else if (menu == nextQueryMenu) {
                handleNextButton();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {}
    }

    /**
     * A plain press selects one row. A shift press with a selection extends it: with 4 selected,
     * shift on 2 gives 2 to 4 and shift on 6 gives 4 to 6.
     */
    private class AllQueryMouseListener implements MouseListener {
        private int which;

        public AllQueryMouseListener(int index) {
            which = index;
        }

        @Override
        public void mouseClicked(MouseEvent event) {}

        @Override
        public void mouseEntered(MouseEvent event) {}

        @Override
        public void mouseExited(MouseEvent event) {}

        @Override
        public void mousePressed(MouseEvent event) {
            String modifiersString = MouseEvent.getMouseModifiersText(event.getModifiers());
            boolean shiftActive = modifiersString.indexOf("Shift") >= 0;
            if (queryPanelSelectionStart != -1 && shiftActive) {
                if (which < queryPanelSelectionStart) {
                    queryPanelSelectionStart = which;
                } else {
                    queryPanelSelectionEnd = which;
                }
            } else {
                queryPanelSelectionStart = which;
                queryPanelSelectionEnd = which;
            }
            setQueryPanelBackgrounds();
            fillEditorFromCurrentQuery();
        }

        @Override
        public void mouseReleased(MouseEvent event) {}
    }

    /**
     * A one-colour bar placed between list rows and between choice panels.
     */
    private class SeparatorPanel extends JPanel {
        Color c;
        Dimension dimMin;
        Dimension dimMax;

        /**
         * The separator is exactly thickness pixels tall and can stretch to any width, like
         * MyMinimumHeightPanel.
         */
        public SeparatorPanel(int thickness, Color c) {
            this.c = c;
            dimMin = new Dimension(1, thickness);
            dimMax = new Dimension(32767, thickness);
        }

        @Override
        public Dimension getMinimumSize() {
            return dimMin;
        }

        @Override
        public Dimension getPreferredSize() {
            return dimMin;
        }

        @Override
        public Dimension getMaximumSize() {
            return dimMax;
        }

        @Override
        public void paintComponent(Graphics g) {
            if (c == null) {
                return;
            }
            Rectangle bounds = getBounds();
            g.setColor(c);
            g.fillRect(0, 0, bounds.width, bounds.height);
        }
    }

    private class ImportQueryMouseListener implements MouseListener {
        private int which;

        public ImportQueryMouseListener(int index) {
            which = index;
        }

        @Override
        public void mouseClicked(MouseEvent event) {}

        @Override
        public void mouseEntered(MouseEvent event) {}

        @Override
        public void mouseExited(MouseEvent event) {}

        /**
         * Each press adds another duplicate, so the same import can be added several times.
         */
        @Override
        public void mousePressed(MouseEvent event) {
            addImportQuery(which);
        }

        @Override
        public void mouseReleased(MouseEvent event) {}
    }

    /**
     * Given to the preview's components so clicks in the preview do nothing.
     */
    private class PreviewListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {}
    }

    /**
     * Annotation text area linked to the prompt or choice area it annotates. Its focus makes it
     * the lastFocusArea, so choice commands act on the linked area through getTransferWhich. The
     * backtick and Tab are blocked here.
     */
    private class JTextAreaAnnotation extends JTextArea
            implements
                FocusListener {
        JTextAreaNoreturn transfer;

        public JTextAreaAnnotation(int rows, int columns, int which,
            JTextAreaNoreturn transfer) {
            super(rows, columns);
            this.transfer = transfer;
            Font f = new Font("Monospaced", Font.PLAIN, 14);
            setFont(f);
            setBackground(standardBackground);
            addFocusListener(this);
        }

        public int getTransferWhich() {
            return transfer.getWhich();
        }

        @Override
        protected void processComponentKeyEvent(KeyEvent e) {
            if (e.getKeyChar() == '`' || e.getKeyCode() == KeyEvent.VK_TAB) {
                e.consume();
                return;
            }
            super.processComponentKeyEvent(e);
        }

        @Override
        public void focusGained(FocusEvent event) {
            setBackground(focusColor);
            lastFocusArea = this;
        }

        @Override
        public void focusLost(FocusEvent event) {
            setBackground(standardBackground);
        }
    }

    /**
     * Text area for the prompt (code -1) or a choice (its index). It records itself as the target
     * of the HTML buttons, converts text between source and formatted mode, and turns Enter into
     * <br> in source mode.
     */
    private class JTextAreaNoreturn extends JTextArea implements FocusListener {
        private int which;
        private JButton upButton = null;
        private JButton downButton = null;
        private JButton[] menus = null;
        private Font sourceFont;
        private Font normalFont;
        private int preferredHeight = -1;
        private Dimension initDimension;

        public JTextAreaNoreturn(int rows, int columns, int which) {
            super(rows, columns);
            this.which = which;
            sourceFont = getFont();
            normalFont = new Font("Monospaced", Font.PLAIN, 14);
            setBackground(focusColor);
            addFocusListener(this);
        }

        /**
         * Keeps the first preferred size whose width is nonzero, so the area does not grow as
         * wrapped text gets longer.
         */
        @Override
        public Dimension getPreferredSize() {
            if (initDimension == null || initDimension.width == 0)
                initDimension = super.getPreferredSize();
            return initDimension;
        }

        /**
         * Compares the preferred height with the height seen on the previous call; the first call
         * after creation always reports a change.
         */
        public boolean preferredHeightChanged() {
            int currentPreferredHeight = getPreferredSize().height;
            if (currentPreferredHeight == preferredHeight) {
                return false;
            }
            preferredHeight = currentPreferredHeight;
            return true;
        }

        public void changeToNormal() {
            setText(convertToNormalText(getText()));
            setFont(normalFont);
        }

        public void changeToSource() {
            setText(convertToSourceText(getText()));
            setFont(sourceFont);
        }

        /**
         * Descriptors always hold HTML source; in formatted mode text is converted on the way in
         * and converted back in getConvertedText.
         */
        public void setConvertedText(String s) {
            if (!entryTypeSource) {
                s = ClassqueUtility.convertFromHtml(s);
            }
            setText(s);
        }

        public String getConvertedText() {
            if (entryTypeSource) {
                return getText();
            }
            return convertToSourceText(getText());
        }

        public void setHtmlMenuPanelVisible(boolean visible) {
            menus[CHOICE_MENU_SPACE].setVisible(visible);
            menus[CHOICE_MENU_LESS].setVisible(visible);
            menus[CHOICE_MENU_GREATER].setVisible(visible);
            menus[CHOICE_MENU_BREAK].setVisible(visible);
            menus[CHOICE_MENU_JOIN].setVisible(visible);
            menus[CHOICE_MENU_TT].setVisible(visible);
            menus[CHOICE_MENU_PRE].setVisible(visible);
            menus[CHOICE_MENU_COLOR].setVisible(visible);
        }

        public void setUpButton(JButton button) {
            this.upButton = button;
        }

        public void setDownButton(JButton button) {
            this.downButton = button;
        }

        public void setMenus(JButton[] menus) {
            this.menus = menus;
        }

        public JButton getUpButton() {
            return this.upButton;
        }

        public JButton getDownButton() {
            return this.downButton;
        }

        @Override
        protected void processComponentKeyEvent(KeyEvent e) {
            // in source entry, return inserts a <br> instead of a newline
            if (entryTypeSource
                && e.getKeyCode() == KeyEvent.VK_ENTER) {
                e.consume();
                // Only the press schedules the <br>; the matching typed and released events are
                // also consumed, so no newline gets in.
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    handlePromptKeyReturnLater(which);
                }
                return;
            }
            if (e.getKeyChar() == '`' || e.getKeyCode() == KeyEvent.VK_TAB) {
                e.consume();
                return;
            }
            super.processComponentKeyEvent(e);
        }

        public int getWhich() {
            return which;
        }

        @Override
        public void focusGained(FocusEvent event) {
            // A code below -1 never becomes the HTML target; the prompt and the choice areas do.
            if (which < -1) {
                lastFocusArea = null;
            } else {
                lastFocusArea = this;
            }
        }

        @Override
        public void focusLost(FocusEvent event) {}
    }


    /**
     * Old-style panel for one choice: up and down arrows, the button bar with a grade box, the
     * text area and the annotation area. Its constructor appends to choiceAreas, choiceGradeFields
     * and choiceAnnotationAreas and adds itself after a separator to choicePanel, so panels must
     * be built in choice order.
     */
    private class ChoicePanel extends JPanel {
        Border choiceBorder = ClassqueSwingUtility.makeDualBorder(2, 1, 1, 1,
            standardLineBorderColor, 2, 4, 2, 2, standardBackground);
        private JTextAreaNoreturn inputPanel;
        private JTextArea annotationArea;
        private MyIntegerTextField gradeField;

        public ChoicePanel(int which, boolean checkboxFlag) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

            JPanel upDownPanel = new MyMinimumSizePanel();
            upDownPanel.setLayout(new BoxLayout(upDownPanel,
                BoxLayout.Y_AXIS));
            upDownPanel.setAlignmentX(RIGHT_ALIGNMENT);
            JButton upButton = new MyDirectionButton(0);
            upButton.setAlignmentX(RIGHT_ALIGNMENT);
            upDownPanel.add(upButton);
            JButton downButton = new MyDirectionButton(1);
            downButton.setAlignmentX(RIGHT_ALIGNMENT);
            upDownPanel.add(Box.createVerticalGlue());
            upDownPanel.add(downButton);
            upDownPanel.add(Box.createVerticalStrut(2));
            add(mainPanel);
            add(Box.createHorizontalStrut(20));
            add(upDownPanel);
            inputPanel = new JTextAreaNoreturn(2, 30, which);
            inputPanel.setEditable(true);

            String heading = "Choice ";
            setBorder(BorderFactory.createTitledBorder(choiceBorder, heading
                + (which + 1)));

            inputPanel.setLineWrap(true);
            inputPanel.addKeyListener(new AreaKeyListener(which));
            gradeField = new MyIntegerTextField(3, checkboxFlag);
            gradeField.addKeyListener(new FieldKeyListener(
                FieldKeyListener.TYPE_GRADE));
            choiceGradeFields.add(gradeField);
            mainPanel.add(makeChoiceMenu1(inputPanel, upButton,
                downButton, gradeField));
            mainPanel.add(inputPanel);
            choiceAreas.add(inputPanel);
            choicePanel.add(new SeparatorPanel(1, Color.cyan));
            choicePanel.add(this);
            annotationArea = new JTextAreaAnnotation(1, 20,
                -(which + CHOICE_ANNOTATION_OFFSET), inputPanel);
            annotationArea.addKeyListener((new AreaKeyListener(-(which
                + CHOICE_ANNOTATION_OFFSET))));

            annotationArea.setBorder(BorderFactory
                .createTitledBorder(choiceBorder, "Choice " + (which + 1)
                    + " Annotation"));
            choiceAnnotationAreas.add(annotationArea);

            mainPanel.add(annotationArea);

            setAnnotationVisible(showAnnotations);
        }

        public void setAnnotationVisible(boolean visible) {
            annotationArea.setVisible(visible);
        }
    }

    /**
     * Handles one area's button bar. It sets lastFocusArea to its area first, because the up, down
     * and delete handlers read that field instead of taking an area.
     */
    private class ChoiceListener implements ActionListener {
        private JButton[] buttons;
        private JTextAreaNoreturn area;
        private JButton upButton;
        private JButton downButton;

        public ChoiceListener(JButton[] buttons, JTextAreaNoreturn area,
            JButton upButton, JButton downButton) {
            this.buttons = buttons;
            this.area = area;
            this.upButton = upButton;
            this.downButton = downButton;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int buttonNumber = -1;
            lastFocusArea = area;
            if (e.getSource() == upButton) {
                handleChoiceUp();
                return;
            }
            if (e.getSource() == downButton) {
                handleChoiceDown();
                return;
            }
            for (int i = 0; i < buttons.length; i++) {
                if (e.getSource() == buttons[i]) {
                    buttonNumber = i;
                    break;
                }
            }
            if (buttonNumber == CHOICE_MENU_SPACE) {
                handleInsertString("&nbsp;", area);
            } else if (buttonNumber == CHOICE_MENU_LESS) {
                handleInsertString("&lt;", area);
            } else if (buttonNumber == CHOICE_MENU_GREATER) {
                handleInsertString("&gt;", area);
            } else if (buttonNumber == CHOICE_MENU_BREAK) {
                handleInsertString("<br>", area);
            } else if (buttonNumber == CHOICE_MENU_JOIN) {
                handleJoin(area);
            } else if (buttonNumber == CHOICE_MENU_TT) {
                handleTt(area);
            } else if (buttonNumber == CHOICE_MENU_PRE) {
                handlePre(area);
            } else if (buttonNumber == CHOICE_MENU_COLOR) {
                handleHtmlColor(buttons[CHOICE_MENU_COLOR]);
            } else if (buttonNumber == CHOICE_MENU_DELETE) {
                handleDeleteChoice();
            }
        }
    }


    /**
     * Type codes chosen per field. Every key press schedules handleTextFieldChanged after the key
     * has updated the field.
     */
    private class FieldKeyListener implements KeyListener {
        public static final int TYPE_NAME = 0;
        public static final int TYPE_GRADE_POINTS = 1;
        public static final int TYPE_GRADE = 2;
        public static final int TYPE_NUMBER_POINTS = 3;
        public static final int TYPE_EDITOR_POINTS = 4;
        private final int type;


        public FieldKeyListener(int type) {
            this.type = type;
        }

        @Override
        public void keyPressed(KeyEvent event) {
            handleTextFieldChangedLater(type);
        }

        @Override
        public void keyReleased(KeyEvent event) {}

        @Override
        public void keyTyped(KeyEvent event) {}
    }

    /**
     * Its maximum size equals its preferred size, so box layouts do not stretch it, and it turns
     * grey when disabled.
     */
    private class MinimumSizeJLabel extends JLabel {
        public MinimumSizeJLabel(String s) {
            super(s);
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (enabled)
                setForeground(Color.black);
            else
                setForeground(Color.gray);
            super.setEnabled(enabled);
        }

        @Override
        public Dimension getMaximumSize() {
            return this.getPreferredSize();
        }
    }

    /**
     * Schedules the re-read of its area after the key press has changed the text.
     */
    private class AreaKeyListener implements KeyListener {
        private int which;

        public AreaKeyListener(int which) {
            this.which = which;
        }

        @Override
        public void keyPressed(KeyEvent event) {
            if (which == PROMPT_WHICH) {
                handleTextAreaChangedLater();
            } else {
                handleTextAreaChangedLater(which);
            }
        }

        @Override
        public void keyReleased(KeyEvent event) {}

        @Override
        public void keyTyped(KeyEvent event) {}
    }

    /**
     * The single editor area. Its HTML buttons report to it, it edits its own text and then copies
     * the text into the query through fillQueryFromEditorLater. Enter becomes <br> while return is
     * inhibited in source mode.
     */
    private class EditorTextArea extends JTextArea
        implements
            KeyListener,
            ActionListener,
            FloatingDialogCallback {
        private Font sourceFont;
        private Font normalFont;
        private boolean inhibitReturn = true;
        private Dimension initPreferredSize = null;

        public EditorTextArea(int rows, int columns) {
            super(rows, columns);
            setLineWrap(true);
            sourceFont = getFont();
            normalFont = new Font("Monospaced", Font.PLAIN, 14);
            // Captured once in the constructor, so the editor keeps its size; until then
            // getPreferredSize falls back to the computed size.
            initPreferredSize = super.getPreferredSize();
            setBackground(focusColor);
            addKeyListener(this);
        }

        @Override
        public Dimension getPreferredSize() {
            if (initPreferredSize == null) {
                return super.getPreferredSize();
            }
            return initPreferredSize;
        }

        /**
         * Switching on sets the source font for prompt and choice text; switching off sets the
         * monospaced font used for annotations.
         */
        public void setInhibitReturn(boolean inhibit) {
            if (inhibitReturn == inhibit)
                return;
            inhibitReturn = inhibit;
            if (inhibitReturn) {
                setFont(sourceFont);
            } else {
                setFont(normalFont);
            }
        }

        private void handleReturnLater() {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    handleInsertString("<br>");
                }
            });
        }

        @Override
        protected void processComponentKeyEvent(KeyEvent e) {
            if (inhibitReturn
                && entryTypeSource
                && e.getKeyCode() == KeyEvent.VK_ENTER) {
                e.consume();
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    handleReturnLater();
                }
                return;
            }
            if (e.getKeyChar() == '`' || e.getKeyCode() == KeyEvent.VK_TAB) {
                e.consume();
                return;
            }
            super.processComponentKeyEvent(e);
        }

        @Override
        public void keyPressed(KeyEvent event) {
            fillQueryFromEditorLater();
        }

        @Override
        public void keyReleased(KeyEvent event) {}

        @Override
        public void keyTyped(KeyEvent event) {}

        /**
         * Adds or removes a leading "<html>" and shifts the caret by its 6 characters, never below
         * 0; a caret at 10 ends at 4 after removal.
         */
        public void handleHtml() {
            String htmlString = "<html>";
            int incr = htmlString.length();
            String s = getText();
            String sLower = s.toLowerCase();
            if (sLower.startsWith(htmlString)) {
                s = s.substring(htmlString.length());
                incr = -incr;
            } else {
                s = htmlString + s;
            }
            int pos = editorInputPanel.getSelectionStart();
            pos += incr;
            if (pos < 0) {
                pos = 0;
            }
            setText(s);
            setSelectionStart(pos);
            setSelectionEnd(pos);
            requestFocus();
        }

        public void handleTt() {
            surroundSelected("<tt>", "</tt>");
            fillQueryFromEditorLater();
        }

        public void handlePre() {
            surroundSelected("<pre>", "</pre>");
            fillQueryFromEditorLater();
        }

        private void handleColor(String s) {
            surroundSelected("<font color=#" + s + ">", "</font>");
            fillQueryFromEditorLater();
        }

        /**
         * Same rule as the outer handleJoin: the first <br> at or after the caret, else the last
         * one before it.
         */
        public void handleJoin() {
            String joinString = "<br>";
            String s = getText();
            String sLower = s.toLowerCase();
            int start = getSelectionStart();
            int pos = sLower.indexOf(joinString, start);
            if (pos == -1) {
                pos = sLower.lastIndexOf(joinString, start);
                if (pos == -1) {
                    return;
                }
            }
            s = s.substring(0, pos) +
                s.substring(pos + joinString.length());
            setText(s);
            requestFocus();
            fillQueryFromEditorLater();
        }

        private void handleInsertString(String newString) {
            String s = getText();
            int pos = getSelectionStart();
            String s1 = s.substring(0, pos);
            String s2 = s.substring(pos);
            s = s1 + newString + s2;
            setText(s);
            setSelectionStart(pos + newString.length());
            setSelectionEnd(pos + newString.length());
            requestFocus();
            fillQueryFromEditorLater();
        }

        private void surroundSelected(String before, String after) {
            int start = getSelectionStart();
            int end = getSelectionEnd();
            if (end < start) {
                return;
            }
            String s = getText();
            String s1 = s.substring(0, start);
            String s2 = s.substring(start, end);
            String s3 = s.substring(end);
            s = s1 + before + s2 + after + s3;
            setText(s);
            int newStart;
            if (end > start) {
                newStart = start + before.length() + s2.length() +
                after.length();
            } else {
                newStart = start + before.length();
            }
            setSelectionStart(newStart);
            setSelectionEnd(newStart);
            requestFocus();
            fillQueryFromEditorLater();
        }

        /**
         * Labels are trimmed, so the " < " and " > " buttons match "<" and ">".
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (!(source instanceof JButton)) {
                return;
            }
            JButton but = (JButton) source;
            String text = but.getText().trim();
            if (text.equals("HTML")) {
                editorInputPanel.handleHtml();
            } else if (text.equals("space")) {
                editorInputPanel.handleInsertString("&nbsp;");
            } else if (text.equals("<")) {
                editorInputPanel.handleInsertString("&lt;");
            } else if (text.equals(">")) {
                editorInputPanel.handleInsertString("&gt;");
            } else if (text.equals("break")) {
                editorInputPanel.handleInsertString("<br>");
            } else if (text.equals("join")) {
                editorInputPanel.handleJoin();
            } else if (text.equals("<tt>")) {
                editorInputPanel.handleTt();
            } else if (text.equals("<pre>")) {
                editorInputPanel.handlePre();
            } else if (text.equals("Color")) {
                handleHtmlColor();
            }
        }

        /**
         * The dialog's callback is this editor, so its answer comes to the floatingDialogResult
         * below, not the outer one.
         */
        private void handleHtmlColor() {
            if (lastFloatingDialog != null) {
                lastFloatingDialog.setVisible(false);
                lastFloatingDialog.dispose();
            }
            Point p = ClassqueSwingUtility
                .getAbsoluteBottomPosition(editorButtons[EDITOR_COLOR_INDEX]);
            lastFloatingDialog = new FloatingDialog(COLOR_ID, queryCreatorFrame,
                p.x, p.y, true, false, COLOR_LABELS, this);
        }

        /**
         * The id is not checked; only answers that match a color label insert a tag, using the hex
         * string at the same index.
         */
        @Override
        public void floatingDialogResult(int id, int n, String s) {
            for (int i = 0; i < COLOR_LABELS.length; i++) {
                if (COLOR_LABELS[i].equals(s)) {
                    handleColor(COLOR_STRINGS[i]);
                }
            }
        }
    }
}

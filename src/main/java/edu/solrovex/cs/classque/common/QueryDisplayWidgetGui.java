/*
 * Builds a Swing panel that shows one query to a student and relays the student's answers to a
 * QueryComponentCallback. fillFromCommands rebuilds the panel from SETUPSTUDENT commands, creating
 * checkboxes, radio buttons, editor panes, text areas, integer fields and boxed labels. Each
 * interactive component gets an inner listener that forwards its changes to the callback. The
 * components list and the sendButton and integerField references are shared state: the
 * fillResponse methods walk the list to restore earlier answers, and sendIfNecessary pushes a
 * pending answer from the remembered field. clearWidget resets to a placeholder label, and
 * setNoQueriesFontSize acts only while that placeholder is showing.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.text.html.HTMLDocument;

/**
 * Contains the GUI elements of the graphical interface for the Query Display Widget.
 */

public class QueryDisplayWidgetGui implements ClassqueValues, ClassqueSwingValues {
    
    /**
     * Panel returned by getWidget; clearWidget and fillFromCommands replace its children in place,
     * so callers should hold this panel rather than anything inside it.
     */
    private JPanel mainPanel;
    
    /**
     * Receives every change event from the inner listeners, plus the responses pushed by
     * sendIfNecessary.
     */
    private QueryComponentCallback callback;
    
    /**
     * Components in display order from the last fillFromCommands; fillResponseCheckboxes relies on
     * this order to pair checkboxes with answer tokens by position.
     */
    private ArrayList<JComponent> components;
    
    /**
     * Send button of the most recently built text area; if a query has several TEXTFIELD or
     * TEXTFIELDCODE entries, only the last is kept. Null when the query has none.
     */
    private MyTextAreaButton sendButton = null;
    /**
     * Integer field of the last TEXTFIELDINT entry; when non-null, sendIfNecessary uses it and
     * ignores sendButton.
     */
    private MyIntegerField integerField = null;
    private JLabel noQueriesYetLabel = null;
    /**
     * True while only the placeholder is displayed; clearWidget sets it and the end of
     * fillFromCommands clears it.
     */
    private boolean noQueries = false;
    
    /**
     * Basic constructor.  Sets up the GUI but does not configure it.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    public QueryDisplayWidgetGui(QueryComponentCallback callback) {
        this.callback = callback;
        
        mainPanel = new JPanel();
        
        components = new ArrayList<JComponent>();
        
        // Starts the panel in the placeholder state, passing 12 as the font size for the label.
        clearWidget(12);
    }
    
    /**
     * Returns the GUI widget to be inserted into other interfaces that make use of this class.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public Object getWidget() {
        return mainPanel;
    }
    
    /**
     * Removes all components from the widget, leaving only the "No Queries Yet!" label.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void clearWidget(int fontSize) {
        mainPanel.removeAll();
        // A 5-row, 1-column grid gives every cell equal height, so the four blank labels added
        // below keep the placeholder in the top fifth instead of stretching it over the whole
        // panel.
        mainPanel.setLayout(new GridLayout(5, 1));
        
        noQueriesYetLabel = new JLabel("No Queries Yet!");
        setJComponentFontSize(noQueriesYetLabel, fontSize);
        mainPanel.add(noQueriesYetLabel);
        mainPanel.add(new JLabel(" "));
        mainPanel.add(new JLabel(" "));
        mainPanel.add(new JLabel(" "));
        mainPanel.add(new JLabel(" "));
        
        // With the list empty, the fillResponse methods find nothing to update until the next
        // fillFromCommands.
        components.clear();
        mainPanel.repaint();
        
        noQueries = true;
    }
    
    /**
     * Changes the font size to the given level, if the field is currently "No Queries Yet".
     * Returns true if the font is changed.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean setNoQueriesFontSize(int fontSize) {
        // Once a query is shown this returns false and leaves the components alone; changing their
        // font needs a new fillFromCommands with the new size.
        if (noQueries == true) {
            setJComponentFontSize(noQueriesYetLabel, fontSize);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Configures the display widget based on the given list of commands.
     *
     * The only commands that are used at this time are the SETUPSTUDENT sub-commands
     * which are CHECKBOX, RADIOBUTTON, STUDENTLABEL, TEXTFIELD, TEXTFIELDINT,
     * TEXTFIELDCODE and BOXEDLABEL.
     *
     * If disable is true, the widget should be disabled.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void fillFromCommands(ArrayList<TransmissionInfo> commands, int fontSize, boolean disable,
                                 boolean gradeable, int mxGrade) {
        // Also empties components; the new components are collected first and only placed on the
        // panel after the loop.
        clearWidget(fontSize);
        
        // One group for every radio button in this query, so selecting one deselects the rest.
        ButtonGroup buttonGroup = new ButtonGroup();
        components.clear();
        
        // Drops references from the previous query so that sendIfNecessary cannot send from old
        // fields when the new query has no text or integer field.
        sendButton = null;
        integerField = null;
        
        // If necessary, add a label to say "this question will be graded".
        
        if (gradeable) {
            JLabel lab = new JLabel("This question will be graded!");
            // The inner matte border draws a 3-pixel red line under the text; the outer empty
            // border adds a 3-pixel left inset, matching the inset of the disabled-answer label.
            Border insideBorder = BorderFactory.createMatteBorder(0, 0, 3, 0, Color.red);
            Border outsideBorder = BorderFactory.createEmptyBorder(0, 3, 0, 0);
            lab.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorder));
            
            setJComponentFontSize(lab, fontSize);
            components.add(lab);
        }
        
        // If necessary, add a label to say "you may not change this answer".
        
        if (disable) {
            JLabel lab = new JLabel("You may not change your answer for this question!");
            lab.setForeground(Color.red);
            lab.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
            setJComponentFontSize(lab, fontSize);
            components.add(lab);
        }
        
        // Index 0 of commands is skipped; only entries from index 1 onward are examined.
        for(int i = 1; i < commands.size(); i++) {
        	TransmissionInfo thisCommand = commands.get(i);
        	// Command names are compared including their trailing space. The DONE variants create
        	// no component.
        	if (thisCommand.command.equals("SETUPSTUDENTDONE ") || thisCommand.command.equals("SETUPSTUDENTDONEDISABLE ")) {
                // Do nothing!  This is the last command!
            } else if (thisCommand.command.equals("SETUPSTUDENT ")) {
            	ArrayList<String> tokens = thisCommand.tokens;
                // With fewer than two tokens there is no subcommand after the leading token, so
                // the entry is ignored.
                if (tokens.size() < 2) {
                    // Do nothing, not enough commands
                } else {
                	// Removes the leading token from the TransmissionInfo's own list, so the
                	// caller's commands are changed; afterwards the subcommand sits at index 0 and
                	// its first argument at index 1.
                	tokens.remove(0);
                    String subCommand = tokens.get(0);
                    if (subCommand.equals("CHECKBOX ")) {
                        // A checkbox, let's add it to the list!
                        
                        JCheckBox check = new JCheckBox(ClassqueUtility.forceHtml(tokens.get(1)));
                        // A disabled query still shows its checkboxes but greys them out so they
                        // cannot be toggled.
                        check.setEnabled(!disable);
                        
                        CheckboxComponentListener listener = new CheckboxComponentListener(callback);
                        check.addActionListener(listener);
                        // Must follow construction: actionPerformed returns early while the
                        // listener's checkBox is null, so without this call clicks would never
                        // reach the callback.
                        listener.setCheckBox(check);
                        
                        setJComponentFontSize(check, fontSize);
                        components.add(check);
                    } else if (subCommand.equals("RADIOBUTTON ")) {
                        // A radio button, add to the list!
                        
                        JRadioButton but = new JRadioButton(ClassqueUtility.forceHtml(tokens.get(1)));
                        but.setEnabled(!disable);
                        
                        RadioComponentListener listener = new RadioComponentListener(callback);
                        but.addActionListener(listener);
                        listener.setRadioButton(but);
                        
                        setJComponentFontSize(but, fontSize);
                        components.add(but);
                        // Group membership gives the buttons mutual exclusion; the listener alone
                        // does not deselect the others.
                        buttonGroup.add(but);
                    } else if (subCommand.equals("STUDENTLABEL ")) {
                        // A label, add to the list!
                        
                        JEditorPane pane = new StandardEditorPane(ClassqueSwingUtility.getParentWindow(mainPanel), true);
                        pane.setText(ClassqueUtility.removeHtmlStart(tokens.get(1)));
                        // Editor panes are resized through a style sheet rule rather than setFont;
                        // see setJComponentFontSize.
                        setJComponentFontSize(pane, fontSize);
                        components.add(pane);
                    } else if (subCommand.equals("TEXTFIELD ")) {
                        // A textarea, add to the list!
                        
                        MyJTextArea tf = new MyJTextArea(6, 20, true, true, true);
                        tf.setEditable(!disable);
                        tf.setInhibitReturn(true);
                        // A space is the conversion character this listener passes to
                        // queryTextFieldChanged.
                        TextFieldComponentListener listener = new TextFieldComponentListener(callback, ' ');
                        tf.setListener(listener);
                        
                        // Remembered for sendIfNecessary; the listener is given the same button by
                        // the getSendButton call two lines down.
                        sendButton = tf.getSendButton();
                        sendButton.setEnabled(!disable);
                        listener.setTextAreaButton(tf.getSendButton());
                        // Wrapping in a JScrollPane is what fillResponseArea searches for and what
                        // later suppresses the vertical glue.
                        JScrollPane sp = new JScrollPane(tf);
                        tf.setFontSize(fontSize);
                        components.add(sp);
                    } else if (subCommand.equals("TEXTFIELDCODE ")) {
                        // A textarea, add to the list!
                        
                        MyJTextArea tf = new MyJTextArea(6, 20, true, true, false);
                        tf.setEditable(!disable);
                        // sendIfNecessary reads the conversion character back from the send
                        // button, not from this listener.
                        TextFieldCodeComponentListener listener = new TextFieldCodeComponentListener(callback, '`');

                        // A plain monospaced font is installed first; the requested size is
                        // applied afterwards by setFontSize.
                        Font f = new Font("Monospaced", Font.PLAIN, 14);
                        tf.setNewFont(f);
                        tf.setInhibitTab(true);
                        tf.setConvertChar('`');
                        listener.setTextAreaButton(tf.getSendButton());
                        
                        sendButton = tf.getSendButton();
                        sendButton.setEnabled(!disable);
                        
                        JScrollPane sp = new JScrollPane(tf);
                        components.add(sp);
                        
                        tf.setFontSize(fontSize);
                        // Here the listener is attached last, after the area is configured, unlike
                        // the TEXTFIELD branch.
                        tf.setListener(listener);
                    } else if (subCommand.equals("TEXTFIELDINT ")) {
                        IntegerComponentListener listener = new IntegerComponentListener(callback);
                        MyIntegerField intField = new MyIntegerField(5, listener);
                        intField.setEditable(!disable);
                        // Once set, this field takes priority over any text area in
                        // sendIfNecessary.
                        integerField = intField;
                        
                        listener.setIntegerField(intField);
                        intField.setFontSize(fontSize);
                        components.add(intField);
                    } else if (subCommand.equals("BOXEDLABEL ")) {
                        // After the leading token was removed, index 1 holds the offset, 2 the
                        // title and 3 the optional contents. For example, tokens "BOXEDLABEL ",
                        // "4", "Title" give offset 4, title "Title" and empty contents.
                        String contents = "";
                        if (tokens.size() >= 4) {
                            contents = tokens.get(3);
                        }
                        
                        // A non-numeric offset or a missing title throws here, and that label is
                        // silently left out while the remaining commands are still processed.
                        try {
                            int offset = Integer.parseInt(tokens.get(1));
                            String title = tokens.get(2);
                            
                            components.add(new BoxedTextArea(contents, offset, title));
                            
                        } catch (Exception e) {
                        }
                        
                    }
                }
            } else {
                // This is not a SETUP_STUDENT command; do nothing!
            }
        }
        
        // The placeholder and grid stay visible until every component has been built, then the
        // panel switches to a vertical BoxLayout.
        mainPanel.removeAll();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        
        // A 100-by-0 rigid area sets a minimum width of 100 without adding height; its zero X
        // alignment matches the other children.
        JComponent strut = (JComponent)(Box.createRigidArea(new Dimension(100, 0)));
        strut.setAlignmentX(0f);
        mainPanel.add(strut);
        
        // Clears any fixed preferred size so it is recomputed from the new children.
        mainPanel.setPreferredSize(null);
        
        boolean containsArea = false;
        for (int i = 0; i < components.size(); i++) {
            // BoxLayout on the Y axis lines children up by their X alignment; giving all of them 0
            // keeps every component flush left.
            components.get(i).setAlignmentX(0f);
            mainPanel.add(components.get(i));
            
            if (components.get(i) instanceof JScrollPane) {
                containsArea = true;
            }
        }
        
        // Without a text area, vertical glue takes the spare height so the components stay packed
        // at the top; a scroll pane can itself grow to fill that space.
        if (containsArea == false) {
            mainPanel.add(Box.createVerticalGlue());
        }
        
        // From here on, setNoQueriesFontSize returns false.
        noQueries = false;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void sendIfNecessary() {
        // When the query has an integer field, only that field is checked and sendButton is
        // ignored, even if a text area exists too.
        if (integerField != null) {
            sendIfNecessaryIntField(integerField);
            return;
        }
        if (sendButton == null) {
            return;
        }
        
        // A null result means nothing new is waiting, so nothing is sent.
        String s = sendButton.getStringIfNew();
        char convertChar = sendButton.getConvertChar();
        
        if (s != null) {
            // Text is converted with the button's own conversion character before being sent,
            // unlike the integer path, which sends the raw string.
            s = ClassqueUtility.convertToLine(s, convertChar);
            callback.sendCurrentResponse(s);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void sendIfNecessaryIntField(MyIntegerField field) {
        String s = field.getStringIfNew();
        
        if (s == null) {
            return;
        }
        callback.sendCurrentResponse(s);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setMainPanelMinimumToPreferredSize() {
        // Pins the minimum size to the current preferred size so layouts that honour minimum sizes
        // do not shrink the panel below its content; call it after filling for the sizes to
        // reflect the query.
        Dimension d = mainPanel.getPreferredSize();
        mainPanel.setMinimumSize(d);
    }

    /*
     * Hides the main panel.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void clearLayout() {
        // Only hides the panel; children and state are kept, and nothing here makes it visible
        // again.
        mainPanel.setVisible(false);
    }

    /*
     * Removes all of the layout from the main panel.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void clearMainPanel() {
        // Unlike clearWidget, this keeps the components list and noQueries, so the fillResponse
        // methods still update the removed components.
        mainPanel.removeAll();
        mainPanel.repaint();
    }
    
    //////////////////////////////////////////////////////////////////////////////
    public void fillResponseCheckboxes(ArrayList<String> tokens) {
        if (components == null) return;
        
        // Counts checkboxes seen so far: the nth checkbox takes tokens[n], "1" checks it and any
        // other value clears it. Tokens "0","1" leave the first unchecked and the second checked.
        // Fewer tokens than checkboxes makes get throw IndexOutOfBoundsException.
        int which = 0;
        
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i) instanceof JCheckBox) {
                JCheckBox cb = (JCheckBox) components.get(i);
                boolean state = tokens.get(which).equals("1");
                // setSelected fires no ActionEvent, so restoring an answer does not echo it back
                // to the callback.
                cb.setSelected(state);
                
                which++;
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////
    public void fillResponseChoice(String s) {
        if (components == null) return;
        
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i) instanceof JRadioButton) {
                JRadioButton but = (JRadioButton) components.get(i);
                // Compares against the label without the forceHtml start set when the button was
                // built. No match leaves the selection unchanged.
                if (ClassqueUtility.removeHtmlStart(but.getText()).equals(s)) {
                    // Selecting through the shared ButtonGroup deselects whichever button was
                    // chosen before.
                    but.setSelected(true);
                }
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////
    public void fillResponseArea(String s) {
        if (components == null) return;
        
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i) instanceof JScrollPane) {
                JScrollPane pane = (JScrollPane) components.get(i);
                
                // Every scroll pane in the list receives the same text s. A view that is a
                // JTextArea is filled with setText; the MyJTextArea branch is reached only when
                // the view fails that first test.
                if (pane.getViewport().getView() instanceof JTextArea) {
                    JTextArea area = (JTextArea) pane.getViewport().getView();
                    area.setText(s);
                    
                } else if (pane.getViewport().getView() instanceof MyJTextArea) {
                    MyJTextArea myArea = (MyJTextArea) pane.getViewport().getView();
                    myArea.setAreaText(s);
                }
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////
    public void fillResponseInt(String s) {
        if (components == null) return;
        
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i) instanceof MyIntegerField) {
                MyIntegerField field = (MyIntegerField) components.get(i);
                // Every integer field in the list receives the same string.
                field.setTextAreaText(s);
            }
        }
    }
    
    /**
     * ActionListener object to monitor the JCheckBox objects and inform the callback
     * object of any changes.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class CheckboxComponentListener implements ActionListener {
        QueryComponentCallback callback;
        JCheckBox checkBox;
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public CheckboxComponentListener(QueryComponentCallback callback) {
            this.callback = callback;
        }
        
        public void setCheckBox(JCheckBox checkBox) {
            this.checkBox = checkBox;
        }
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public void actionPerformed(ActionEvent e) {
            // Returns quietly until setCheckBox has been called.
            if (checkBox == null || callback == null) {
                return;
            }
            
            String text = checkBox.getText();
            // Removes the HTML prefix added by forceHtml, so the callback gets the same label text
            // that fillResponseChoice compares against.
            text = ClassqueUtility.removeHtmlStart(text);
            
            callback.queryCheckboxChanged(text, checkBox.isSelected());
        }
    }
    
    /**
     * ActionListener object to monitor the JRadioButton objects and inform the callback
     * object of any changes.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class RadioComponentListener implements ActionListener {
        QueryComponentCallback callback;
        JRadioButton radioButton;
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public RadioComponentListener(QueryComponentCallback callback) {
            this.callback = callback;
        }
        
        public void setRadioButton(JRadioButton radioButton) {
            this.radioButton = radioButton;
        }
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public void actionPerformed(ActionEvent e) {
            // Only the button that fired reports its label; the deselected buttons produce no
            // event here.
            if (radioButton == null || callback == null) {
                return;
            }
            
            String text = radioButton.getText();
            text = ClassqueUtility.removeHtmlStart(text);
            
            callback.queryRadioChanged(text);
        }
    }
    
    /**
     * ActionListener object to monitor the JTextArea objects and inform the callback
     * object of any changes.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class TextFieldComponentListener implements ActionListener {
        private QueryComponentCallback callback;
        private MyTextAreaButton button;
        private char convertChar;
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public TextFieldComponentListener(QueryComponentCallback callback, char convertChar) {
            this.callback = callback;
            this.convertChar = convertChar;
        }
        
        public void setTextAreaButton(MyTextAreaButton button) {
            this.button = button;
        }
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public void actionPerformed(ActionEvent e) {
            if (button == null || callback == null) {
                return;
            }
            // Only changed text is reported; a null result means nothing is new and the event is
            // dropped. The conversion character is passed along unapplied.
            String s = button.getStringIfNew();
            if (s == null) {
                return;
            }
            
            callback.queryTextFieldChanged(s, convertChar);
        }
    }

    /**
     * ActionListener object to monitor the JTextArea objects and inform the callback
     * object of any changes.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class TextFieldCodeComponentListener implements ActionListener {
        private QueryComponentCallback callback;
        private MyTextAreaButton button;
        private char convertChar;
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public TextFieldCodeComponentListener(QueryComponentCallback callback, char convertChar) {
            this.callback = callback;
            this.convertChar = convertChar;
        }
        
        public void setTextAreaButton(MyTextAreaButton button) {
            this.button = button;
        }
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public void actionPerformed(ActionEvent e) {
            if (button == null || callback == null) {
                return;
            }
            // Same newness check as the plain text listener, but the callback hears about it
            // through queryTextFieldCodeChanged.
            String s = button.getStringIfNew();
            if (s == null) {
                return;
            }
            
            callback.queryTextFieldCodeChanged(s, convertChar);
        }
    }
    
    /**
     * ActionListener object to monitor the JTextArea objects and inform the callback
     * object of any changes for the integer field.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class IntegerComponentListener implements ActionListener {
        QueryComponentCallback callback;
        MyIntegerField field;
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public IntegerComponentListener(QueryComponentCallback callback) {
            this.callback = callback;
        }
        
        public void setIntegerField(MyIntegerField field) {
            this.field = field;
        }
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        public void actionPerformed(ActionEvent e) {
            if (field == null || callback == null) {
                return;
            }
            
            // Unlike the text listeners, there is no newness check, so each action resends the
            // field's current text.
            String s = field.getAreaText();
            callback.queryIntegerTextAreaValueSent(s);
        }
    }

    /**
     * Really ugly hack to set the font size for a JLabel or JEditorPane to a new size.
     * This must be done differently for JLabel and JEditorPane objects.
     */
    
    //////////////////////////////////////////////////////////////////////////////
    private void setJComponentFontSize(JComponent lab, int fontSize) {
        // The new font is derived from the component's current font and the requested size.
        Font f = lab.getFont();
        Font newFont = ClassqueSwingUtility.getNewFont(f, fontSize);
        
        // Editor panes showing HTML take their font from the document's style sheet, so they get a
        // CSS rule instead of setFont.
        if (lab instanceof JEditorPane) {
            changeJEditorPaneFont((JEditorPane) lab, newFont);
        } else {
            lab.setFont(newFont);
        }
    }
    
    /**
     * Note that the font objects for a JEditorPane are not simple font family and
     * lots of sizes.  These objects just get the family and uses it as a font-family,
     * then extracts the size and uses that as the font-size.  Any other specifications
     * get lost in the conversion.
     */
    
    //////////////////////////////////////////////////////////////////////////////
    private void changeJEditorPaneFont(JEditorPane pane, Font f) {
        // For a font of family Dialog and size 14 this builds "body { font-family: Dialog;
        // font-size: 14pt; }"; style and weight are dropped.
        String bodyRule = "body { font-family: " + f.getFamily() + "; " +
        "font-size: " + f.getSize() + "pt; }";
        
        // Assumes the pane holds an HTMLDocument; any other document type fails the cast with a
        // ClassCastException.
        HTMLDocument doc = (HTMLDocument) pane.getDocument();
        // Each call adds another body rule to the same style sheet instead of replacing the
        // previous one.
        doc.getStyleSheet().addRule(bodyRule);
        return;
    }
}

/*
 * A borderless popup that edits a whole number for a label. The constructor registers the dialog
 * as a mouse listener on the label, so a click on the label calls mouseClicked, which places the
 * dialog over the label and shows it. The inner text area lets only digits and editing keys
 * through. Enter calls fieldDone, which hides the dialog, parses the text and hands the label and
 * value to the callback.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueValues;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/** Integer input panel */
public class IntLabelDialog extends JDialog
    implements MouseListener, ClassqueValues, ClassqueSwingValues
{

    private JLabel label;
    private SimpleIntegerField field;
    private IntLabelCallback cb;

    public IntLabelDialog(JFrame parent, JLabel label,
			  String text, String initial,
			  IntLabelCallback cb) {
	super(parent, "This is a test");
	this.label = label;
	this.cb = cb;
	// Builds the border from two line widths and the submenu background color used in the teacher
	// views.
	Border simpleLineBorder = ClassqueSwingUtility.makeDualBorder
	    (1, 1, 1, 1,
	     standardTitledLineBorderColor, 2, 4, 2, 2,
	     teacherSubmenuBackground);
	label.addMouseListener(this);
	setUndecorated(true);
	// A one-cell grid makes the single panel fill the whole dialog.
	setLayout(new GridLayout(1, 1));
	JPanel panel = ClassqueSwingUtility.makeHorizontalBoxPanel();
	panel.setBorder(simpleLineBorder);
	panel.add(new JLabel(text));
	field = new SimpleIntegerField(1);
	field.setText(initial);
	panel.add(field);
	add(panel);
	// pack fixes the dialog's height here, and mouseClicked keeps that height when it resizes.
	pack();
    }

    public void setInitial(String s) {
	field.setText(s);
    }

    private class SimpleIntegerField extends JTextArea {
	public SimpleIntegerField(int columns) {
	    super(1, columns);
	}
	/**
	 * Filters keystrokes so that only digits, backspace, delete and keys with no character (such
	 * as arrows) reach the text area.
	 */
	protected void processComponentKeyEvent(KeyEvent e) {
	    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		e.consume();
		// Only the press of Enter finishes the edit. The release and typed events are consumed
		// too, so one Enter calls fieldDone only once.
		if (e.getID() == KeyEvent.KEY_PRESSED)
		    fieldDone();
		return;
	    }
	    char keyChar = e.getKeyChar();
	    if (keyChar == '\b' || keyChar == (char)127)
		super.processComponentKeyEvent(e);
	    else if ((short)keyChar != (short)KeyEvent.CHAR_UNDEFINED &&
		     !Character.isDigit(keyChar)) {
		e.consume();
	    }
	    else {
		// Tab is swallowed rather than moving focus or inserting a tab.
		if (e.getKeyCode() == KeyEvent.VK_TAB) {
		    e.consume();
		    return;
		}
		super.processComponentKeyEvent(e);
	    }
	}
    }

    /**
     * Hides the dialog before parsing, so it closes even when the input is rejected.
     */
    private void fieldDone() {
	setVisible(false);
	if (cb != null) {
	    int value;
	    try {
		// Empty text, or a value too large for an int such as 99999999999, throws here and skips
		// the callback.
		value = Integer.parseInt(field.getText().trim());
	    }
	    catch (NumberFormatException e) {
		return;
	    }
	    cb.intLabelChanged(label, value);
	}
    }

    ///////////////MouseListener methods///////////////////////
    public void mouseClicked(MouseEvent event) {
	// Places the dialog at the label's absolute x and the top of the label's parent, and sets it
	// to the label's width.
	Point p = ClassqueSwingUtility.getAbsoluteLocation(label);
	Point p1 = ClassqueSwingUtility.getAbsoluteLocation(label.getParent());
	setLocation(p.x, p1.y);
	Rectangle bounds = label.getBounds();
	Rectangle bounds1 = getBounds();
	setSize(bounds.width, bounds1.height);
	setVisible(true);
    }
    public void mouseEntered(MouseEvent event) { ; }
    public void mouseExited(MouseEvent event) { ; }
    public void mousePressed(MouseEvent event) { ; }
    public void mouseReleased(MouseEvent event) { ; }


}

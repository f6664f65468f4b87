/*
 * Wraps a one-row text area in a scroll pane, with a hint label below it. The inner JIntField lets
 * only digits, editing keys and keys without a character reach the text. Enter calls the given
 * listener instead of inserting a newline. lastString holds the text as it was at the last Enter
 * or setTextAreaText, so getStringIfNew reports only changed text. Label changes are queued with
 * EventQueue.invokeLater.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MyIntegerField extends JPanel
{
private ActionListener listener;
private JTextArea area;
/**
 * Used as the ActionEvent source inside the inner class, so listeners see this panel rather than
 * the text area.
 */
private MyIntegerField thisField;
private JLabel pushLabel;
private String pushLabelString = "push Enter to send", lastString = null;

public MyIntegerField ( int cols, ActionListener listener )
	{
	this.listener = listener;
	thisField = this;
	area = new JIntField ( cols );
	setLayout ( new BoxLayout ( this, BoxLayout.Y_AXIS ) );
	JScrollPane sp = new JScrollPane ( area );
	add ( sp );
	JPanel labelPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
	labelPanel.add ( Box.createHorizontalGlue() );
	pushLabel = new JLabel ( "type an integer and " + pushLabelString );
	labelPanel.add ( pushLabel );
	add ( labelPanel );
	}

/**
 * Width is unbounded so a box layout can stretch the field, while height stays at the preferred
 * value.
 */
public Dimension getMaximumSize()
	{
	Dimension d = super.getPreferredSize ();
	d.width = Integer.MAX_VALUE;
	return d;
	}

public String getAreaText ()
	{
	return area.getText();
	}

public void setEditable ( boolean editable )
	{
	area.setEditable ( editable );
	}

public void setTextAreaText ( String text )
	{
	area.setText ( text );
	lastString = text;
	}

// return text in area if new, else null
public String getStringIfNew ()
	{
	// Returns null when the text matches the last sent or set text, or is empty; e.g. after Enter
	// on "42", it gives null until the text changes.
	if ( lastString != null )
		if ( lastString.equals ( area.getText () ) ) return null;
	if ( area.getText().length() == 0 ) return null;
	return area.getText();
	}

private void setLabelLater ( final String text )
	{
	EventQueue.invokeLater ( new Runnable()
		{
		public void run()
			{
			pushLabel.setText ( text );
			}
		} );
	}

public void setFontSize ( int fontSize )
	{
	Font oldFont = area.getFont();
	Font newFont = ClassqueSwingUtility.getNewFont ( oldFont, fontSize );
	area.setFont ( newFont );
	}

private class JIntField extends JTextArea
{
public JIntField ( int cols )
	{
	super ( 1, cols );
	}

protected void processComponentKeyEvent ( KeyEvent e )
	{
	// handle enter-key specially
	if ( e.getKeyCode() == KeyEvent.VK_ENTER )
		{
		// The key is consumed on both press and release, so no newline is ever inserted; the
		// listener runs only on press.
		e.consume ();
		// if user pressed Enter, notify the listener
		if ( e.getID() == KeyEvent.KEY_PRESSED )
			{
			setLabelLater ( " " );
			ActionEvent event = new ActionEvent ( thisField, 0, "" );
			listener.actionPerformed ( event );
			// lastString is updated after the listener runs, so during the listener getStringIfNew
			// still treats the text as new.
			lastString = getText();
			}
		// if key released, then ignore it.
		return;
		}

	// for any other char, not ENTER:
	char c = e.getKeyChar();
	// Backspace and Delete pass through and bring back the hint text.
	if ( c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE )
		{
		setLabelLater ( pushLabelString );
		super.processComponentKeyEvent ( e );
		return;
		}

	short c2 = (short)KeyEvent.CHAR_UNDEFINED;
	// Digits and keys with no character, such as arrows, pass through; a Tab key code is consumed
	// here.
	if ( (short)c == c2 || Character.isDigit ( c ) )
		{
		if ( e.getKeyCode() == KeyEvent.VK_TAB ) {e.consume(); return;}
		setLabelLater ( pushLabelString );
		super.processComponentKeyEvent ( e );
		return;
		}

	// Anything else, including letters and '-', is dropped, so a minus sign cannot be typed.
	e.consume();  // ignore this char
	return;
	
	} // end processComponentKeyEvent

} // end MyIntegerField.JIntField

} // end MyIntegerField

/*
 * A JTextArea subclass, AreaField, sits in the centre and filters keys using the outer panel's
 * inhibit flags. When a send button is made, it also reports its clicks to this panel. Both the
 * click and an inhibited Enter reach actionPerformed, which passes one event on to the single
 * listener. setAreaText and getStringIfNew share lastString, so text counts as sent once it has
 * been set or handed out.
 */
package edu.solrovex.cs.classque.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A text area with an optional send button below it. The button and, where Return is inhibited,
 * the Enter key notify the listener. Inhibited characters are not typed; Tab moves the focus
 * unless it is inhibited, then it is typed.
 */
public class MyJTextArea extends JPanel implements ActionListener
{
private JTextArea area;
private MyTextAreaButton sendButton = null;
private ActionListener listener = null;
private boolean inhibitReturn = false, inhibitTab = false;
/**
 * CHAR_UNDEFINED means no character is inhibited. convertChar is only stored here and read back
 * through the send button.
 */
private char inhibitChar = KeyEvent.CHAR_UNDEFINED, convertChar = ' ';
/**
 * null until text is first set or handed out.
 */
private String lastString = null;

public MyJTextArea ( int rows, int cols, boolean hasSendButton, boolean editable, boolean wordWrap )
	{
	setLayout ( new BorderLayout() );
	area = new AreaField ( rows, cols );
	area.setLineWrap ( wordWrap );
	area.setWrapStyleWord ( wordWrap );
	area.setEditable ( editable );
	add ( area, BorderLayout.CENTER );
	if ( hasSendButton )
		{
		// The button keeps a reference to this panel, so it can read the text through
		// getStringIfNew.
		sendButton = new MyTextAreaButton ( "Send", this );
		sendButton.addActionListener ( this );
		JPanel buttonPanel = new JPanel ( new FlowLayout ( FlowLayout.LEFT, 0, 0 ) );
		buttonPanel.add ( sendButton );
		add ( buttonPanel, BorderLayout.SOUTH );
		}
	}

public void actionPerformed ( ActionEvent e )
	{
	if ( listener != null )
		listener.actionPerformed ( new ActionEvent ( this, 0, "" ) );
	}

public void setListener ( ActionListener listener ) { this.listener = listener; }
public MyTextAreaButton getSendButton () { return sendButton; }
public void setInhibitReturn ( boolean inhibitReturn ) { this.inhibitReturn = inhibitReturn; }
public void setInhibitTab ( boolean inhibitTab ) { this.inhibitTab = inhibitTab; }
public void setInhibitChar ( char inhibitChar ) { this.inhibitChar = inhibitChar; }
public void setConvertChar ( char convertChar ) { this.convertChar = convertChar; }
char getConvertChar () { return convertChar; }
public void setEditable ( boolean editable ) { area.setEditable ( editable ); }
public void setTextColor ( Color c ) { area.setForeground ( c ); }
public void setAreaBackground ( Color c ) { area.setBackground ( c ); }
public void setNewFont ( Font f ) { area.setFont ( f ); }

public void setFontSize ( int fontSize )
	{
	area.setFont ( ClassqueSwingUtility.getNewFont ( area.getFont(), fontSize ) );
	}

public String getAreaText ()
	{
	return area.getText();
	}

// the text set here counts as already sent
public void setAreaText ( String text )
	{
	area.setText ( text );
	lastString = text;
	}

// null when the text is empty or unchanged since it was last set or sent
String getStringIfNew ()
	{
	String s = area.getText();
	// For example, after setAreaText("hi") this returns null until the text changes; "hi!" is then
	// returned once and becomes the new lastString.
	if ( s.length() == 0 || s.equals ( lastString ) ) return null;
	lastString = s;
	return s;
	}

private class AreaField extends JTextArea
{
public AreaField ( int rows, int cols )
	{
	super ( rows, cols );
	}

protected void processComponentKeyEvent ( KeyEvent e )
	{
	// Both the press and the release of Enter are consumed, but only the press notifies, and only
	// when the area is editable.
	if ( e.getKeyCode() == KeyEvent.VK_ENTER && inhibitReturn )
		{
		e.consume();
		if ( e.getID() == KeyEvent.KEY_PRESSED && isEditable() )
			MyJTextArea.this.actionPerformed ( null );
		return;
		}
	if ( e.getKeyCode() == KeyEvent.VK_TAB && ! inhibitTab )
		{
		e.consume();
		if ( e.getID() == KeyEvent.KEY_PRESSED )
			{
			if ( e.isShiftDown() ) transferFocusBackward();
			else transferFocus();
			}
		return;
		}
	char c = e.getKeyChar();
	// The typed-character events that follow the consumed presses are dropped here too, so no
	// newline or tab is inserted. The inhibitChar test skips CHAR_UNDEFINED, so the default blocks
	// nothing.
	if ( ( c == '\n' && inhibitReturn ) || ( c == '\t' && ! inhibitTab )
			|| ( c == inhibitChar && c != KeyEvent.CHAR_UNDEFINED ) )
		{
		e.consume();
		return;
		}
	super.processComponentKeyEvent ( e );
	}

} // end MyJTextArea.AreaField

} // end MyJTextArea

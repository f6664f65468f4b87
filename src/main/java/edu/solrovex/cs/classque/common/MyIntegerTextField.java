package edu.solrovex.cs.classque.common;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * A text field that accepts digits, plus a leading minus when negativeFlag is set.
 */
public class MyIntegerTextField extends JTextField {

boolean negativeFlag;

boolean limitedMaxSizeFlag = false;

public MyIntegerTextField ( int cols, boolean negativeFlag )
	{
	super ( cols );
	this.negativeFlag = negativeFlag;
	addKeyListener ( new MyKeyListener() );
	}

@Override
public Dimension getMaximumSize()
	{
	Dimension d;
	if ( limitedMaxSizeFlag ) d = getPreferredSize();
	else d = super.getMaximumSize();
	return d;
	}

public void setLimitedMaxSizeFlag ( boolean limited )
	{
	limitedMaxSizeFlag = limited;
	}

public int getValue()
	{
	try
		{
		return Integer.parseInt ( getText() );
		}
	catch ( NumberFormatException e )
		{
		// Empty or unparsable text, such as "-" alone, returns 0.
		return 0;
		}
	}

private class MyKeyListener extends KeyAdapter
	{
	@Override
	public void keyTyped ( KeyEvent e )
		{
		char c = e.getKeyChar();
		if ( negativeFlag )
			{
			String current = getText();
			int caretPosition = getCaretPosition();
			if ( c == '-' )
				{
				// A minus is accepted in an empty field, or at caret 0 when none is present.
				// Otherwise it is consumed below as a non-digit.
				if ( current.length() == 0 ) return;  // accept '-' at start of number
				if ( caretPosition == 0 )  // do they want the minus sign in front?
					if ( current.charAt(0) != '-' ) return;
				}
			// if minus sign present, then prevent adding or deleting digit if not highlight set for deletion
			if ( current.length() > 0 )
				if ( current.charAt(0) == '-' )
					if ( caretPosition == 0 )  // start of number
						if ( c != KeyEvent.VK_DELETE )
							{e.consume();return;}
			}
		if ( c == KeyEvent.VK_BACK_SPACE ) return;
		if ( c == KeyEvent.VK_DELETE ) return;
		if ( c == KeyEvent.VK_ENTER ) return;
		if ( c == KeyEvent.VK_TAB ) return;
		if ( Character.isDigit ( c ) ) return;
		e.consume ();  // consume not-digit
		} // end KeyTyped
	} // end MyKeyListener
} // end MyIntegerTextField

/*
 * Gives buttons a shared font one point smaller than the default, a fixed light background and
 * fixed insets. In min-size mode, the maximum size is capped at the preferred size, and the
 * foreground of HTML buttons follows the enabled state.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;

@SuppressWarnings("serial")
public class MyJButton extends JButton 
{
/**
 * Built once, from the first button's default font, and reused by every later button.
 */
private static Font buttonFont = null;
private static int fontSize;
private static Color background = new Color ( 220, 220, 240 );  // default button background

private boolean useMinSize = false;

public MyJButton ( String text )
	{
	this ( text, false );
	}
public MyJButton ( String text, boolean useMinSize )
	{
	super ( text );
	this.useMinSize = useMinSize;
	if ( buttonFont == null )
		{
		Font oldFont = this.getFont();
		fontSize = oldFont.getSize() - 1;
		buttonFont = new Font ( oldFont.getName(), oldFont.getStyle(), fontSize );
		}
	setFont ( buttonFont );
	setBackground ( background );
	setOpaque ( true );
	}

@Override
public void setEnabled ( boolean enabled )
	{
	// For HTML text in min-size mode, the foreground is set to black or gray to match the enabled
	// state.
	if ( useMinSize && getText().startsWith ( "<html>" ) )
		{
		if ( enabled ) setForeground ( Color.black );
		else setForeground ( Color.gray );
		}
	super.setEnabled ( enabled );
	}

@Override
public Insets getInsets ()
	{
	// Returns a new object on each call, with 3 pixels above and below and 10 on each side,
	// whatever the border.
	return new Insets ( 3, 10, 3, 10 );
	}

// if created with useMinSize=false, this works as usual
// otherwise, returns value as if html text were not there
@Override
public Dimension getMaximumSize()
	{
	if ( useMinSize ) return getPreferredSize();
	return super.getMaximumSize();
	}

} // end MyJButton

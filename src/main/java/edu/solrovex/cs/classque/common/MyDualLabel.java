/*
 * Lays out two labels at opposite edges of a horizontal box, with glue between them. Only the
 * right text can be changed later. A click message, turned into HTML, also serves as the tooltip.
 */
package edu.solrovex.cs.classque.common;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class MyDualLabel extends JPanel implements ClassqueValues
{
private JLabel leftLabel, rightLabel;
private String name, clickMessage = "";

public MyDualLabel ( String left, String right )
	{
	setLayout ( new BoxLayout ( this, BoxLayout.X_AXIS ) );
	leftLabel = new JLabel ( left );
	rightLabel = new JLabel ( right );
	add ( leftLabel );
	add ( Box.createHorizontalGlue() );
	add ( rightLabel );
	}

/**
 * The name is kept in this class's own field; Component's name is not set.
 */
@Override
public void setName ( String name )
	{
	this.name = name;
	}

@Override
public String getName()
	{
	return name;
	}

public void setRightText ( String text )
	{
	rightLabel.setText ( text );
	}

public String getLeftText ()
	{
	return leftLabel.getText();
	}

public String getClickMessage ()
	{
	return clickMessage;
	}

public void setClickMessage ( String text )
	{
	// The stored message keeps the "<html>" prefix so the tooltip renders as HTML, and
	// getClickMessage returns it with that prefix.
	clickMessage = "<html>" + ClassqueUtility.decodeAndConvertToHTML ( text );
	setToolTipText ( clickMessage );
	}

} // end MyDualLabel

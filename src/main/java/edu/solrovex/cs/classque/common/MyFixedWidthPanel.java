/*
 * Fixes a panel's layout width at the given value while its height can stretch from 0 up to
 * Short.MAX_VALUE.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

public class MyFixedWidthPanel extends JPanel 
{
private int thisWidth;
public MyFixedWidthPanel ( int thisWidth )
	{
	this.thisWidth = thisWidth;
	}
public MyFixedWidthPanel ( int thisWidth, Color back )
	{
	this ( thisWidth );
	setBackground ( back );
	}

@Override
public Dimension getMinimumSize()
	{
	return new Dimension ( thisWidth, 0 );
	}
@Override
public Dimension getPreferredSize()
	{
	return new Dimension ( thisWidth, 0 );
	}
@Override
public Dimension getMaximumSize()
	{
	// Height may grow up to Short.MAX_VALUE so box layouts can stretch it; width stays fixed.
	return new Dimension ( thisWidth, Short.MAX_VALUE );
	}

} // end MyFixedWidthPanel

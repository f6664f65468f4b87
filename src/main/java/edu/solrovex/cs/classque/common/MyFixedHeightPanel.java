/*
 * Fixes a panel's layout height at the given value while its width can stretch from 0 up to
 * Short.MAX_VALUE.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

public class MyFixedHeightPanel extends JPanel 
{
private int thisHeight;
public MyFixedHeightPanel ( int thisHeight )
	{
	this.thisHeight = thisHeight;
	}
public MyFixedHeightPanel ( int thisHeight, Color back )
	{
	this ( thisHeight );
	setBackground ( back );
	}

@Override
public Dimension getMinimumSize()
	{
	return new Dimension ( 0, thisHeight );
	}
@Override
public Dimension getPreferredSize()
	{
	return new Dimension ( 0, thisHeight );
	}
@Override
public Dimension getMaximumSize()
	{
	// Width may grow up to Short.MAX_VALUE, so box layouts can stretch it; height stays fixed.
	return new Dimension ( Short.MAX_VALUE, thisHeight );
	}

} // end MyFixedHeightPanel

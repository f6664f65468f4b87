package edu.solrovex.cs.classque.common;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Holds a scroll pane and keeps it small: the preferred height is capped at maxHeight, and
 * scrollBarWidth is added to the width so the vertical scroll bar does not cover the view.
 */
public class MyScrollPanelHolder extends JPanel
{
private int maxHeight, scrollBarWidth;
public MyScrollPanelHolder ( int maxHeight, int scrollBarWidth )
	{
	this.maxHeight = maxHeight;
	this.scrollBarWidth = scrollBarWidth;
	}

@Override
public Dimension getPreferredSize()
	{
	Dimension d = super.getPreferredSize();
	if ( d.height > maxHeight )
		{
		d.height = maxHeight;
		d.width += scrollBarWidth;
		}
	return d;
	}
@Override
public Dimension getMaximumSize()
	{
	return getPreferredSize();
	}

} // end MyScrollPanelHolder

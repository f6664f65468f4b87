package edu.solrovex.cs.classque.common;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Box layouts do not stretch it: the maximum is the preferred size. A panel set with
 * setEvenHeightPanel shares its height, the taller of the two.
 */
public class MyMinimumSizePanel extends JPanel
{
private MyMinimumSizePanel evenHeightPanel = null;

public void setEvenHeightPanel ( MyMinimumSizePanel evenHeightPanel )
	{
	this.evenHeightPanel = evenHeightPanel;
	}

@Override
public Dimension getPreferredSize()
	{
	Dimension d = super.getPreferredSize();
	if ( evenHeightPanel != null )
		d.height = Math.max ( d.height, evenHeightPanel.getOwnPreferredSize().height );
	return d;
	}

// the preferred size without the other panel, so the two do not ask each other without end
private Dimension getOwnPreferredSize()
	{
	return super.getPreferredSize();
	}

@Override
public Dimension getMaximumSize()
	{
	return getPreferredSize();
	}

} // end MyMinimumSizePanel

package edu.solrovex.cs.classque.common;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Width and height are pinned in the min, preferred and max sizes, so no layout changes them.
 */
public class MyFixedSizePanel extends JPanel
{
private Dimension size;
public MyFixedSizePanel ( int width, int height )
	{
	size = new Dimension ( width, height );
	}

public void resetSize ( int width, int height )
	{
	size = new Dimension ( width, height );
	}

@Override
public Dimension getMinimumSize()
	{
	return new Dimension ( size );
	}
@Override
public Dimension getPreferredSize()
	{
	return new Dimension ( size );
	}
@Override
public Dimension getMaximumSize()
	{
	return new Dimension ( size );
	}

} // end MyFixedSizePanel

/*
 * Small fixed-size button that is painted by hand: a green check when open is true and a red cross
 * otherwise, each inside a double black square.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

public class SmallOpenCloseButton extends JButton
{
	/**
	 * Holds the 15x15 size (wid plus 1) returned as minimum, preferred and maximum, because
	 * drawRect with width wid covers wid+1 pixels.
	 */
	private Dimension	dim;
	private int			wid = 14;
	private int			startX = 0;
	private int			startY = 0;
	private boolean		open;

	public SmallOpenCloseButton(boolean open)
	{
		super("");

		this.open = open;
		dim = new Dimension(wid + 1, wid + 1);
	}

	public Dimension getMinimumSize()
	{
		return dim;
	}

	public Dimension getPreferredSize()
	{
		return dim;
	}
	public Dimension getMaximumSize()
	{
		return dim;
	}

	/**
	 * Replaces all of the normal button painting, text and border included.
	 */
	public void paint(Graphics g)
	{
		if ( open )
			paintOpen(g);
		else
			paintClose(g);
	}

	/**
	 * Three one-pixel lines side by side give a stroke three pixels wide.
	 */
	private void drawThickLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1 - 1, y1, x2 - 1, y2);
		g.drawLine(x1    , y1, x2    , y2);
		g.drawLine(x1 + 1, y1, x2 + 1, y2);
	}

	private void paintClose(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, wid, wid);

		g.setColor(Color.red);
		drawThickLine(g,startX,startY,startX + wid, startY + wid);
		drawThickLine(g,startX,startY + wid, startX + wid, startY);

		g.setColor(Color.black);
		g.drawRect(startX,startY,wid,wid);
		g.drawRect(startX+1,startY+1,wid-2,wid-2);
	}
	private void paintOpen(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, wid, wid);

		// With wid 14 this gives sm=2, sy=9, lny=6, lnx=3 and xd=1, so the check runs down from
		// (4,9) to (6,11), then up to (9,5).
		int sx = 3;
		int sm = (wid - sx - sx)/3;
		int sy = wid - sx - sm;

		int lny = wid - sx - sx - sm;
		int lnx = lny/2;
		int xd = lny/4;

		g.setColor(Color.green);
		drawThickLine(g,startX + sx + xd,startY + sy,startX + sx + sm + xd,startY + sy + sm);
		drawThickLine(g,startX + sx + sm + xd,startY + sy + sm,startX + sx + sm + lnx + xd,startY + sy + sm - lny);

		g.setColor(Color.black);
		g.drawRect(startX,startY,wid,wid);
		g.drawRect(startX+1,startY+1,wid-2,wid-2);
	}
}

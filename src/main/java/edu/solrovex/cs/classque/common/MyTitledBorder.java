/*
 * makeMyTitledBorder ties the border to one component, and each title setter stores its text and
 * repaints that component. getBorderInsets reserves the same margin on every side, plus one
 * font-height row above or below when that row is enabled. paintBorder draws the line between
 * those rows and places the titles in them with drawRow.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A line border with up to six titles: left, center and right, above and below the line. The
 * title rows are kept only where the flags ask for them.
 */
public class MyTitledBorder extends AbstractBorder
{
/**
 * Used only to repaint after a title changes; insets and painting use the component passed in.
 */
private Component c;
private int outerGap, thickness, innerGap;
private Color color;
private boolean topTitles, bottomTitles;
private String topLeft, topCenter, topRight, bottomLeft, bottomCenter, bottomRight;

private MyTitledBorder ( Component c, int outerGap, int thickness, int innerGap, Color color,
		boolean topTitles, boolean bottomTitles )
	{
	this.c = c;
	this.outerGap = outerGap;
	this.thickness = thickness;
	this.innerGap = innerGap;
	this.color = color;
	this.topTitles = topTitles;
	this.bottomTitles = bottomTitles;
	}

// c is the component that gets the border; its font sizes the title rows
public static MyTitledBorder makeMyTitledBorder ( Component c, int outerGap, int thickness,
		int innerGap, Color color, boolean topTitles, boolean bottomTitles )
	{
	return new MyTitledBorder ( c, outerGap, thickness, innerGap, color, topTitles, bottomTitles );
	}

public void setTopLeftTitle ( String s ) { topLeft = s; c.repaint(); }
public void setTopCenterTitle ( String s ) { topCenter = s; c.repaint(); }
public void setTopRightTitle ( String s ) { topRight = s; c.repaint(); }
public void setBottomLeftTitle ( String s ) { bottomLeft = s; c.repaint(); }
public void setBottomCenterTitle ( String s ) { bottomCenter = s; c.repaint(); }
public void setBottomRightTitle ( String s ) { bottomRight = s; c.repaint(); }

private int titleHeight ( Component comp, boolean shown )
	{
	if ( ! shown ) return 0;
	// A row is one line of the component's current font, so the insets follow font changes.
	return comp.getFontMetrics ( comp.getFont() ).getHeight();
	}

@Override
public Insets getBorderInsets ( Component comp )
	{
	// Example: outerGap 2, thickness 1 and innerGap 3 give a side of 6; with top titles and a font
	// height of 15 the top inset is 21.
	int side = outerGap + thickness + innerGap;
	return new Insets ( side + titleHeight ( comp, topTitles ), side,
			side + titleHeight ( comp, bottomTitles ), side );
	}

@Override
public Insets getBorderInsets ( Component comp, Insets insets )
	{
	Insets i = getBorderInsets ( comp );
	// Fills the caller's object, as this overload requires, instead of returning a new one.
	insets.set ( i.top, i.left, i.bottom, i.right );
	return insets;
	}

@Override
public void paintBorder ( Component comp, Graphics g, int x, int y, int width, int height )
	{
	FontMetrics fm = comp.getFontMetrics ( comp.getFont() );
	int top = titleHeight ( comp, topTitles ), bottom = titleHeight ( comp, bottomTitles );
	g.setColor ( color );
	g.setFont ( comp.getFont() );
	// Each pass draws a ring one pixel further in. The -1 is needed because drawRect covers width
	// + 1 pixels.
	for ( int i = 0; i < thickness; i++ )
		g.drawRect ( x + outerGap + i, y + top + outerGap + i,
				width - 2*(outerGap + i) - 1, height - top - bottom - 2*(outerGap + i) - 1 );
	// right mirrors the left margin; with x 0, width 200 and margins of 6, left is 6 and right is
	// 194.
	int left = x + outerGap + thickness + innerGap, right = x + width - left + x;
	if ( topTitles )
		drawRow ( g, fm, left, right, y + fm.getAscent(), topLeft, topCenter, topRight );
	if ( bottomTitles )
		drawRow ( g, fm, left, right, y + height - fm.getDescent(), bottomLeft, bottomCenter,
				bottomRight );
	}

private void drawRow ( Graphics g, FontMetrics fm, int left, int right, int baseline,
		String l, String center, String r )
	{
	if ( l != null ) g.drawString ( l, left, baseline );
	// Null titles are skipped. The centre title is centred between left and right, and the right
	// title ends at right.
	if ( center != null ) g.drawString ( center, (left + right - fm.stringWidth ( center ))/2, baseline );
	if ( r != null ) g.drawString ( r, right - fm.stringWidth ( r ), baseline );
	}

} // end MyTitledBorder

/*
 * Draws a filled triangle pointing left or right at the button's center, black when enabled and
 * gray when disabled.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;
import java.awt.Graphics;

public class MyArrowButton extends MyJButton 
{
/**
 * Any other type value leaves all three points at 0,0, so no visible arrow is drawn.
 */
public static int TYPE_LEFT = 0, TYPE_RIGHT = 1;
/**
 * Half the triangle's height and its full width, in pixels.
 */
private static final int delta = 6;
private int type;
private Color color = Color.black;

public MyArrowButton ( int type )
{
super ( "  " );
this.type = type;
}

@Override
public void setEnabled ( boolean enabled )
	{
	super.setEnabled ( enabled );
	if ( enabled ) color = Color.black;
	else color = Color.gray;
	}

@Override
public void paintComponent(Graphics g)
{
super.paintComponent(g);
int w = getWidth();
int h = getHeight();
int x = w/2;
int y = h/2;
int xs[] = new int [3];
int ys[] = new int [3];
g.setColor ( color );
if ( type == TYPE_LEFT )
	{
	// The triangle is delta (6) wide, so moving the tip 3 pixels left puts the base 3 pixels right
	// of center, which centers it.
	x -= 3;
	xs[0] = x; xs[1] = x+delta; xs[2] = x + delta;
	ys[0] = y; ys[1] = y-delta; ys[2] = y + delta;
	}
else if ( type == TYPE_RIGHT )
	{
	x += 3;
	xs[0] = x; xs[1] = x-delta; xs[2] = x - delta;
	ys[0] = y; ys[1] = y-delta; ys[2] = y + delta;
	}
g.fillPolygon ( xs, ys, 3 );
}

} // end MyArrowButton

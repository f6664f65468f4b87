/*
 * Draws a filled, outlined triangle pointing up or down, sized from the button's height and
 * centered horizontally. An integer id can be attached to the button without changing how it is
 * drawn.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class MyDirectionButton extends MyJButton
{
public static final int TYPE_UP = 0, TYPE_DOWN = 1;
private int type = TYPE_UP, id = 0;

public MyDirectionButton ( int type )
	{
	super ( "   " );
	this.type = type;
	}  // end MyDirectionButton ctor

public void setId ( int id )
	{
	this.id = id;
	}

public int getId ()
	{
	return id;
	}

@Override
public void paintComponent(Graphics g)
{
super.paintComponent(g);
if ( isEnabled() ) g.setColor ( Color.black );
else g.setColor ( Color.gray );
Rectangle bounds = getBounds();
int pad = 1;
// Example: height 20 gives tSize 5-1=4 and base y 14. The triangle is 8 wide and spans y 6 to 14.
int tSize = bounds.height/4 - pad;  // length of triangle side
int y = bounds.height/2 + tSize;
int x, xs[] = new int [3], ys[] = new int [3];
if ( type == TYPE_UP )
	{
	x = bounds.width/2 - tSize;
	xs[0] = x;  xs[1] = x + 2*tSize; xs[2] = x + tSize;
	ys[0] = y;  ys[1] = y;           ys[2] = y - 2*tSize;
	}
else if ( type == TYPE_DOWN )
	{
	x = bounds.width/2 - tSize;
	xs[0] = x + tSize;  xs[1] = x + 2*tSize; xs[2] = x;
	ys[0] = y;          ys[1] = y - 2*tSize; ys[2] = y - 2*tSize;
	}
g.fillPolygon ( xs, ys, 3 );
// The outline is drawn in the same color, so its edge pixels are covered as well.
g.drawPolygon ( xs, ys, 3 );
}  // end paintComponent

} // end MyDirectionButton

package edu.solrovex.cs.classque.student;

import edu.solrovex.cs.classque.common.MyJButton;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 *	A button in the list of buttons for the shared windows
 *	which has the little arrow in it to toggle between docked
 *	and undocked.
 *
 */
public class DockingButton extends MyJButton implements MouseListener {
	private boolean docked = true;
	private DockListener listener;
	/**
	 * widgetWidth is the strip, in pixels, at the right edge that counts as a click on the widget.
	 * widgetSize is the square the arrow is drawn in.
	 */
	private int widgetWidth = 18;
	private int widgetSize = 14;
	private String name;
	
	public DockingButton(String lab,String name,boolean docked,DockListener listener) {
		// The trailing spaces leave room on the right for the widget painted over the button.
		super(lab + "     ");
		this.name = name;
		this.listener = listener;
		this.docked = docked;
		addMouseListener(this);
		setToolTipText(name);
	}
	
	/**
	 *	Resets the label
	 */
	public void resetLabel(String lab) {
		setText(lab + "     ");
	}
	
	/**
	 *	Draws the docking widget in the button
	 *
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The drawing uses a copy, so the 2-pixel stroke and the colour do not leak into the
		// caller's Graphics. The copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		
		int w = widgetSize;
		int h = widgetSize;
		int startPos = getWidth() - widgetWidth;
		int del = 3;
		int xoff,yoff;
		
		// With widgetSize 14, the docked arrow is offset 3 right and 3 down. The undocked arrow is
		// offset 3 left and 2 down.
		if(docked) {
			xoff = w / 4 + startPos;
			yoff = widgetSize / 4;
		}	else {
			xoff = -w / 4 + startPos;
			yoff = widgetSize / 4 - 1;
		}
		
		g2.setStroke(new BasicStroke(2.0f));
		g2.setColor(Color.BLACK);
		
		if(docked) {
			g2.drawArc(del+xoff,del+yoff,w-2*del,h-2*del,90,120);
			g2.drawLine(w/2+xoff,del+yoff,w/2+xoff,del+4+yoff);
			g2.drawLine(w/2+xoff,del+yoff,w/2-5+xoff,del+yoff);
		}	else {
			g2.drawArc(del+xoff,del+yoff,w-2*del,h-2*del,270,120);
			g2.drawLine(w/2+xoff,w-del+yoff,w/2+xoff,w-del-4+yoff);
			g2.drawLine(w/2+xoff,w-del+yoff,w/2+5+xoff,w-del+yoff);
		}
		
		g2.dispose();
	}
	
	/**
	 *	Get a String (which is the same as the name if it is less than
	 *	fifty characters long)
	 */
	public String toString() {
		// Names of 50 or more characters become the first 50 plus " ...", so a name of exactly 50
		// is also marked as cut.
		if(name.length() < 50) return name;
		return name.substring(0,50) + " ...";
	}
	
	/**
	 *	Returns the full name
	 *
	 */
	public String getName() {
		return name;
	}
	
	/**
	 *	On a mouse click, check if it was on the docker widget and
	 *	notify the listener
	 */
	public void mouseClicked(MouseEvent event) {
		int pushX = event.getX();
		Rectangle bounds = getBounds();
		// With the default width of 18, a click with x past getWidth() - 18 counts as a click on
		// the widget.
		boolean dockPush = pushX > bounds.width - widgetWidth;
		
		// if dockPush is true, then they pushed in the little docker widget:
		if(listener != null) {
			if(dockPush && docked) {
				listener.undock(name);
				docked = false;
				repaint();
			}	else if(dockPush) {
				listener.dock(name);
				docked = true;
				repaint();
			}	else {
				listener.dockButtonPushed(name);
				docked = true;
				repaint();
			}
		}
	}
	public void mouseEntered(MouseEvent event) { }
	public void mouseExited(MouseEvent event) { }
	public void mousePressed(MouseEvent event) { }
	public void mouseReleased(MouseEvent event) { }
}

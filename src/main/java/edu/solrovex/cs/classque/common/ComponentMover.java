/*
 * Lets the user drag one component to move another. Pressing the mouse records the start location
 * and the press point, and shows an undecorated dialog at the component's bounds. Dragging moves
 * that dialog, and releasing moves the real component to the final spot and disposes of the
 * dialog. initPos being non-null marks a drag in progress.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JDialog;

public class ComponentMover implements MouseListener, MouseMotionListener {
	private int pushedX, pushedY;
	private Point initPos = null;
		// where the component was when the mouse was pressed;
		// null when no drag is in progress

	private JDialog outline = null;
		// undecorated dialog that is moved while dragging

	private Component moveComp;
	private Component dragComp;

	public ComponentMover(Component comp) {
		this(comp, comp);
	}

	public ComponentMover(Component moveComp, Component dragComp) {
			// dragging dragComp moves moveComp
		this.moveComp = moveComp;
		this.dragComp = dragComp;
		// The listeners go on dragComp only, so mouse events on moveComp itself start nothing
		// unless the two are the same component.
		this.dragComp.addMouseListener(this);
		this.dragComp.addMouseMotionListener(this);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		initPos = moveComp.getLocation();
		pushedX = e.getX();
		pushedY = e.getY();
		
		outline = new JDialog();
		outline.setBounds(moveComp.getBounds());
		
		outline.setUndecorated(true);		
		outline.setVisible(true);
	}

	public void mouseReleased(MouseEvent e) {
		// This guards against a release without a matching press, when initPos is still null.
		if (initPos == null)
			return;
		// The new position is the start location plus the mouse travel. For example, a start of
		// (100,50), a press at (10,5) and a release at (40,25) give (130,70).
		moveComp.setLocation(initPos.x + e.getX() - pushedX, initPos.y
				+ e.getY() - pushedY);
		initPos = null;
		
		outline.dispose();
		outline = null;
		
	}

	public void mouseDragged(MouseEvent e) {
		if (initPos == null)
			return;
		outline.setLocation(initPos.x + e.getX() - pushedX, initPos.y
				+ e.getY() - pushedY);
		
	}

	public void mouseMoved(MouseEvent e) {
	}
}

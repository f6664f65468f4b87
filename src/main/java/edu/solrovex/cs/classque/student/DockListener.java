package edu.solrovex.cs.classque.student;

/**
 *	Just a listener set up to handle when a dockable window is docked
 *	or undocked
 *
 */
public interface DockListener {
	/**
	 * Each method is passed the button's full name, which is also its tooltip.
	 */
	void undock(String name);
	void dock(String name);
	void dockButtonPushed(String name);
}

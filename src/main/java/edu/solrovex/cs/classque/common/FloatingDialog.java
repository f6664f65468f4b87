/*
 * Shows an undecorated dialog with a single column of buttons, one per label plus an optional
 * Dismiss button, placed at a given point. Each labeled button can either report its label to the
 * callback and close the dialog, or, after setButtonAsMenu, open a nested FloatingDialog next to
 * it when the mouse enters. A menu button is itself the callback of its submenu: it closes the
 * parent, forwards the choice to the parent's callback and closes the submenu. A right click on
 * any labeled button disposes the dialog and all its submenus without calling the callback.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A dialog class based on a JDialog with no decoration.
 *
 */
public class FloatingDialog extends JDialog implements ActionListener
{
	FloatingDialogCallback callback;
	int id;
	FloatingDialogButton[] buttons;
	JFrame frame;
	FloatingDialog thisDialog;
	
	/**
	 * The constructor makes the dialog visible at once, so a caller gets a shown dialog as soon as
	 * this returns.
	 */
	public  FloatingDialog (int iid, JFrame f, int x, int y, boolean useDismiss, boolean aboveFlag,
			String[] labels, FloatingDialogCallback cb)
	{
		super(f, "This is a test");
		id = iid;
		frame = f;
		thisDialog = this;
		
		this.setUndecorated(true);
		callback = cb;
		int extraButtons = 0;
		MouseListener dismissListener = new DismissListener(this);
		
		if (useDismiss) extraButtons = 1;
		
		setLayout(new GridLayout(labels.length + extraButtons, 1));
		// The array must exist before the loop, because each FloatingDialogButton constructor
		// stores itself into buttons[n].
		buttons = new FloatingDialogButton[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			FloatingDialogButton but = new FloatingDialogButton(i, labels[i]);
			but.addMouseListener(dismissListener);
			this.add(but);
		}
		// The Dismiss button is always built but only added when useDismiss is set, matching the
		// extra GridLayout row counted above.
		JButton dismissButton = new MyJButton("Dismiss");
		dismissButton.addActionListener(this);
		if (useDismiss) {
			this.add(dismissButton);
		}
		// pack() must run before getBounds() so the height is known; with aboveFlag the bottom
		// edge lands at y instead of the top edge.
		pack();
		Rectangle bounds = this.getBounds();
		if (aboveFlag) {
			y -= bounds.height;
		}
		setLocation(x, y);
		this.setVisible(true);
	}
	
	/**
	 * Returns the submenu of button n, or null when n is out of range or the button was never made
	 * a menu.
	 */
	public FloatingDialog getDialog(int n) {
		if (n < 0) {
			return null;
		}
		if (n >= buttons.length) {
			return null;
		}
		return buttons[n].getFloatingDialog();
	}
	
	private void disposeAll() {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].disposeMenu();
		}
		this.dispose();
	}
	
	private void hideAllMenus() {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].hideMenu();
		}
	}

	private void disposeAllMenus() {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].disposeMenu();
		}
	}

	public void setButtonAsMenu(int n, String[] labels) {
		if (n < 0) {
			return;
		}
		if (n >= buttons.length) {
			return;
		}
		buttons[n].setAsMenu(labels);
	}
	
	public void setButtonLabel(int n, String label) {
		if (n < 0) {
			return;
		}
		if (n >= buttons.length) {
			return;
		}
		buttons[n].setLabel(label);
	}
			
	public void setButtonEnabled(int n, boolean f) {
		if (n < 0) {
			return;
		}
		if (n >= buttons.length) {
			return;
		}
		buttons[n].setEnabled(f);
	}
	/**
	 * Unlike the setters above, these two do no range check, so n must be a valid button index.
	 */
	public void setMouseListener(int n, MouseListener listener) {
		buttons[n].addMouseListener(listener);
	}
	public JButton getButton(int n) {
		return buttons[n];
	}
	
	public void actionPerformed(ActionEvent e)
	{
		finish();
	}
	
	/**
	 * Submenus are disposed first so no nested dialog stays open after this one closes.
	 */
	private void finish()
	{
		disposeAllMenus();
		this.setVisible(false);
		this.dispose();
	}
	
	public String toString()
	{
		String s = "Floating dialog of size " + buttons.length + " with id " + id + "\n";
		for (int i = 0; i < buttons.length; i++)
		{
			s += "   " + buttons[i].getText() + "\n";
		}		
		return s;
	}
	
	// Reports a button press to the callback and closes the dialog, unless it has been
	// inhibited because the button opens a submenu.
	private class SimpleButtonListener implements ActionListener
	{
		private int n;
		private String s;
		private boolean inhibit = false;
		private FloatingDialogCallback cb;
		
		public SimpleButtonListener(int n, String s, FloatingDialogCallback cb) {
			this.n = n;
			this.s = s;
			this.cb = cb;
		}
		
		public void inhibit() {
			inhibit = true;
		}
		
		public void setLabel(String s) {
			this.s = s;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			if (inhibit) {
				return;
			}
			if (cb != null) {
				cb.floatingDialogResult(id, n, s);
			}
			finish();
		}
	}
	
	private class FloatingDialogButton extends MyJButton implements FloatingDialogCallback, MouseListener
	{
		private int which;
		private FloatingDialog fd = null;
		private SimpleButtonListener listener;
		public FloatingDialogButton(int n, String lab)
		{
			super(lab);
			which = n;
			buttons[n] = this;
			// The listener is built with -1 as its index, so the callback receives n = -1 together
			// with the current label.
			listener = new SimpleButtonListener(-1, lab, callback);
			this.addActionListener(listener);
		}
		public FloatingDialog getFloatingDialog() {
			return fd;
		}
		/**
		 * Updating both the text and the listener keeps the reported label equal to what the
		 * button shows.
		 */
		public void setLabel(String s) {
			setText(s);
			listener.setLabel(s);
		}
		public void hideMenu() {
			if (fd != null) {
				fd.setVisible(false);
			}
		}
		public void disposeMenu() {
			if (fd != null) {
				fd.dispose();
			}
		}
		public void setAsMenu(String[] labels) {
			// Inhibiting the plain listener stops a click on a menu button from reporting and
			// closing; the submenu is built with this button as its callback and is then placed by
			// mouseEntered.
			listener.inhibit();
			addMouseListener(this);
			fd = new FloatingDialog(which, frame, 0, 0, false, true, labels, this);
		}
		
		/**
		 * The parameter id shadows the dialog's field, so the outer callback receives this
		 * button's index as id, -1 as n and the submenu's label.
		 */
		public void floatingDialogResult(int id, int n, String s) {
			thisDialog.dispose();
			if (callback != null) {
				callback.floatingDialogResult(id, -1, s);
			}
			fd.dispose();
		}
		
		public void paintComponent(Graphics g) 
		{
			super.paintComponent(g);
			if (fd == null) return;
			Rectangle bounds = this.getBounds();
			int pad = 1;
			// Draws a small right-pointing triangle on menu buttons. For a 100 by 24 button: tSize
			// = 6 - 1 = 5, x = 95 - 5 = 90, y = 12 + 5 = 17, giving points (90,17), (90,7) and
			// (95,12).
			int tSize = (bounds.height / 4) - pad;
			int x = (bounds.width - 5) - tSize;
			int y = (bounds.height / 2) + tSize;
			int[] xs = new int[3];
			int[] ys = new int[3];
			xs[0] = x;
			ys[0] = y;
			xs[1] = x;
			ys[1] = y - 2 * tSize;
			xs[2] = x + tSize;
			ys[2] = y - tSize;			
			g.fillPolygon(xs,  ys,  3);
		}
		
		public void mouseClicked(MouseEvent event) {}
		public void mouseEntered(MouseEvent event) {
			// Sibling submenus are hidden first so at most one submenu of this dialog is open,
			// then this one is shown at the button's top-right corner.
			hideAllMenus();
			Point p = ClassqueSwingUtility.getAbsoluteTopRightPosition(this, frame);
			fd.setLocation(p.x, p.y);
			fd.setVisible(true);
		}
		public void mouseExited(MouseEvent event) {
			int x = event.getX();
			int y = event.getY();
			Rectangle bounds = buttons[which].getBounds();
			// Leaving through the left, top or bottom edge hides the submenu; leaving through the
			// right edge, toward the submenu, keeps it open.
			if (x <= 0 || y <= 0 || y >= bounds.height) {
				fd.setVisible(false);
			}
		}
		public void mousePressed(MouseEvent event) {}
		public void mouseReleased(MouseEvent event) {}
	}
	
	private class DismissListener implements MouseListener {
		
		private FloatingDialog fd;
		public DismissListener(FloatingDialog fd) {
			this.fd = fd;
		}
		
		/**
		 * Only a right click (BUTTON3) closes everything; this listener is attached to labeled
		 * buttons and not to the Dismiss button.
		 */
		public void mouseClicked(MouseEvent event) {
			if (event.getButton() == MouseEvent.BUTTON3) {
				if (fd != null) {
					fd.disposeAll();
				}
			}
		}
		public void mousePressed(MouseEvent event) {}
		public void mouseReleased(MouseEvent event) {}
		public void mouseEntered(MouseEvent event) {}
		public void mouseExited(MouseEvent event) {}
	}
		
}

package edu.solrovex.cs.classque.common;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.MenuSelectionManager;

/**
 * A menu bar entry with no items that acts as a button. A JMenu gives no action event for that,
 * so a mouse press tells the listener, and the bar's selection is then cleared so the entry does
 * not stay open. A disabled one does nothing.
 */
public class MyJMenuButton extends JMenu
{
private MyJMenuButtonListener listener;
private JMenuBar bar;

public MyJMenuButton ( String text, MyJMenuButtonListener listener, JMenuBar bar )
	{
	super ( text );
	this.listener = listener;
	this.bar = bar;
	addMouseListener ( new MouseAdapter()
		{
		public void mousePressed ( MouseEvent e )
			{
			if ( isEnabled() && listener != null )
				listener.jMenuButtonAction ( getText(), MyJMenuButton.this );
			clearSelectionLater();
			}
		} );
	}

private void clearSelectionLater ()
	{
	EventQueue.invokeLater ( new Runnable()
		{
		public void run()
			{
			MenuSelectionManager.defaultManager().clearSelectedPath();
			bar.getSelectionModel().clearSelection();
			}
		} );
	}

} // end MyJMenuButton

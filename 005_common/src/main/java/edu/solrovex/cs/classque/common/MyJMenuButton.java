package edu.solrovex.cs.classque.common;

import java.awt.EventQueue;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu bar entry that acts as a button: selecting it tells the listener at once, and the bar's
 * selection is then cleared so no empty menu stays open. A disabled one does nothing.
 */
public class MyJMenuButton extends JMenu implements MenuListener
{
private MyJMenuButtonListener listener;
private JMenuBar bar;

public MyJMenuButton ( String text, MyJMenuButtonListener listener, JMenuBar bar )
	{
	super ( text );
	this.listener = listener;
	this.bar = bar;
	addMenuListener ( this );
	}

public void menuSelected ( MenuEvent e )
	{
	EventQueue.invokeLater ( new Runnable()
		{
		public void run()
			{
			MenuSelectionManager.defaultManager().clearSelectedPath();
			bar.getSelectionModel().clearSelection();
			}
		} );
	if ( isEnabled() && listener != null )
		listener.jMenuButtonAction ( getText(), this );
	}

public void menuDeselected ( MenuEvent e ) { }
public void menuCanceled ( MenuEvent e ) { }

} // end MyJMenuButton

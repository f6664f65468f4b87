package edu.solrovex.cs.classque.common;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A label with an up and a down arrow button. A push tells the listener which arrow it was and
 * where on the screen the button is. setAsUpDown shows or hides the arrows.
 */
public class MyUpDownButton extends JPanel implements ActionListener
{
private MyUpDownButtonListener listener;
private JLabel label;
private MyDirectionButton upButton, downButton;

public MyUpDownButton ( String text, MyUpDownButtonListener listener )
	{
	this.listener = listener;
	setLayout ( new BoxLayout ( this, BoxLayout.X_AXIS ) );
	label = new JLabel ( text + " " );
	upButton = new MyDirectionButton ( MyDirectionButton.TYPE_UP );
	downButton = new MyDirectionButton ( MyDirectionButton.TYPE_DOWN );
	upButton.addActionListener ( this );
	downButton.addActionListener ( this );
	add ( label );
	add ( upButton );
	add ( downButton );
	setAsUpDown ( false );
	}

public void setAsUpDown ( boolean upDown )
	{
	upButton.setVisible ( upDown );
	downButton.setVisible ( upDown );
	}

public void resetLabel ( String text )
	{
	label.setText ( text + " " );
	}

public void actionPerformed ( ActionEvent e )
	{
	Point p = ( (MyDirectionButton)e.getSource() ).getLocationOnScreen();
	listener.upDownButtonPushed ( this, e.getSource() == downButton, p.x, p.y );
	}

} // end MyUpDownButton

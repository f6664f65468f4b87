/*
 * Builds, packs, places and shows the prompt entirely within its constructor. Dialog(frame)
 * creates a non-modal dialog, so the constructor returns while the prompt is still open. The id
 * given at construction is passed back with the result, letting one StringPromptCallback serve
 * several prompts. Either outcome hides and disposes the dialog.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

//////////////////////////////////
// StringPrompt
//   -- shows an undecorated dialog with a titled text field, an initial value and a Cancel button.
//   -- reports the trimmed typed string through stringFound, or stringPromptCancel on cancel.
public class StringPrompt extends Dialog implements ActionListener, ClassqueValues, ClassqueSwingValues
{
	private JTextField		resultField;
	private JButton			cancelButton;
	private StringPromptCallback	 cb;
	private int				id;

	/**
	 * w is the text field's width in columns; x and y are the screen position passed to
	 * setLocation.
	 */
	public StringPrompt(JFrame frame, int id, String heading, String initial, int x, int y, int w, StringPromptCallback cb)
	{
		super(frame);
		this.cb = cb;
		this.id = id;

		setUndecorated(true);
		setLayout(new GridLayout(1,1));

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(1,1));
		add(mainPanel);

		JPanel cancelPanel;

		cancelButton = new MyJButton("Cancel");
		cancelButton.addActionListener(this);
		resultField = new JTextField(w);
		// Pressing Enter in the field fires the action event that reports the text.
		resultField.addActionListener(this);
		resultField.setText(initial);

		cancelPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
		cancelPanel.add(Box.createHorizontalGlue());
		cancelPanel.add(cancelButton);

		// outer border to make a frame
		Border outsideBorder = ClassqueSwingUtility.makeDualBorder(1,1,1,1,standardLineBorderColor,2,2,2,2,standardBackground);
		mainPanel.setBorder(outsideBorder);

		JPanel innerPanel = ClassqueSwingUtility.makeVerticalBoxPanel();
		Border simpleBorder = ClassqueSwingUtility.makeDualBorder(1,1,1,1,standardLineBorderColor,5,5,5,5,standardBackground);
		innerPanel.setBorder(BorderFactory.createTitledBorder(simpleBorder,heading));
		mainPanel.add(innerPanel);

		innerPanel.add(resultField);
		innerPanel.add(Box.createVerticalStrut(5));
		innerPanel.add(cancelPanel);

		pack();

		setLocation(x,y);

		setVisible(true);

		// Focus goes to the field after showing, so typing starts there.
		resultField.requestFocus();
	}

	/**
	 * A null callback is allowed; the dialog still closes, without reporting anything.
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object source;

		source = event.getSource();
		if ( source == cancelButton )
		{
			if ( cb != null )
				cb.stringPromptCancel(id);
		}
		else if ( source == resultField )
		{
			if ( cb != null )
				cb.stringFound(id,resultField.getText().trim());
		}

		// Runs for both sources, so the dialog closes after Cancel as well as after Enter.
		setVisible(false);
		dispose();
	}
}

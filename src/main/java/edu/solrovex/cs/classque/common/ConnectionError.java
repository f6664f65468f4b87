/*
 * Shows a small undecorated dialog with a red border telling the user to ask the instructor to
 * start the server on the given host and port. The constructor builds and shows it at once; the
 * Dismiss button, which is its only action source, disposes of it.
 */
package edu.solrovex.cs.classque.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class ConnectionError implements ClassqueValues, ClassqueSwingValues,
		ActionListener {
		// Make a temporary message that they need to start their server.

	private JDialog dialog;

	public ConnectionError(String serverName, int port, Component com) {
		this.makeFrame(serverName, port, com);
	}

	/**
	 * The red matte border frames the whole dialog, while the dismiss border adds
	 * background-coloured space above and around the button.
	 */
	private void makeFrame(String serverName, int port, Component com) {
		Border dismissBorder = BorderFactory.createMatteBorder(4, 2, 2, 2,
				standardBackground);
		Border mainBorder = BorderFactory.createMatteBorder(2, 2, 2, 2,
				Color.red);
		dialog = new JDialog();
		dialog.setUndecorated(true);
		dialog.setLayout(new GridLayout(1, 1));
		JPanel mainPanel = new JPanel();
		dialog.add(mainPanel);
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(mainBorder);

		JPanel labelPanel = new JPanel();
		// This is the older add(String, Component) form, where the string acts as the BorderLayout
		// region name.
		mainPanel.add("Center", labelPanel);
		labelPanel.setLayout(new GridLayout(2, 1));

		JLabel label1 = new JLabel("   Ask your instructor to start the server   ");
		// The leading and trailing spaces pad the text away from the red border.
		JLabel label2 = new JLabel("   on " + serverName + " with port " + port
				+ "   ");
		labelPanel.add(label1);
		labelPanel.add(label2);

		JButton dismissButton = new MyJButton("Dismiss");
		dismissButton.addActionListener(this);
		JPanel bottomPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
		// Glue on both the outer and inner box panels pushes the Dismiss button to the right edge.
		bottomPanel.add(Box.createHorizontalGlue());
		JPanel dismissPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
		dismissPanel.add(Box.createHorizontalGlue());
		dismissPanel.add(dismissButton);
		dismissPanel.setBorder(dismissBorder);
		bottomPanel.add(dismissPanel);
		mainPanel.add("South", bottomPanel);
		// Packing first fixes the dialog's size before it is placed and shown.
		dialog.pack();
		// With a null component the dialog keeps its default location; otherwise it opens at that
		// component's absolute position.
		if (com != null) {
			dialog.setLocation(ClassqueSwingUtility.getAbsoluteLocation(com));
		}
		dialog.setVisible(true);

	}

	public void actionPerformed(ActionEvent event) {
		dialog.dispose();

	}

}

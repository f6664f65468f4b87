package edu.solrovex.cs.classque.teacher;

import java.awt.Insets;

import javax.swing.JTextField;

public class MyJTextField extends JTextField {
    public MyJTextField(int n) {
	super(n);
    }

    /** Reduce the insets of this component;  it noticeably brings
	text very close to the edge of the component
    */
    public Insets getInsets() {
	// Five pixels at top and bottom, two at left and right.
	return new Insets(5, 2, 5, 2);
    }
}

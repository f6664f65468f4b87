/*
 * A label whose equality depends on its text and its font size rounded to a whole number.
 * makeLabel is the way to set that size. Labels built only through the constructor keep the marker
 * -1, so they match each other by text alone.
 */
package edu.solrovex.cs.classque.teacher;

import java.awt.Font;

import javax.swing.JLabel;

public class EqualsJLabel extends JLabel {
    private int sizeFixed = -1;
    
    public EqualsJLabel(String s) { super(s); }
    
    public boolean equals(Object other) {
	if (!(other instanceof EqualsJLabel))
	    return false;
	EqualsJLabel otherLabel = (EqualsJLabel)other;
	// Labels from makeLabel compare equal when their rounded sizes and texts both match.
	boolean result = sizeFixed == otherLabel.sizeFixed &&
	    getText().equals(otherLabel.getText());
	return result;
    }

    public static EqualsJLabel makeLabel(String s, double size) {
	// Rounds half up for positive sizes, so 11.6 gives 12 and 11.4 gives 11.
	int sizeFixed = (int)(size + 0.5);
	EqualsJLabel label = new EqualsJLabel(s);
	Font f = label.getFont();
	label.setFont(getNewFont(f, sizeFixed));
	label.sizeFixed = sizeFixed;
	return label;
    }
    
    private static Font getNewFont(Font oldFont, int size) {
	return new Font(oldFont.getFamily(), oldFont.getStyle(), size);
    }
}

/*
 * A label with a color key and a count shown in a separate companion label. Text given in the form
 * "name: number" is split. The number becomes the count and the companion text, and the name
 * becomes the label's own text. Font size changes go to both labels.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/** A label with a colored key which can show a count of something.
 */
public class KeyedJLabel extends JLabel
{
    private Color keyColor;
    private int count;
    private JLabel countLabel;
    private int textFontSize;
    
    
    public KeyedJLabel(Color c, String s, int count,
		       int textFontSize) {
	super(s);
	keyColor = c;
	this.count = count;
	this.textFontSize = textFontSize;
	// The count label must exist before setText runs, because setText rewrites it.
	countLabel = new JLabel("  " + count + ": ");
	setText(s);
	// Gives this label and its count label the same font size.
	setTextFontSize(textFontSize);
    }

    public void setTextFontSize(int fSize) {
	textFontSize = fSize;
	Font f = getFont();
	Font f1 = ClassqueSwingUtility.getNewFont(f, textFontSize);
	setFont(f1);
	countLabel.setFont(f1);
    }

    public Color getKeyColor() { return keyColor; }
    public int getCount() { return count; }
    public JLabel getCountLabel() { return countLabel; }
    public int getTextFontSize() { return textFontSize; }

    /**
     * Splits at the first ": ". For example, "Apples: 3" makes the count 3, the count label "  3:
     * " and the shown text "Apples". If the part after the split is not a number, the whole string
     * is shown and the count stays as it was.
     */
    public void setText(String s) {
	int pos = s.indexOf(": ");
	if (pos != -1) {
	    try {
		String countString = s.substring(pos + 1).trim();
		int n = Integer.parseInt(countString);
		count = n;
		countLabel.setText("  " + n + ": ");
		s = s.substring(0, pos).trim();
	    }
	    catch (Exception e) { ; }
	    
	}
	super.setText(s);
    }
    
    @Override
    public boolean equals(Object other) {
	if (!(other instanceof KeyedJLabel))
	    return false;
        KeyedJLabel otherLabel = (KeyedJLabel)other;
	// Compares the count, key color, font size and count label text, but not the label's own text.
	boolean result =
	    count == otherLabel.count &&
	    keyColor.equals(otherLabel.keyColor) &&
	    textFontSize == otherLabel.textFontSize &&
	    countLabel.getText().equals(otherLabel.countLabel.getText());
	
	return result;
    }
}

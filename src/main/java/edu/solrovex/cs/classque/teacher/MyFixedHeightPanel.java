/*
 * A panel whose height is fixed at the given value for its minimum, preferred and maximum size.
 * Its width may range from zero to Short.MAX_VALUE, so a box layout stretches it only
 * horizontally.
 */
package edu.solrovex.cs.classque.teacher;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

public class MyFixedHeightPanel extends JPanel {

    private int thisHeight;

    public MyFixedHeightPanel(int thisHeight) {
	super();
	this.thisHeight = thisHeight;
    }

    public MyFixedHeightPanel(int thisHeight, Color back) {
	this(thisHeight);
	setBackground(back);
    }
    
    public Dimension getMinimumSize() {
	return new Dimension(0, thisHeight);
    }

    public Dimension getPreferredSize() {
	return new Dimension(0, thisHeight);
    }

    public Dimension getMaximumSize() {
	return new Dimension(Short.MAX_VALUE, thisHeight);
    }
}

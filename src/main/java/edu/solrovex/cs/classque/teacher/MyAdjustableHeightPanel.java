package edu.solrovex.cs.classque.teacher;

import java.awt.Dimension;

import javax.swing.JPanel;

/** Vertical height is adjustable, but might be stretchable or not,
 *  based on a flag and an associated method. */
public class MyAdjustableHeightPanel extends JPanel {
    
    private int minHeight;
    private boolean stretchable;
    
    public MyAdjustableHeightPanel(int minHeight, boolean stretchable) {
	super();
	this.minHeight = minHeight;
	this.stretchable = stretchable;
    }
    
    public void setStretchable(boolean f) { stretchable  = f; }
    
    @Override
    public Dimension getMinimumSize() {
	// Any width, but at least minHeight tall.
	return new Dimension(0, minHeight);
    }
    
    /**
     * When stretchable, any height; otherwise the height stays at minHeight while the width may
     * grow.
     */
    @Override
    public Dimension getMaximumSize() {
	if (stretchable)
	    return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
	return new Dimension(Short.MAX_VALUE, minHeight);
    }
}

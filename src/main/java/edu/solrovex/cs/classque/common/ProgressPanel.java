/*
 * Draws a fixed-height bar: a background fill, then a foreground fill from the left edge covering
 * the set fraction of the current width. setFraction stores the value and repaints.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class ProgressPanel extends JPanel { 
    private int thisHeight; //height of the panel in pixels
    private Color fore;
    private Color back;
    private double fraction = 0.0;

    public ProgressPanel(int height, Color background, Color foreground) {
	thisHeight = height;
	fore = foreground;
	back = background;
    }

    /**
     * A width of 0 leaves the width to the layout while the height stays fixed.
     */
    public Dimension getMinimumSize() {
	return new Dimension(0, thisHeight);
    }
    
    public Dimension getPreferredSize() {
	return new Dimension(0, thisHeight);
    }
    
    public Dimension getMaximumSize() {
	return new Dimension(Short.MAX_VALUE, thisHeight);
    }


    public void setFraction(double f) {
	fraction = f;
	repaint();
    }

    public void paint(Graphics g) {
	Rectangle rect = getBounds();
	g.setColor(back);
	g.fillRect(0,0,rect.width,rect.height);
	
	g.setColor(fore);
	// Rounds to the nearest pixel: 0.25 of 201 pixels gives (int)(50.25+0.5) = 50.
	int width = (int)(fraction*rect.width + 0.5);
	g.fillRect(0,0,width, rect.height);
    }
}

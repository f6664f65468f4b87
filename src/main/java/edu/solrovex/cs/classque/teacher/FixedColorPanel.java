/*
 * A panel with one fixed size for its preferred, minimum and maximum size, painted entirely in the
 * color given at construction. setPanelSize replaces the size that all three report.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueValues;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class FixedColorPanel extends JPanel implements ClassqueValues {
    private Dimension dim;
    private Color background;

    public FixedColorPanel(int wid, int len, Color c) {
	dim = new Dimension(wid, len);
	background = c;
    }

    public void setPanelSize(int wid, int len) {
	dim = new Dimension(wid, len);
    }
    
    public Dimension getPreferredSize() {
	return dim;
    }

    public Dimension getMaximumSize() {
	return dim;
    }
    public Dimension getMinimumSize() {
	return dim;
    }

    /**
     * Fills the panel's full width and height with the stored color. The color comes from the
     * constructor, not from setBackground.
     */
    public void paintComponent(Graphics g) {
        Rectangle bounds = getBounds();
        g.setColor(background);
        g.fillRect(0, 0, bounds.width, bounds.height);
    }

}

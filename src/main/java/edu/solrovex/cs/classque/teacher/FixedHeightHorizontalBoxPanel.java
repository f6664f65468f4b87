/*
 * A horizontal box panel that may grow to any width but never grows past its preferred height.
 */
package edu.solrovex.cs.classque.teacher;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class FixedHeightHorizontalBoxPanel extends JPanel {
    public FixedHeightHorizontalBoxPanel() {
	super();
	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    }
    public Dimension getMaximumSize() {
	Dimension size = getPreferredSize();
	size.width = Short.MAX_VALUE;
	return size;
    }
}

/*
 * Caps a panel's preferred height at a settable limit and leaves its width alone; for example, a
 * natural height of 400 with a limit of 250 reports 250.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Dimension;

import javax.swing.JPanel;

public class MyMaximumHeightPanel extends JPanel {
    private int maxPreferredHeight;
    public MyMaximumHeightPanel(int n) {
	super();
	maxPreferredHeight = n;
    }

    public void setMaximumHeight(int n) {
	maxPreferredHeight = n;
    }

    public Dimension getPreferredSize() {
	Dimension d = super.getPreferredSize();
	if (d.height > maxPreferredHeight)
	    d.height = maxPreferredHeight;
	return d;
    }
}

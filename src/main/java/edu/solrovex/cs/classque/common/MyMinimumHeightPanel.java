/*
 * Panel whose maximum size keeps its minimum height but a very large width, so layouts that
 * respect maximum size can widen it but not make it taller.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Dimension;

import javax.swing.JPanel;

public class MyMinimumHeightPanel extends JPanel {
    @Override
    public Dimension getMaximumSize() {
        Dimension dim = getMinimumSize();
        dim.width = 32767;
        return dim;
    }
}

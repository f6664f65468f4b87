/*
 * Shows a fixed text in a JLabel inside a titled, line-bordered box, pushed right by a pixel
 * offset. The outer single-cell GridLayout lets the horizontal box panel fill the whole component.
 */
package edu.solrovex.cs.classque.common;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

// A label inside a titled, bordered box, shifted right by the given offset.

public class BoxedLabel extends JPanel implements ClassqueValues,
		ClassqueSwingValues {
	public BoxedLabel(String text, int offset, String title) {
		JLabel lab = new JLabel(text);
		setLayout(new GridLayout(1, 1));
		JPanel holder = ClassqueSwingUtility.makeHorizontalBoxPanel();
		this.add(holder);
		// The strut comes before the label holder, so the offset is empty space to the left of the
		// box, not inside it.
		holder.add(Box.createHorizontalStrut(offset));
		JPanel labHolder = new JPanel();
		labHolder.setLayout(new GridLayout(1, 1));
		labHolder.add(lab);
		holder.add(labHolder);
		Border mainBorder = ClassqueSwingUtility.makeDualBorder(2, 1, 1, 1,
				standardLineBorderColor, 2, 4, 2, 2, standardBackground);
		Border mainTitleBorder = BorderFactory.createTitledBorder(mainBorder,
				title);
		// The titled border goes on the label holder only, so the strut space stays outside the
		// frame.
		labHolder.setBorder(mainTitleBorder);
	}
}

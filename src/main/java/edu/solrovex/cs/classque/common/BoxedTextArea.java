/*
 * Shows read-only text in a titled, bordered box, laid out like BoxedLabel but with a non-editable
 * 14-point monospaced JTextArea. The incoming text is first passed through
 * ClassqueUtility.decodeAnnotation, and the decoded form is what the area shows.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public class BoxedTextArea extends JPanel implements ClassqueValues,
                ClassqueSwingValues {
        public BoxedTextArea(String text, int offset, String title) {
                // One row by twenty columns is the area's minimum preferred size; longer or
                // multi-line text makes it larger.
                JTextArea area = new JTextArea(1, 20);
                area.setEditable(false);
                // Decoding happens before setText, so callers pass the encoded form and the
                // display never shows it raw.
                text = ClassqueUtility.decodeAnnotation(text);
                area.setText(text);
                Font f = new Font("Monospaced", Font.PLAIN, 14);
                area.setFont(f);
                this.setLayout(new GridLayout(1, 1));
                JPanel holder = ClassqueSwingUtility.makeHorizontalBoxPanel();
                this.add(holder);
                // The strut sits outside the bordered holder, so it shifts the whole titled box
                // right by offset pixels.
                holder.add(Box.createHorizontalStrut(offset));
                JPanel labHolder = new JPanel();
                labHolder.setLayout(new GridLayout(1, 1));
                labHolder.add(area);
                holder.add(labHolder);
                Border mainBorder = ClassqueSwingUtility.makeDualBorder(2, 1, 1, 1,
                                standardLineBorderColor, 2, 4, 2, 2, standardBackground);
                Border mainTitleBorder = BorderFactory.createTitledBorder(mainBorder,
                                title);
                labHolder.setBorder(mainTitleBorder);
        }
}

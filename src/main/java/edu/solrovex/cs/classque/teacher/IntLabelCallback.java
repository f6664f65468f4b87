package edu.solrovex.cs.classque.teacher;

import javax.swing.JLabel;

/** Callback used when the integer entered for a label changes */
public interface IntLabelCallback {
    /**
     * Called with the clicked label and the parsed integer after Enter.
     */
    void intLabelChanged(JLabel label, int newValue);
}

/*
 * Wraps a MyJEditorPane in a scroll pane whose equality is that of the wrapped editor, which
 * compares the editors' saved text.
 */
package edu.solrovex.cs.classque.teacher;

import javax.swing.JScrollPane;

public class EqualsJScrollPane extends JScrollPane {
    private MyJEditorPane editor;
    public EqualsJScrollPane(MyJEditorPane editor) {
	super(editor);
	this.editor = editor;
    }
    public boolean equals(Object other) {
	if (!(other instanceof EqualsJScrollPane))
	    return false;
	EqualsJScrollPane otherPane = (EqualsJScrollPane)other;
	return editor.equals(otherPane.editor);
    }
    
    public MyJEditorPane getEditor() { return editor; }

}

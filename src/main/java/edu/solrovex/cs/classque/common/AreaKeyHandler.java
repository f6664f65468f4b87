package edu.solrovex.cs.classque.common;

import java.awt.Component;

// Callback used to tell its world when a text area was last changed.
public interface AreaKeyHandler {
public void areaChanged(Component c);
}

/*
 * Declares one callback, mouseUp, which is handed an arbitrary object.
 */
package edu.solrovex.cs.classque.teacher;

public interface MouseReleaseCallback {
    void mouseUp(Object o);
}

/*
 * Declares a single line-printing sink for debug text.
 */
package edu.solrovex.cs.classque.common;

public interface DebugOutput
{
  public void println(String s);
}

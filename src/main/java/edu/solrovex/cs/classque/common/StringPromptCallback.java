/*
 * Receives a prompt's trimmed text or its cancellation, tagged with the prompt's id.
 */
package edu.solrovex.cs.classque.common;

public interface StringPromptCallback
{
	public void stringFound(int id, String s);
	public void stringPromptCancel(int id);
}

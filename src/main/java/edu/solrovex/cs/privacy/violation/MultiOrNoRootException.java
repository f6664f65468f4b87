/*
 * Checked exception that keeps its own message string and returns it from getMessage instead of
 * the superclass message.
 */
package edu.solrovex.cs.privacy.violation;

public class MultiOrNoRootException extends Exception  {

	private static final long serialVersionUID = 1L;
	private String message;
	
	public MultiOrNoRootException(String message){
		this.message=message;
	}
	
	public String getMessage(){
		return this.message;
	}
}

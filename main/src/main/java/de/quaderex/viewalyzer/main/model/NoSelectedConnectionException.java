/*
 * Checked exception that checkSelectedConnections throws when the connectsTo list is null or
 * empty.
 */
package de.quaderex.viewalyzer.main.model;

public class NoSelectedConnectionException extends Exception{

	public NoSelectedConnectionException() {
		super();
	}
	
	@Override
	public String toString() {
		return "No selected connection(s). Please check your Connection Preferences";
	}
}

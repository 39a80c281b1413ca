/*
 * Checked exception that checkStandardConnection throws when no standard connection is set.
 */
package de.quaderex.viewalyzer.main.model;

public class NoDefaultConnectionException extends Exception{

	public NoDefaultConnectionException() {
		super();
	}
	
	@Override
	public String toString() {
		return "No \"default\" Connection for database selected";
	}
}

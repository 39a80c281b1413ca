/*
 * Holds the data for one database entry: its name, its id, its schemata and owners, the
 * connections it has and those it connects to, a standard connection, a view count and an
 * active-default flag. Getters return the live lists, and setters replace them without copying, so
 * callers share the same list objects. The two check methods turn a missing standard connection or
 * an empty connectsTo list into checked exceptions that the caller must handle.
 */
package de.quaderex.viewalyzer.main.model;

import java.util.ArrayList;

public class DataBaseInfo {
	
	private String name;
	private ArrayList<SchemaInfo> schemata = new ArrayList<SchemaInfo> ();
	private ArrayList<OwnerInfo> owners = new ArrayList<OwnerInfo>();
	private ArrayList<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();
	/**
	 * checkSelectedConnections tests only this list, never connections, so filling connections
	 * alone does not pass that check.
	 */
	private ArrayList<ConnectionInfo> connectsTo = new ArrayList<ConnectionInfo>();
	private ConnectionInfo standardConnection; 
	private int viewCount = 0;
	private boolean isDefaultActive = false;
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<OwnerInfo> getOwners() {
		return owners;
	}

	public void setOwners(ArrayList<OwnerInfo> owners) {
		this.owners = owners;
	}
	
	public ArrayList<SchemaInfo> getSchemata() {
		return schemata;
	}

	public void setSchemata(ArrayList<SchemaInfo> schemata) {
		this.schemata = schemata;
	}
	
	/**
	 * Returns null while no name has been set.
	 */
	@Override
	public String toString() {
		return this.name;
	}

	public ArrayList<ConnectionInfo> getConnections() {
		return connections;
	}

	public void setConnections(ArrayList<ConnectionInfo> connections) {
		this.connections = connections;
	}

	public ArrayList<ConnectionInfo> getConnectsTo() {
		return connectsTo;
	}

	public void setConnectsTo(ArrayList<ConnectionInfo> connectsTo) {
		this.connectsTo = connectsTo;
	}

	public ConnectionInfo getStandardConnection() {
		return standardConnection;
	}

	public void setStandardConnection(ConnectionInfo standardConnection) {
		this.standardConnection = standardConnection;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public boolean isActiveDefaultConnection() {
		return this.isDefaultActive;
	}

	public void setActiveDefaultConnection(boolean isConnectedToDefault) {
		this.isDefaultActive = isConnectedToDefault;
	}
	
	public void checkSelectedConnections() throws NoSelectedConnectionException {

		// Null and empty are treated alike, so after setConnectsTo(null) this check throws the
		// checked exception rather than a NullPointerException.
		if(this.getConnectsTo() == null || this.getConnectsTo().size() == 0) {
			throw new NoSelectedConnectionException();
		}
	}
	
	public void checkStandardConnection() throws NoDefaultConnectionException {
		if(this.standardConnection == null) {
			throw new NoDefaultConnectionException();
		}
	}
}

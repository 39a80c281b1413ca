/*
 * Describes one database view for recompilation: its id, name, owner and schema, its DDL and
 * roleBack DDL, its grants, and the views that depend on it. It also keeps flags for recompile
 * success of the view and of its dependents, plus a roleBack flag. Because the class is
 * Serializable, serializing an instance succeeds only if the OwnerInfo, SchemaInfo and nested
 * views it references are serializable too.
 */
package de.quaderex.viewalyzer.main.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewInfo implements Serializable {
	private int id;
	private String name;
	private OwnerInfo ownerInfo;
	private SchemaInfo schemaInfo;
	private String ddl;
	/**
	 * Starts as the empty string rather than null, as grants does, so both can be read before any
	 * setter runs.
	 */
	private String roleBackDDL = "";
	/**
	 * Null until set; the list is stored and returned as is, so edits made through the getter
	 * change this object.
	 */
	private ArrayList<ViewInfo> dependentViews;
	private boolean isSuccessfullyRecompiled = false;
	/**
	 * Defaults to true, unlike isSuccessfullyRecompiled, and stays true until a setter records
	 * otherwise.
	 */
	private boolean hasDependentSuccessfullyRecompiled = true;
	private boolean isRoleBack = false;
	/**
	 * Null until setRestoredViewList is called; the getter returns that same map, not a copy.
	 */
	private HashMap<Integer, ArrayList<ViewInfo>> restoredViewList = null;
	private String grants = "";

	public String getGrants() {
		return grants;
	}
	public void setGrants(String grants) {
		this.grants = grants;
	}
	public ArrayList<ViewInfo> getDependentViews() {
		return dependentViews;
	}
	public void setDependentViews(ArrayList<ViewInfo> dependentViews) {
		this.dependentViews = dependentViews;
	}
	public String getDdl() {
		return ddl;
	}
	public void setDDL(String ddl) {
		this.ddl = ddl;
	}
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
	public OwnerInfo getOwnerInfo() {
		return ownerInfo;
	}
	public void setOwnerInfo(OwnerInfo ownerInfo) {
		this.ownerInfo = ownerInfo;
	}
	@Override
	public String toString() {
		return this.name;
	}
	public SchemaInfo getSchemaInfo() {
		return schemaInfo;
	}
	public void setSchemaInfo(SchemaInfo schemaInfo) {
		this.schemaInfo = schemaInfo;
	}
	public boolean isHasDependentSuccessfullyRecompiled() {
		return hasDependentSuccessfullyRecompiled;
	}
	public void setHasDependentSuccessfullyRecompiled(boolean hasDependentSuccessfullyRecompiled) {
		this.hasDependentSuccessfullyRecompiled = hasDependentSuccessfullyRecompiled;
	}
	public boolean isSuccessfullyRecompiled() {
		return isSuccessfullyRecompiled;
	}
	public void setSuccessfullyRecompiled(boolean isSuccessfullyRecompiled) {
		this.isSuccessfullyRecompiled = isSuccessfullyRecompiled;
	}
	public void setRestoredViewList(HashMap<Integer, ArrayList<ViewInfo>> list) {
		this.restoredViewList = list;
	}
	public HashMap<Integer, ArrayList<ViewInfo>> getRestoredViewList() {
		return this.restoredViewList;
	}
	public String getRoleBackDDL() {
		return roleBackDDL;
	}
	public void setRoleBackDDL(String roleBackDDL) {
		this.roleBackDDL = roleBackDDL;
	}
	public boolean isRoleBack() {
		return isRoleBack;
	}
	public void setRoleBack(boolean isRoleBack) {
		this.isRoleBack = isRoleBack;
	}
	
	
}

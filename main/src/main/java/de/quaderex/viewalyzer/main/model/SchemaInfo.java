/*
 * Serializable schema with an id, a name and its views; toString returns the name.
 */
package de.quaderex.viewalyzer.main.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SchemaInfo implements Serializable {
	private int id;
	private String name;
	private ArrayList<ViewInfo> views = new ArrayList<ViewInfo>();
	/**
	 * Set separately from views and never derived from views.size(), so the two can disagree
	 * unless both are set.
	 */
	private int viewCount = 0;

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
	public ArrayList<ViewInfo> getViews() {
		return views;
	}
	public void setViews(ArrayList<ViewInfo> views) {
		this.views = views;
	}
	public int getViewCount() {
		return viewCount;
	}
	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}
	@Override
	public String toString() {
		return this.name;
	}
}

/*
 * Mutable id and name pair for one menu entry, both null until set.
 */
package com.ixvalia.common.models;

/** An entry of a popup menu. */
public class MenuInfo {
	private String id;
	private String name;

	public String getID() { return id; }
	public void setID(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}

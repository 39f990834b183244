/*
 * Mutable module entry filled through setters. FaXianGridAdapter and FaXianListAdapter read its
 * icon, name, description and message count to draw a cell or a row.
 */
package com.ixvalia.common.models;

/** A module entry: displayMode 1 = native screen chosen by targetUrl, 2 = web page at targetUrl. */
public class FaXianInfo {
	/**
	 * Fields without an initialiser start as null, or 0 for the ints, until their setter runs.
	 */
	private String id;
	private String name;
	private int displayMode;
	private int isDisplay;
	private String parentID;
	private String targetUrl;
	private String iconUrl;
	/**
	 * These two start as "", so getDescription returns an empty string rather than null until set;
	 * the list adapter hides a blank description.
	 */
	private String modelParams = "";
	private String description = "";
	/**
	 * Starts at 0, which keeps the grid badge hidden until a count above 0 is set.
	 */
	private int newMsgCnt;

	public String getID() { return id; }
	public void setID(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getDisplayMode() { return displayMode; }
	public void setDisplayMode(int displayMode) { this.displayMode = displayMode; }
	public void setIsDisplay(int isDisplay) { this.isDisplay = isDisplay; }
	public String getParentID() { return parentID; }
	public void setParentID(String parentID) { this.parentID = parentID; }
	public String getTargetUrl() { return targetUrl; }
	public void setTargetUrl(String targetUrl) { this.targetUrl = targetUrl; }
	public String getIconUrl() { return iconUrl; }
	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
	public String getModelParams() { return modelParams; }
	public void setModelParams(String modelParams) { this.modelParams = modelParams; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public int getNewMsgCnt() { return newMsgCnt; }
	public void setNewMsgCnt(int newMsgCnt) { this.newMsgCnt = newMsgCnt; }
}

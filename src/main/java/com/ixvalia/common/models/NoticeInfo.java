/*
 * Mutable notice bean filled through setters.
 */
package com.ixvalia.common.models;

/** A notice or reminder. Types 2 and 5 carry content = JSON array text whose first object has MsgUrl. */
public class NoticeInfo {
	/**
	 * Every String field starts as "", so its getter returns an empty string instead of null
	 * unless a setter is given null.
	 */
	private String id = "";
	private String title = "";
	private String content = "";
	/**
	 * The int fields start at 0 until set.
	 */
	private int type;
	private int trunkType;
	private String noticeCategoryName = "";
	private String sendUserName = "";
	private String createTime = "";
	private int status;

	public String getID() { return id; }
	public void setID(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getContent() { return content; }
	/**
	 * Stored as given; the JSON form described for types 2 and 5 is not parsed or checked here.
	 */
	public void setContent(String content) { this.content = content; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getTrunkType() { return trunkType; }
	public void setTrunkType(int trunkType) { this.trunkType = trunkType; }
	public String getNoticeCategoryName() { return noticeCategoryName; }
	public void setNoticeCategoryName(String name) { this.noticeCategoryName = name; }
	public String getSendUserName() { return sendUserName; }
	public void setSendUserName(String sendUserName) { this.sendUserName = sendUserName; }
	public String getCreateTime() { return createTime; }
	public void setCreateTime(String createTime) { this.createTime = createTime; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}

/*
 * Mutable album item filled through setters, with its attached files gathered one at a time
 * through addFile.
 */
package com.ixvalia.common.models;

import com.zalmerio.framework.model.ResFileInfo;

import java.util.ArrayList;
import java.util.List;

/** An album item (text and its files). getID() is "<bindCode>:<itemId>" once read from the table. */
public class XiangCeResInfo {
	/**
	 * Unlike the other String fields, id has no default and stays null until setID is called.
	 */
	private String id;
	private String content = "";
	private String createTime = "";
	private String userCode = "";
	private String userName = "";
	private String addUserCode = "";
	private String addUserName = "";
	private String userHead = "";
	/**
	 * The int fields start at 0 until set.
	 */
	private int openFlag;
	private String shareLink = "";
	private int goodCount;
	/**
	 * Created once and final, so an item never loses its list, though the list's contents can
	 * change.
	 */
	private final List<ResFileInfo> fileList = new ArrayList<ResFileInfo>();

	public String getID() { return id; }
	public void setID(String id) { this.id = id; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getCreateTime() { return createTime; }
	public void setCreateTime(String createTime) { this.createTime = createTime; }
	public String getUserCode() { return userCode; }
	public void setUserCode(String userCode) { this.userCode = userCode; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getAddUserCode() { return addUserCode; }
	public void setAddUserCode(String addUserCode) { this.addUserCode = addUserCode; }
	public String getAddUserName() { return addUserName; }
	public void setAddUserName(String addUserName) { this.addUserName = addUserName; }
	public String getUserHead() { return userHead; }
	public void setUserHead(String userHead) { this.userHead = userHead; }
	public int getOpenFlag() { return openFlag; }
	public void setOpenFlag(int openFlag) { this.openFlag = openFlag; }
	public String getShareLink() { return shareLink; }
	public void setShareLink(String shareLink) { this.shareLink = shareLink; }
	public int getGoodCount() { return goodCount; }
	public void setGoodCount(int goodCount) { this.goodCount = goodCount; }
	/**
	 * Returns the live list, not a copy, so changes a caller makes to it change this item.
	 */
	public List<ResFileInfo> getFileList() { return fileList; }
	/**
	 * Appends in call order, with no duplicate or null check.
	 */
	public void addFile(ResFileInfo file) { fileList.add(file); }
}

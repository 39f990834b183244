/*
 * Holds one chat message read from a database cursor: the constructor copies every column of the
 * cursor's current row once, and afterwards only the send status can change, through setStatus.
 */
package com.zalmerio.chat;

import android.database.Cursor;

/**
 * One chat message (a row of ChatMsgTable).
 */
public class ChatDetailInfo {
	private int msgID;
	private String sendUserName;
	private String sendUserHeadImageUrl;
	// 1 文本, 3 语音, 4 图片, -1 时间标记
	private int msgType;
	private String msgContent;
	private String msgTime;
	// 1 自己发送, 0 收到
	private int flag;
	// 0 发送中, 1 完成, 2 发送失败
	private int status;

	/**
	 * Reads the row the cursor is on, so the caller must move the cursor to a row first; every
	 * named column must be in the query, since getColumnIndex gives -1 for a column it can't find.
	 */
	ChatDetailInfo(Cursor cr) {
		msgID = cr.getInt(cr.getColumnIndex("ID"));
		sendUserName = cr.getString(cr.getColumnIndex("SendUserName"));
		sendUserHeadImageUrl = cr.getString(cr.getColumnIndex("SendUserHeadImageUrl"));
		msgType = cr.getInt(cr.getColumnIndex("MsgType"));
		msgContent = cr.getString(cr.getColumnIndex("MsgContent"));
		msgTime = cr.getString(cr.getColumnIndex("MsgTime"));
		flag = cr.getInt(cr.getColumnIndex("Flag"));
		status = cr.getInt(cr.getColumnIndex("Status"));
	}

	public int getMsgID() {
		return msgID;
	}

	public String getSendUserName() {
		return sendUserName;
	}

	public String getSendUserHeadImageUrl() {
		return sendUserHeadImageUrl;
	}

	public int getMsgType() {
		return msgType;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public int getFlag() {
		return flag;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The only mutator, so a message's status can be updated in memory without reading the row
	 * again.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
}

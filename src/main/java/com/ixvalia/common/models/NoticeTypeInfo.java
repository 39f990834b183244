/*
 * Immutable notice category with its name, trunk type and new-message count, all fixed in the
 * constructor.
 */
package com.ixvalia.common.models;

/** A notice category: trunkType 1 = notices (badge only), 0 = reminders (rows). */
public class NoticeTypeInfo {
	private String id;
	private String name;
	private int trunkType;
	private int newMsgCnt;

	public NoticeTypeInfo(String id, String name, int trunkType, int newMsgCnt) {
		this.id = id;
		this.name = name;
		this.trunkType = trunkType;
		this.newMsgCnt = newMsgCnt;
	}

	public String getID() { return id; }
	public String getName() { return name; }
	public int getTrunkType() { return trunkType; }
	public int getNewMsgCnt() { return newMsgCnt; }
}

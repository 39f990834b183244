/*
 * Immutable contact value. Every field comes from the constructor and is returned unchanged by its
 * getter, with no checks, so null strings pass straight through to callers.
 */
package com.ixvalia.common.models;

/** A teacher of a child's class (ContactTable1 row). */
public class ContactInfo {
	private String id;
	private String name;
	private int userType;
	private String headImgUrl;
	private String userMobile;
	private String schoolName;
	private String work;

	public ContactInfo(String id, String name, int userType, String headImgUrl, String userMobile,
			String schoolName, String work) {
		this.id = id;
		this.name = name;
		this.userType = userType;
		this.headImgUrl = headImgUrl;
		this.userMobile = userMobile;
		this.schoolName = schoolName;
		this.work = work;
	}

	/**
	 * Spelled getID, like the other model classes here.
	 */
	public String getID() { return id; }
	public String getName() { return name; }
	public int getUserType() { return userType; }
	public String getHeadImgUrl() { return headImgUrl; }
	public String getUserMobile() { return userMobile; }
	public String getSchoolName() { return schoolName; }
	public String getWork() { return work; }
}

/*
 * Mutable bean for one child, filled field by field through setters.
 */
package com.ixvalia.common.models;

/** A child of the parent. remark = "isMaster:relativeType:relativeName". */
public class StudentInfo {
	/**
	 * Fields without an initialiser start as null strings, 0 counts and false flags until their
	 * setters run.
	 */
	private String id;
	private String name;
	private String classCode;
	private String className;
	private String schoolCode;
	private String schoolName;
	private String birthday;
	private String yktNum;
	private String watchSN;
	private String watchPhone;
	private String headImgUrl;
	private int flowerCount;
	private int starCount;
	private int integral;
	/**
	 * Read through isBabyOnlineEnabled and written through enableBabyOnline, not a plain
	 * getter/setter pair.
	 */
	private boolean babyOnline;
	/**
	 * Kept as one string; the colon-separated parts are not split or checked here.
	 */
	private String remark;
	/**
	 * Plain flag with its getter named getCheck; nothing in this class changes it except setCheck.
	 */
	private boolean check;

	public String getID() { return id; }
	public void setID(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getClassCode() { return classCode; }
	public void setClassCode(String classCode) { this.classCode = classCode; }
	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public String getSchoolCode() { return schoolCode; }
	public void setSchoolCode(String schoolCode) { this.schoolCode = schoolCode; }
	public String getSchoolName() { return schoolName; }
	public void setSchoolName(String schoolName) { this.schoolName = schoolName; }
	public String getBirthday() { return birthday; }
	public void setBirthday(String birthday) { this.birthday = birthday; }
	public void setYktNum(String yktNum) { this.yktNum = yktNum; }
	public String getWatchSN() { return watchSN; }
	public void setWatchSN(String watchSN) { this.watchSN = watchSN; }
	public String getWatchPhone() { return watchPhone; }
	public void setWatchPhone(String watchPhone) { this.watchPhone = watchPhone; }
	public String getHeadImgUrl() { return headImgUrl; }
	public void setHeadImgUrl(String headImgUrl) { this.headImgUrl = headImgUrl; }
	public int getFlowerCount() { return flowerCount; }
	public void setFlowerCount(int flowerCount) { this.flowerCount = flowerCount; }
	public int getStarCount() { return starCount; }
	public void setStarCount(int starCount) { this.starCount = starCount; }
	public int getIntegral() { return integral; }
	public void setIntegral(int integral) { this.integral = integral; }
	public boolean isBabyOnlineEnabled() { return babyOnline; }
	public void enableBabyOnline(boolean enable) { this.babyOnline = enable; }
	public String getRemark() { return remark; }
	public void setRemark(String remark) { this.remark = remark; }
	public boolean getCheck() { return check; }
	public void setCheck(boolean check) { this.check = check; }
}

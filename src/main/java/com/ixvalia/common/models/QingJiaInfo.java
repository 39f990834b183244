package com.ixvalia.common.models;

/** A leave request of a student. */
public class QingJiaInfo {
	private String id;
	private String studentCode;
	private String studentName;
	private String headImageUrl;
	private String content;
	private String beginTime;
	private String endTime;
	private String createTime;

	public QingJiaInfo(String id, String studentCode, String studentName, String headImageUrl,
			String content, String beginTime, String endTime, String createTime) {
		this.id = id;
		this.studentCode = studentCode;
		this.studentName = studentName;
		this.headImageUrl = headImageUrl;
		this.content = content;
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.createTime = createTime;
	}

	public String getID() { return id; }
	public String getStudentCode() { return studentCode; }
	public String getStudentName() { return studentName; }
	public String getHeadImageUrl() { return headImageUrl; }
	public String getContent() { return content; }
	public String getBeginTime() { return beginTime; }
	public String getEndTime() { return endTime; }
	public String getCreateTime() { return createTime; }
}

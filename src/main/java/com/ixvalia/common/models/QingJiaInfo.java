/*
 * Immutable leave request holding a head image URL, a text and begin and end time strings. The
 * strings are stored and returned as given, with no parsing.
 */
package com.ixvalia.common.models;

/** A leave request of a student. */
public class QingJiaInfo {
	private String headImageUrl;
	private String content;
	private String beginTime;
	private String endTime;

	public QingJiaInfo(String headImageUrl, String content, String beginTime, String endTime) {
		this.headImageUrl = headImageUrl;
		this.content = content;
		this.beginTime = beginTime;
		this.endTime = endTime;
	}

	public String getHeadImageUrl() { return headImageUrl; }
	public String getContent() { return content; }
	public String getBeginTime() { return beginTime; }
	public String getEndTime() { return endTime; }
}

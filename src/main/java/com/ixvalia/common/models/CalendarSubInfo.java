/*
 * Immutable single record of a calendar day, kept in the owning CalendarInfo's subList. All five
 * values are fixed by the constructor and only read back through getters.
 */
package com.ixvalia.common.models;

/** One record of a calendar day: type 1 arrive, 2 leave (time "date time", content = picture url), else a tip. */
public class CalendarSubInfo {
	private int type;
	private String time;
	private String name;
	private String content;
	private int iconRes;

	public CalendarSubInfo(int type, String time, String name, String content, int iconRes) {
		this.type = type;
		this.time = time;
		this.name = name;
		this.content = content;
		this.iconRes = iconRes;
	}

	public int getType() { return type; }
	public String getTime() { return time; }
	public String getName() { return name; }
	public String getContent() { return content; }
	public int getIconRes() { return iconRes; }
}

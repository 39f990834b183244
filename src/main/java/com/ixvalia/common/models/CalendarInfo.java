/*
 * Immutable day entry for the attendance calendar. CalendarAdapter compares getDate by exact
 * string equality and picks the cell's mark colour from getType.
 */
package com.ixvalia.common.models;

import java.util.List;

/** One day of the attendance calendar (task 180): type -1 no data, 1/2 attendance records, other = tip. */
public class CalendarInfo {
	private String date;
	private int type;
	private List<CalendarSubInfo> subList;

	public CalendarInfo(String date, int type, List<CalendarSubInfo> subList) {
		this.date = date;
		this.type = type;
		this.subList = subList;
	}

	public String getDate() { return date; }
	public int getType() { return type; }
	public List<CalendarSubInfo> getSubList() { return subList; }
}

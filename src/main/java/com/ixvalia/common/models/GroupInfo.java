/*
 * Immutable pair of a group name and the user's own name in that group, both fixed in the
 * constructor.
 */
package com.ixvalia.common.models;

/** A chat group (a child's class): name, and my name in it ("<child>的<relation>"). */
public class GroupInfo {
	private String name;
	private String myName;

	public GroupInfo(String name, String myName) {
		this.name = name;
		this.myName = myName;
	}

	public String getName() { return name; }
	public String getMyName() { return myName; }
}

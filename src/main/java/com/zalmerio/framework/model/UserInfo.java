/*
 * Holds one entry of the selectable list, filled through setters; check is false until
 * setCheck(true) runs.
 */
package com.zalmerio.framework.model;

/**
 * 用户(登录后可选的孩子列表项)
 */
public class UserInfo {
	private String id;
	private String name;
	private String headImgUrl;
	private boolean check;

	public void setID(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}

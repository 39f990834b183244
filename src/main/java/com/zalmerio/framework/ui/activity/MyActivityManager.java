/*
 * A single, eagerly created instance holds one screen per simple class name; registering another
 * object of the same class replaces the earlier entry.
 */
package com.zalmerio.framework.ui.activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 界面管理(单例): 按类名(getSimpleName)登记与查找界面; 名字前的 "." (TAG 写法) 忽略
 */
public class MyActivityManager {
	private static MyActivityManager INSTANCE = new MyActivityManager();

	private Map<String, IActivity> activityList = new HashMap<String, IActivity>();

	private MyActivityManager() {
	}

	public static MyActivityManager getInstance() {
		return INSTANCE;
	}

	public void putToActivityList(IActivity activity) {
		activityList.put(activity.getClass().getSimpleName(), activity);
	}

	public IActivity getActivityByName(String name) {
		return activityList.get(key(name));
	}

	public void removeActivityByName(String name) {
		activityList.remove(key(name));
	}

	/**
	 * Lookups accept the TAG form, so ".HomeActivity" and "HomeActivity" both give the key
	 * HomeActivity.
	 */
	private static String key(String name) {
		return name.startsWith(".") ? name.substring(1) : name;
	}
}

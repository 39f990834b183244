/*
 * Pairs a task id with its parameter map; both are fixed at construction, but the map is the
 * caller's own object, not a copy.
 */
package com.zalmerio.framework.service;

import java.util.Map;

/**
 * 后台任务: 任务编号(ServiceTaskDefineBase 等)与参数(可为 null)
 */
public class ServiceTask {
	private int id;
	private Map<String, Object> params;

	public ServiceTask(int id, Map<String, Object> params) {
		this.id = id;
		this.params = params;
	}

	public int getId() {
		return id;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}

package com.zalmerio.framework.hardware.camera;

import java.util.Map;

/**
 * A job for the camera player service: id (2 init, 3 start, 4 stop) and its parameters.
 */
public class CameraPlayerTask {
	private int id;
	private Map<String, Object> params;

	public CameraPlayerTask(int id, Map<String, Object> params) {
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

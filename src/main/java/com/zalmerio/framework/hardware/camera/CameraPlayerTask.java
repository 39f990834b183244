/*
 * Wraps a camera player job as a ServiceTask, so it carries the same id and parameter map and adds
 * nothing else.
 */
package com.zalmerio.framework.hardware.camera;

import com.zalmerio.framework.service.ServiceTask;

import java.util.Map;

/**
 * A job for the camera player service: id (2 init, 3 start, 4 stop) and its parameters.
 */
public class CameraPlayerTask extends ServiceTask {
	public CameraPlayerTask(int id, Map<String, Object> params) {
		super(id, params);
	}
}

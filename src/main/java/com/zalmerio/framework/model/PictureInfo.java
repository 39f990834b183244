/*
 * Wraps one file path, which is null until setFilePath runs.
 */
package com.zalmerio.framework.model;

/**
 * 待发送的图片: 本地文件路径
 */
public class PictureInfo {
	private String filePath;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}

/*
 * Holds one resource file's remote addresses, local file names and labels as plain mutable fields;
 * every string stays null until its setter runs, and nothing here keeps the fields consistent with
 * one another.
 */
package com.zalmerio.framework.model;

/**
 * 资源文件(相册图片/音频/视频): 地址, 本地缓存, 缩略图, 类型(4 图片, 2 音频, 1 视频)
 */
public class ResFileInfo {
	/**
	 * Two ids are kept, id and resID, read through getID and getResID and set separately.
	 */
	private String id;
	private String fileUrl;
	private String fileName;
	private String cacheFile;
	private String thumbUrl;
	private String thumbFile;
	/**
	 * Defaults to 0, which matches none of the kinds listed above, so an item whose type was never
	 * set counts as none of them.
	 */
	private int type;
	private String showFileName;
	private String description;
	private String resID;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCacheFile() {
		return cacheFile;
	}

	public void setCacheFile(String cacheFile) {
		this.cacheFile = cacheFile;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getThumbFile() {
		return thumbFile;
	}

	public void setThumbFile(String thumbFile) {
		this.thumbFile = thumbFile;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getShowFileName() {
		return showFileName;
	}

	public void setShowFileName(String showFileName) {
		this.showFileName = showFileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getResID() {
		return resID;
	}

	public void setResID(String resID) {
		this.resID = resID;
	}
}

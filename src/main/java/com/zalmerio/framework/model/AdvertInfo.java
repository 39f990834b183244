/*
 * Holds one advert as plain mutable fields with no checks; each getter returns null until its
 * setter has run, so a reader must allow a missing image, cache file, title or link.
 */
package com.zalmerio.framework.model;

/**
 * 广告(首页横幅): 图片地址, 本地缓存, 标题, 链接
 */
public class AdvertInfo {
	private String imageUrl;
	private String cacheFile;
	private String title;
	private String url;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getCacheFile() {
		return cacheFile;
	}

	public void setCacheFile(String cacheFile) {
		this.cacheFile = cacheFile;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

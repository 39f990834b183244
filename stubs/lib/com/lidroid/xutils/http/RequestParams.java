// Stand-in for the xUtils 2 request parameters: query-string params and body params (text or file), kept in the order added.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	// Each entry is {name, value}; a body value is a String or a File.
	private final List<Object[]> queryParams = new ArrayList<Object[]>();
	private final List<Object[]> bodyParams = new ArrayList<Object[]>();

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new Object[] { name, file });
	}

	public List<Object[]> getQueryStringParams() {
		return queryParams;
	}

	public List<Object[]> getBodyParams() {
		return bodyParams;
	}
}

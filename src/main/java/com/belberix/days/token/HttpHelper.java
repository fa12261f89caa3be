package com.belberix.days.token;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public final class HttpHelper {

	/** Value of the first header of that name, or null. */
	public static String getHeader(HttpResponse response, String name) {
		Header header = response.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}
}

// Stands in for the loopj async HTTP library's request parameters (a url-encoded query).
package com.loopj.android.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		// Stores a null key or value, which loopj's put skips; toString then throws on it.
		params.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8));
			query.append('=');
			query.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		return query.toString();
	}
}

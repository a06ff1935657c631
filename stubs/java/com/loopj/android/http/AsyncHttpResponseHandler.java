// Stands in for the loopj async HTTP library's response handler; callers override these methods.
package com.loopj.android.http;

import org.apache.http.Header;

public class AsyncHttpResponseHandler {
	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onReceiveHeaders(Header[] headers) {
	}
}

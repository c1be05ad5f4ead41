package uz.via.android.data.client;

import android.os.Build;

import com.github.kevinsawicki.http.HttpRequest;

/**
 * Implement the basic framework for configuring a request. This can be extended
 * to add additional fields to the request (User-Agent, etc) or custom headers
 * (Authentication)
 */
public class DefaultClient extends ViaClient {

	static {
		// Connection reuse is turned off on API level 8 and older, where HttpURLConnection
		// keep-alive pooling is known to misbehave.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
			HttpRequest.keepAlive(false);
	}

	@Override
	public HttpRequest configureRequest(HttpRequest request) {
		super.configureRequest(request);
		return request;
	}
}

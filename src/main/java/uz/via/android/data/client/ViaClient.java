/*
 * Holds credentials and a session token and applies shared settings to an HttpRequest before it is
 * sent. Subclasses can extend configureRequest and should call it first.
 */
package uz.via.android.data.client;

import android.os.Build;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;

import uz.via.android.utility.Constants;

public abstract class ViaClient implements Constants {

	static {
		// Runs once when the class loads and, on API level FROYO or lower, turns off HTTP
		// keep-alive for every HttpRequest in the process.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
			HttpRequest.keepAlive(false);
	}

	private String username;
	private String password;
	private String sessionToken;

	/**
	 * Configure request with the necessary headers and parameters
	 * 
	 * @return configured request
	 */
	public HttpRequest configureRequest(final HttpRequest request) {
		request.connectTimeout(60000).readTimeout(60000);
		request.userAgent("Android");
		request.accept(HttpRequest.CONTENT_TYPE_JSON);
		populateHeader(request);
		// The method is read from the underlying connection, so only POST and PUT requests get a
		// JSON content type.
		if (isPostOrPut(request))
			request.contentType(HttpRequest.CONTENT_TYPE_JSON);
		return addCredentialsTo(request);
	}

	private boolean isPostOrPut(final HttpRequest request) {
		return request.getConnection().getRequestMethod().equals(HttpRequest.METHOD_POST) || request.getConnection().getRequestMethod().equals(HttpRequest.METHOD_PUT);
	}

	private void populateHeader(final HttpRequest request) {
	}

	private HttpRequest addCredentialsTo(final HttpRequest request) {
		if (!TextUtils.isEmpty(sessionToken)) {
		}
		return request;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public ViaClient setCredentials(final String username, final String password) {
		this.username = username;
		this.password = password;
		return this;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getPassword() {
		return password;
	}
}

/*
 * An IOException that carries a server status code beside its text; getMessage returns the
 * supplied error text.
 */
package uz.via.android.data.client;

import java.io.IOException;

public class RequestException extends IOException {

	private static final long serialVersionUID = 1197051396535284852L;
	private final String error;
	private final int status;

	public RequestException(String error, int status) {
		this.error = error;
		this.status = status;
	}

	@Override
	public String getMessage() {
		return error;
	}

	public String getError() {
		return error;
	}

	public int getStatus() {
		return status;
	}
}

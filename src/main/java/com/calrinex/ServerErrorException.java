package com.calrinex;

/**
 * A transport failure, carrying the HTTP-like status it is reported as.
 */
public class ServerErrorException extends Exception {
	private final int status;

	public ServerErrorException(int status) {
		// The message carries the status, e.g. 503 gives "server error 503".
		super("server error " + status);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}

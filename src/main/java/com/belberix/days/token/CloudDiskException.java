package com.belberix.days.token;

/**
 * A cloud disk call that could not be made or completed. The message is shown to the user.
 */
public final class CloudDiskException extends Exception {

	public CloudDiskException(String message) {
		super(message);
	}

	public CloudDiskException(String message, Throwable cause) {
		super(message, cause);
	}
}

// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.common.exceptions;

import java.util.Arrays;

public class AppianException extends Exception {

	public AppianException(ErrorCode errorCode, Throwable cause) {
		super(errorCode + ": " + cause.getMessage(), cause);
	}

	public AppianException(ErrorCode errorCode, Object... args) {
		super(errorCode + ": " + Arrays.toString(args));
	}

	protected AppianException(String message) {
		super(message);
	}
}

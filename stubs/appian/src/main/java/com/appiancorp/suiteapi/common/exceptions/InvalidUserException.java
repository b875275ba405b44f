// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.common.exceptions;

public class InvalidUserException extends AppianException {

	public InvalidUserException(String message) {
		super(message);
	}
}

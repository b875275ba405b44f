// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.content.exceptions;

import com.appiancorp.suiteapi.common.exceptions.AppianException;

public class ContentExpiredException extends AppianException {

	public ContentExpiredException(String message) {
		super(message);
	}
}

// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.common.exceptions;

public enum ErrorCode {
	INVALID_DOCUMENT, APP_DESIGNER_ACTION_CANNOT_ACCESS_DOCUMENT_VERSION, USER_INSUFFICIENT_PRIVILEGES_TO_ACCESS
}

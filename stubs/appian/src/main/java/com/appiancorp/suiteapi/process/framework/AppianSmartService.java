// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.process.framework;

import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;

public abstract class AppianSmartService {

	public abstract void run() throws SmartServiceException;

	public void onSave(MessageContainer messages) {
	}

	public void validate(MessageContainer messages) {
	}
}

// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.process.framework;

public enum Required {
	ALWAYS, OPTIONAL
}

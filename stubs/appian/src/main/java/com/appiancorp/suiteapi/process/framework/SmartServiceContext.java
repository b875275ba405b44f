// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.process.framework;

/** The context Appian hands a smart service; the plug-ins keep it but call nothing on it. */
public class SmartServiceContext {
}

// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.services;

/** The context Appian hands a function; the plug-ins take it but call nothing on it. */
public class ServiceContext {
}

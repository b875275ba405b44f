// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.type;

/** Appian's type service; the stand-in type factory needs nothing from it. */
public class TypeService {
}

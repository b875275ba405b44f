// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.content;

public final class ContentConstants {

	public static final Integer VERSION_CURRENT = -1;
	public static final Integer UNIQUE_NONE = 0;
	public static final Integer UNIQUE_FOR_PARENT = 1;
	public static final Integer ALLOCATE_FSID = -1;

	private ContentConstants() {
	}
}

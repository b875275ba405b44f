// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.common;

public final class Constants {

	public static final Integer SORT_ORDER_ASCENDING = 0;

	private Constants() {
	}
}

// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.ps.plugins.typetransformer;

import java.util.LinkedHashMap;

/** A dictionary of named values, of the Appian type it was created as. */
public class AppianObject extends LinkedHashMap<String, Object> {

	private final Long typeId;

	AppianObject(Long typeId) {
		this.typeId = typeId;
	}

	public Long getTypeId() {
		return typeId;
	}
}

// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.type;

/** A value together with the id of its Appian type. */
public class TypedValue {

	private final Long instanceType;
	private final Object value;

	public TypedValue(Long instanceType, Object value) {
		this.instanceType = instanceType;
		this.value = value;
	}

	public Long getInstanceType() {
		return instanceType;
	}

	public Object getValue() {
		return value;
	}
}

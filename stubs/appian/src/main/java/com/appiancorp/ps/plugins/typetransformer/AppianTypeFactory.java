// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.ps.plugins.typetransformer;

import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;

/** Builds Appian values: plain Java values for primitives, AppianObject for dictionaries. */
public class AppianTypeFactory {

	public static AppianTypeFactory newInstance(TypeService typeService) {
		return new AppianTypeFactory();
	}

	public Object createElement(Long typeId) {
		return new AppianObject(typeId);
	}

	public Object createString(String value) {
		return value;
	}

	public Object createBoolean(Boolean value) {
		return value;
	}

	public Object createLong(Long value) {
		return value;
	}

	public TypedValue toTypedValue(AppianObject element) {
		return new TypedValue(element.getTypeId(), new LinkedHashMap<>(element));
	}
}

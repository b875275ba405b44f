// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.content;

/** Selects content by name and extension. */
public class ContentFilter {

	private String name;
	private String[] extension;

	/** The content type is taken for Appian's sake; the stand-in store filters on name and extension. */
	public ContentFilter(int type) {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getExtension() {
		return extension;
	}

	public void setExtension(String[] extension) {
		this.extension = extension;
	}
}

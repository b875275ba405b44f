// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.content;

/** A folder or document of Appian's content store: its id, name and parent folder's id. */
public class Content {

	private Long id;
	private String name;
	private Long parent;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}
}

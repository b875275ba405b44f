// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.content;

/** What a content change gives back: the ids of the content it touched. */
public class Approval {

	private final Long[] id;

	public Approval(Long[] id) {
		this.id = id;
	}

	public Long[] getId() {
		return id;
	}
}

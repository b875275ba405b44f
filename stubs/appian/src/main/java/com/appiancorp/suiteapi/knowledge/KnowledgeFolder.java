// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.knowledge;

import com.appiancorp.suiteapi.content.Content;

public class KnowledgeFolder extends Content {

	private String description;
	private Integer security;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSecurity(Integer security) {
		this.security = security;
	}
}

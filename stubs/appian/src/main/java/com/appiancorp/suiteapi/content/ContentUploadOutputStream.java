// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.content;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Writes a newly uploaded document's file and tells the id the document got. */
public class ContentUploadOutputStream extends FileOutputStream {

	private final Long contentId;

	public ContentUploadOutputStream(File file, Long contentId) throws FileNotFoundException {
		super(file);
		this.contentId = contentId;
	}

	public Long getContentId() {
		return contentId;
	}
}

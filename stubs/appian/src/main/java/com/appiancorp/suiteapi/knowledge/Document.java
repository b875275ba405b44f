// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.knowledge;

import com.appiancorp.suiteapi.content.Content;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A document: its current version's bytes are in the file named by getInternalFilename(). */
public class Document extends Content {

	private String extension;
	private Integer fileSystemId;
	private String internalFilename;
	private Integer numberOfVersions;

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setFileSystemId(Integer fileSystemId) {
		this.fileSystemId = fileSystemId;
	}

	public String getInternalFilename() {
		return internalFilename;
	}

	public void setInternalFilename(String internalFilename) {
		this.internalFilename = internalFilename;
	}

	public Integer getNumberOfVersions() {
		return numberOfVersions;
	}

	public void setNumberOfVersions(Integer numberOfVersions) {
		this.numberOfVersions = numberOfVersions;
	}

	public File accessAsReadOnlyFile() {
		return new File(internalFilename);
	}

	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(internalFilename);
	}
}

// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.content;

import com.appiancorp.suiteapi.common.ResultPage;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.IOException;

/** Appian's store of folders and documents. */
public interface ContentService {

	/** Adds a folder under its parent and gives its new id. */
	Long create(Content content, Integer uniqueness) throws InvalidContentException;

	/** Adds a document under its parent; the stream writes its bytes. */
	ContentUploadOutputStream uploadDocument(Document document, Integer uniqueness)
			throws InvalidContentException, IOException;

	Content getVersion(Long id, Integer version)
			throws InvalidContentException, InvalidVersionException, PrivilegeException;

	Document[] download(Long id, Integer version, Boolean checkout)
			throws InvalidContentException, InvalidVersionException, PrivilegeException;

	/** The children of a folder that match the filter, sorted by name. A batch size of -1 gives them all. */
	ResultPage getChildrenPaging(Long id, ContentFilter filter, Integer inheritance, int startIndex, int batchSize,
			Integer sortProperty, Integer sortOrder) throws InvalidContentException;

	/** Adds a new current version to a document; the caller writes it through the document's output stream. */
	Approval createVersion(Content content, Integer uniqueness) throws InvalidContentException, IOException;

	/** The document's name with its extension. */
	String getExternalFilename(Long id) throws InvalidContentException;

	void delete(Long id, Boolean forceDelete) throws InvalidContentException, PrivilegeException;

	Content getParent(Long id) throws InvalidContentException;
}

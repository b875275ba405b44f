/*
 * Exposes an Appian expression function that counts the pages of a PDF held in Appian's content
 * store. It resolves the document id to its current version and downloads it to reach the file on
 * the server. Then, only when the lowercased extension is pdf, it loads that file with PDFBox and
 * reads its page count. Content-service errors are logged and rethrown as AppianException with a
 * matching error code. Any failure after the download, including a non-PDF extension, is logged
 * and gives 0.
 */
package com.dalnenix.plugins.documentpagecounter;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;

@AppianScriptingFunctionsCategory
public class GetNumberOfPagesInPdf {
	/**
	 * Holds the result of the most recent call; the catch-all below sets it to 0 before it is
	 * returned.
	 */
	private int numberOfPages;
	private String fileName;
	private String docExtension;

	private static final Logger LOG = Logger.getLogger( GetNumberOfPagesInPdf.class );

	@Function
	public Integer getNumberOfPages(ServiceContext serviceContext, ContentService contentService,
			@Parameter @DocumentDataType Long document) throws Exception {
		Document doc = null;
		try {
			// Resolves the id to its current version first, so the download below uses that
			// version's content id.
			Content content = contentService.getVersion(document, ContentConstants.VERSION_CURRENT);
			// The download returns an array, and only its first element is read.
			doc = contentService.download(content.getId(), ContentConstants.VERSION_CURRENT, false)[0];
		} catch (InvalidContentException e) {
			LOG.error("getNumberOfPages Invalid content unable to process document ", e);
			// These three failures reach the caller as errors, unlike failures after the download,
			// which yield 0.
			throw new AppianException(ErrorCode.INVALID_DOCUMENT, e);
		} catch (InvalidVersionException e) {
			LOG.error("getNumberOfPages Invalid version unable to process document ", e);
			throw new AppianException(ErrorCode.APP_DESIGNER_ACTION_CANNOT_ACCESS_DOCUMENT_VERSION, e);
		} catch (PrivilegeException e) {
			LOG.error("getNumberOfPages Invalid privilege unable to process document ", e);
			throw new AppianException(ErrorCode.USER_INSUFFICIENT_PRIVILEGES_TO_ACCESS, e);
		}
		// The internal filename is a server file path, which PDFBox opens directly.
		fileName = doc.getInternalFilename();
		// Runs outside the try, so an exception here reaches the caller rather than giving 0;
		// lowercasing lets "PDF" match "pdf".
		docExtension = doc.getExtension().toLowerCase();
		try {
			// check if the method input is a pdf and if not throw a new appian exception
			// invalid document
			if (docExtension.equals("pdf")) {
				// load a document into the fileName PDDocument
				PDDocument pdDoc = PDDocument.load(new File(fileName));
				// get the number of pages from the document
				numberOfPages = pdDoc.getNumberOfPages();
				// Closing releases the loaded document once the count has been read.
				pdDoc.close();
			} else {
				// The catch-all below catches this, so a non-PDF input returns 0 rather than an
				// error.
				throw new AppianException(
						ErrorCode.INVALID_DOCUMENT,
						new Object[] { "Input should be PDF document" });
			}
		} catch (Exception e) {
			// Only the message is logged, not the stack trace.
			LOG.error("Exception: " + e.getMessage());
			// catch all exceptions and mark the number of pages as zero
			numberOfPages = 0;
		}
		return numberOfPages;
	}
}

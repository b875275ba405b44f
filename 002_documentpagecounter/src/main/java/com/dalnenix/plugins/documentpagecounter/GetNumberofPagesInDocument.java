package com.dalnenix.plugins.documentpagecounter;

import com.appiancorp.ps.plugins.typetransformer.AppianObject;
import com.appiancorp.ps.plugins.typetransformer.AppianTypeFactory;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.common.exceptions.StorageLimitException;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.exceptions.ContentExpiredException;
import com.appiancorp.suiteapi.content.exceptions.DuplicateUuidException;
import com.appiancorp.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.content.exceptions.NotLockOwnerException;
import com.appiancorp.suiteapi.content.exceptions.PendingApprovalException;
import com.appiancorp.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Returns a CDT with documentType, pageCount and isMetaDataPresent for DOC or DOCX input. The page
 * count is the value stored in the file's properties, not one computed from the content. It is
 * trusted only when the creating application is exactly "Microsoft Office Word".
 */
@AppianScriptingFunctionsCategory
public class GetNumberofPagesInDocument {
	private static final Logger LOG = Logger.getLogger(GetNumberofPagesInDocument.class);
	// Number of pages which is identified from Page count property/variable
	private long numberOfPages;
	// File name of the current document
	private String fileName;
	// Extension of the document
	private String docExtension;

	@Function
	public TypedValue getNumberOfPagesInDocument(TypeService typeService, ServiceContext serviceContext,
			ContentService contentService, @Parameter @DocumentDataType Long document)
			throws Exception {
		// Initialize Document object
		Document doc = null;

		// Variable holding CDT details
		AppianTypeFactory tf = AppianTypeFactory.newInstance(typeService);
		// The CDT is created from a numeric type id. readDocxCountDetails creates its own with the
		// same id, so the two must stay in step.
		AppianObject countDetails = (AppianObject) tf.createElement(94L);

		try {
			// Invoke getVersion to retrieve the properties of a specific version of a
			// Document
			Content content = contentService.getVersion(document, ContentConstants.VERSION_CURRENT);
			// Download the current version of the Document
			doc = contentService.download(content.getId(), ContentConstants.VERSION_CURRENT, false)[0];
		} catch (InvalidContentException e) {
			LOG.error("getNumberOfPages Invalid content unable to process document ", e);
			throw new AppianException(ErrorCode.INVALID_DOCUMENT, e);
		} catch (InvalidVersionException e) {
			LOG.error("getNumberOfPages Invalid version unable to process document ", e);
			throw new AppianException(ErrorCode.APP_DESIGNER_ACTION_CANNOT_ACCESS_DOCUMENT_VERSION, e);
		} catch (PrivilegeException e) {
			LOG.error("getNumberOfPages Invalid privilege unable to process document ", e);
			throw new AppianException(ErrorCode.USER_INSUFFICIENT_PRIVILEGES_TO_ACCESS, e);
		}

		// Retrieve internal filename and extension from the document
		fileName = doc.getInternalFilename();
		docExtension = doc.getExtension().toLowerCase();
		try {
			// check if the method input is a docx/doc and if not throw a new appian
			// exception invalid document
			if (docExtension.equals("docx")) {
				// Read the count details from the DOCX
				countDetails = readDocxCountDetails(document, contentService, tf);
			} else if (docExtension.equals("doc")) {
				// load a document into the fileName HWPFDocument
				HWPFDocument wordDocument = new HWPFDocument(new FileInputStream(fileName));
				// get the number of pages from the document
				numberOfPages = wordDocument.getSummaryInformation().getPageCount();
				// Retrieve from the SummaryInformation the name of the application that created
				// this entity
				String applicationType = wordDocument.getSummaryInformation().getApplicationName();
				// Both summary values are read before close, so the document is not needed
				// afterwards.
				wordDocument.close();

				// A null application name throws inside isMicrosoftWord, and the generic catch
				// below then reports pageCount 0.
				boolean isMicrosoftWord = isMicrosoftWord(applicationType);

				// Add the document type (DOC) to the CDT
				countDetails.put("documentType", tf.createString("DOC"));

				// If the meta data exist, then add page count into separate property
				if ( numberOfPages != 0L && isMicrosoftWord ) {
					// Add metadata present flag into the CDT and also add the pages count into the property
					countDetails.put("isMetaDataPresent", tf.createBoolean(true));
					countDetails.put("pageCount", tf.createLong(numberOfPages));
				}
				// If the document was not created by Microsoft Word, or has no page count, then mark the total pages as zero
				else if ( !isMicrosoftWord || numberOfPages == 0L ) {
					// Mark flag as false and return number of pages as 0
					numberOfPages = 0L;
					// This condition is the exact negation of the one above, so every DOC result
					// gets pageCount and isMetaDataPresent. A non-Word file that records 5 pages
					// is still reported as 0.
					countDetails.put("pageCount", tf.createLong(numberOfPages));
					countDetails.put("isMetaDataPresent", tf.createBoolean(false));
				}
			} else {
				throw new AppianException(
						ErrorCode.INVALID_DOCUMENT,
						new Object[] { "Input should be Doc or Docx type" });
			}
		} catch ( AppianException e) {
			// The unsupported-extension exception lands here and is reported as "Invalid Type"
			// with pageCount 0.
			LOG.error("Exception: " + e.getMessage());
			// unsupported document type: mark the number of pages as zero
			countDetails.put("pageCount", tf.createLong(0L));
			countDetails.put("documentType", tf.createString("Invalid Type"));
			countDetails.put("isMetaDataPresent", tf.createBoolean(false));
		} catch (Exception e) {
			// Any other read failure keeps the real extension in upper case, for example "docx"
			// becomes "DOCX", with pageCount 0 and isMetaDataPresent false.
			LOG.error("Exception: " + e);
			// catch all other exceptions and mark the number of pages as zero
			countDetails.put("pageCount", tf.createLong(0L));
			countDetails.put("documentType", tf.createString(docExtension.toUpperCase()));
			countDetails.put("isMetaDataPresent", tf.createBoolean(false));
		}
		// Convert CDT to Typed Value to return in the Expression
		return tf.toTypedValue(countDetails);
	}

	/*
	 * Reads the page count and the creating application from the extended
	 * properties of a DOCX document and returns them in the count details CDT.
	 */
	public AppianObject readDocxCountDetails(Long sourceDocument, ContentService contentService, AppianTypeFactory tf)
			throws InvalidContentException, InvalidVersionException, PrivilegeException, StorageLimitException,
			InsufficientNameUniquenessException, DuplicateUuidException, NotLockOwnerException,
			PendingApprovalException, ContentExpiredException, FileNotFoundException, IOException,
			InvalidFormatException {
		// Uses the same CDT type id as getNumberOfPagesInDocument.
		AppianObject countDetails = (AppianObject) tf.createElement(94L);
		// Adding the Document type into the CDT to inform if the document type is DOCX
		countDetails.put("documentType", tf.createString("DOCX"));
		// Internal file of the current version of the input document
		File sourceFile = new File(contentService
				.download(sourceDocument, ContentConstants.VERSION_CURRENT, false)[0]
				.getInternalFilename());
		XWPFDocument document = new XWPFDocument(new FileInputStream(sourceFile));
		// This reads the "Pages" value from the DOCX extended properties written by the creating
		// application. It is 0 when that value is absent.
		numberOfPages = document.getProperties().getExtendedProperties().getUnderlyingProperties().getPages();
		String applicationType = document.getProperties().getExtendedProperties().getUnderlyingProperties()
				.getApplication();
		document.close();
		boolean isMicrosoftWord = isMicrosoftWord(applicationType);
		// Only a Word-created file with a nonzero count returns early with isMetaDataPresent true.
		if (numberOfPages != 0L && isMicrosoftWord) {
			countDetails.put("pageCount", tf.createLong(numberOfPages));
			countDetails.put("isMetaDataPresent", tf.createBoolean(true));
			return countDetails;
		} else if ( !isMicrosoftWord ) {
			// If the document was not created by Microsoft Word then return number of pages
			// as 0
			numberOfPages = 0L;
		}
		// Reached for non-Word files, whose count is forced to 0, or for Word files recording 0
		// pages. Both end with isMetaDataPresent false.
		countDetails.put("pageCount", tf.createLong(numberOfPages));
		countDetails.put("isMetaDataPresent", tf.createBoolean(false));
		return countDetails;

	}
	/**
	 * Exact, case-sensitive match on the stored application name. Any other spelling returns
	 * false, and a null name throws NullPointerException.
	 */
	public boolean isMicrosoftWord(String applicationType) {
		if (applicationType.equals("Microsoft Office Word")) {
			return true;
		}
		return false;
	}
}

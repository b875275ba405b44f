/*
 * Exposes an Appian expression function that counts the worksheets of an Excel workbook held in
 * Appian's content store. It resolves the document id to its current version and downloads it to
 * reach the file on the server. It then picks a reader by the lowercased extension: fastexcel's
 * ReadableWorkbook for xlsx, or POI's HSSFWorkbook for xls. Content-service errors are logged and
 * rethrown as AppianException with a matching code. Any failure while reading, or an unsupported
 * extension, is logged and gives 0.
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
import java.io.FileInputStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Sheet;

@AppianScriptingFunctionsCategory
public class GetNumberOfSheets {
	/**
	 * Holds the result of the most recent call; the catch-all below sets it to 0 before it is
	 * returned.
	 */
	private int numberOfSheets;
	private String fileName;
	/**
	 * Holds the lowercased extension of the last document processed.
	 */
	public String docExtension;

	private static final Logger LOG = Logger.getLogger( GetNumberOfSheets.class );

	@Function
	public Integer getNumberOfSheets(ServiceContext serviceContext, ContentService contentService,
			@Parameter @DocumentDataType Long document) throws Exception {
		Document doc = null;
		try {
			// Resolves the id to its current version, whose content id the download uses.
			Content content = contentService.getVersion(document, ContentConstants.VERSION_CURRENT);
			doc = contentService.download(content.getId(), ContentConstants.VERSION_CURRENT, false)[0];
		} catch (InvalidContentException e) {
			LOG.error("getNumberOfSheets Invalid content unable to process document ", e);
			// These three failures reach the caller as errors, unlike failures while reading,
			// which yield 0.
			throw new AppianException(ErrorCode.INVALID_DOCUMENT, e);
		} catch (InvalidVersionException e) {
			LOG.error("getNumberOfSheets Invalid version unable to process document ", e);
			throw new AppianException(ErrorCode.APP_DESIGNER_ACTION_CANNOT_ACCESS_DOCUMENT_VERSION, e);
		} catch (PrivilegeException e) {
			LOG.error("getNumberOfSheets Invalid privilege unable to process document ", e);
			throw new AppianException(ErrorCode.USER_INSUFFICIENT_PRIVILEGES_TO_ACCESS, e);
		}
		// Server path of the downloaded file, opened directly by both readers.
		fileName = doc.getInternalFilename();
		// Outside the try, so an exception here reaches the caller; lowercasing lets "XLSX" match.
		docExtension = doc.getExtension().toLowerCase();
		try {
			// check if the method input is a xlsx or xls and if not throw a new appian
			// exception invalid document
			if (docExtension.equals("xlsx")) {
				// fastexcel opens the xlsx file directly from its path.
				ReadableWorkbook workBook = new ReadableWorkbook(new File(fileName));

				// Access Workbook to get the sheet details
				Stream<Sheet> sheets = workBook.getSheets();
				// get the number of sheets from the document
				numberOfSheets = (int)sheets.count();
				// Closing releases the workbook once the count has been read.
				workBook.close();
			} else if (docExtension.equals("xls")) {
				// HSSFWorkbook reads the binary xls format from an input stream.
				HSSFWorkbook workBook = new HSSFWorkbook(new FileInputStream(fileName));
				// get the number of sheets from the document
				numberOfSheets = workBook.getNumberOfSheets();
				// Closes the workbook once its sheet count has been read.
				workBook.close();
			} else {
				// The catch-all below catches this, so an unsupported extension returns 0 rather
				// than an error.
				throw new AppianException(
						ErrorCode.INVALID_DOCUMENT,
						new Object[] { "Input should be XLS or XLSX document" });
			}
		} catch (Exception e) {
			// Only the message is logged, not the stack trace.
			LOG.error("Exception: " + e.getMessage());
			// catch all exceptions and mark the number of sheets as zero
			numberOfSheets = 0;
		}
		return numberOfSheets;
	}
}

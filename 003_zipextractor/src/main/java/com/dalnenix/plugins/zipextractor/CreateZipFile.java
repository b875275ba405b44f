package com.dalnenix.plugins.zipextractor;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.knowledge.FolderDataType;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.AppianSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.MessageContainer;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates a zip file from the given documents @Documents the documents to be
 * added to the zip file @Password optional password to encrypt the zip file
 * with AES-256 @filename the name of the zip file @SaveInFolder the folder in
 * which the zip file is saved
 */

@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Management")
public class CreateZipFile extends AppianSmartService {
	private static final Logger LOG = LogManager.getLogger(CreateZipFile.class);

	// Inputs -----------

	private Long[] documents;
	/**
	 * Blank by default, so an omitted password produces an unencrypted zip; null and
	 * whitespace-only values are treated the same way below.
	 */
	private String password = "";
	private String fileName;
	private Long saveInFolder;

	// Output -----------

	private Boolean errorOccured;
	private String errorMessage;
	private Long zipFileId;

	// Variables --------

	private ServiceContext _sc;
	private ContentService cs;
	private final SmartServiceContext smartServiceCtx;

	/**
	 * Main execution point of the Smart Service
	 * 
	 * @throws SmartServiceException
	 */

	public void run() throws SmartServiceException {

		File fpath = null;
		InputStream targetStream = null;
		// Refresh output values
		errorOccured = false;
		errorMessage = "";
		String zipDocPath = null;
		ZipFile zipFile = null;

		try {
			ZipParameters zipParameters = new ZipParameters();
			byte[] emptyArray = new byte[] {};
			// An empty placeholder document is created only to learn where the content store keeps
			// files; the zip is then built in that same directory under the requested name.
			Long placeholderDocId = Utils.createNewDocument(cs, saveInFolder, fileName + "1", "zip", emptyArray, ContentConstants.UNIQUE_NONE);
			zipDocPath = cs.download(placeholderDocId, ContentConstants.VERSION_CURRENT, false)[0].accessAsReadOnlyFile()
			              .getAbsolutePath();
			// Backslashes are normalised so the split on "/" also works on Windows paths.
			String pathSlashReplace = zipDocPath.replace("\\", "/");
			int pathlength = (pathSlashReplace.split("/")).length;
			// Swaps the placeholder's file name for the requested one: with fileName "a/report",
			// "/store/x/123.zip" becomes "/store/x/report.zip", since getName drops any directory
			// part.
			zipDocPath = pathSlashReplace.replace((pathSlashReplace.split("/"))[pathlength - 1], FilenameUtils.getName(fileName) + ".zip");

			if (password == null || password.trim().isEmpty()) {
				zipFile = new ZipFile(zipDocPath);
			} else {
				// AES-256 is set on the shared parameters, so every added entry is encrypted with
				// the same password.
				zipParameters.setEncryptFiles(true);
				zipParameters.setEncryptionMethod(EncryptionMethod.AES);
				zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

				zipFile = new ZipFile(zipDocPath, password.toCharArray());
			}

			for (Long documentId : documents) {
				String documentPath = cs.download(documentId, ContentConstants.VERSION_CURRENT, false)[0]
				                        .accessAsReadOnlyFile().getAbsolutePath();
				// Each entry takes the document's external filename; the parameters object is
				// reused and this is the only field changed per document.
				zipParameters.setFileNameInZip(cs.getExternalFilename(documentId));
				zipFile.addFile(documentPath, zipParameters);
			}

			// The finished zip is read back fully into memory and saved as a new document unique
			// within saveInFolder.
			fpath = new File(zipDocPath);
			targetStream = new FileInputStream(fpath);

			byte[] bytes = IOUtils.toByteArray(targetStream);
			Long outputZipFileUpdated = Utils.createNewDocument(cs, saveInFolder, fileName, "zip", bytes, ContentConstants.UNIQUE_FOR_PARENT);
			// The placeholder is deleted only after the final document exists.
			cs.delete(placeholderDocId, true);

			// zipFileId is assigned only when every step succeeded; on error it keeps its previous
			// value.
			zipFileId = outputZipFileUpdated;

		} catch (ZipException e) {
			LOG.error("Exception: " + e.getMessage());
			errorOccured = true;
			errorMessage = "Exception" + e.toString();
		} catch (InvalidContentException e) {
			LOG.error("Exception: " + e.getMessage());
			errorOccured = true;
			errorMessage = "InvalidContentException" + e.toString();
		} catch (PrivilegeException e) {
			LOG.error("Exception: " + e.getMessage());
			errorOccured = true;
			errorMessage = "PrivilegeException" + e.toString();
		} catch (Exception e) {
			LOG.error("Exception: " + e.getMessage());
			errorOccured = true;
			errorMessage = "Exception" + e.toString();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e1) {
					errorOccured = true;
					errorMessage = "Error in closing zip file. " + e1.getMessage();
					LOG.error("Error in closing zip file. " + e1.getMessage());
				}
			}
			// fpath is set only after all documents were added, so this removes the temporary zip
			// built beside the placeholder.
			if (fpath != null) {
				try {
					fpath.delete();
				} catch (Exception e1) {
					errorOccured = true;
					errorMessage = "Invalid Document Path" + e1;
					LOG.error("Path Document Error : " + e1);
				}
			}
			if (targetStream != null) {
				try {
					targetStream.close();
				} catch (Exception e1) {
					errorOccured = true;
					errorMessage = "Invalid Document Creation" + e1;
					LOG.error("Document Error : " + e1);
				}
			}
		}
	}

	/**
	 * Constructor parameters are required by interface to match those used in
	 * the Process Modelers Smart Service node.
	 * 
	 * @param smartServiceCtx
	 */

	public CreateZipFile(SmartServiceContext smartServiceCtx, ContentService contentService) {
		this.smartServiceCtx = smartServiceCtx;
		cs = contentService;

	}

	/**
	 * Method stub executing logic when the SS node is saved in process model.
	 * Throw a SmartServiceException to prevent saving.
	 * 
	 * @param messages
	 */
	@Override
	public void onSave(MessageContainer messages) {
	}

	/**
	 * Method stub executing logic when process model containing SS node is
	 * deployed. Throw a SmartServiceException fail validation and prevent
	 * deployment.
	 * 
	 * @param messages
	 */
	@Override
	public void validate(MessageContainer messages) {
	}

	////////////////////////////////////////////////////////
	// FIELDS CORRESPONDING TO THE INPUTS TO SMART SERVICE//
	////////////////////////////////////////////////////////

	/**
	 * Input: Long[] Required
	 * 
	 * @param val
	 */
	@Input(required = Required.ALWAYS)
	@Name("Documents")
	@DocumentDataType
	public void setDocuments(Long[] val) {
		this.documents = val;
	}

	/**
	 * Input: String Optional
	 * 
	 * @param val
	 */
	@Input(required = Required.OPTIONAL)
	@Name("password")
	public void setPassword(String val) {
		this.password = val;
	}

	/**
	 * Input: Long Required
	 * 
	 * @param val
	 */
	@Input(required = Required.ALWAYS)
	@Name("SaveInFolder")
	@FolderDataType
	public void setSaveInFolder(Long val) {
		this.saveInFolder = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("fileName")
	public void setFileName(String val) {
		this.fileName = val;
	}

	/////////////////////////////////////////////////////////////
	// FIELDS CORRESPONDING TO THE OUTPUTS OF THE SMART SERVICE//
	/////////////////////////////////////////////////////////////

	/**
	 * Output: Boolean
	 * 
	 * @return
	 */
	@Name("errorOccured")
	public Boolean getErrorOccured() {
		return errorOccured;
	}

	/**
	 * Output: String
	 * 
	 * @return
	 */
	@Name("errorMessage")
	public String getErrorMessage() {
		return errorMessage;
	}

	@Name("zipFileId")
	public Long getZipFileId() {
		return zipFileId;
	}
}

/*
 * Smart service that unpacks a zip document into a target folder, rebuilding the archive's folder
 * tree and creating one document for each file entry. run downloads the zip, sets the password
 * when the archive is encrypted, and walks the file headers in order. Directory entries and the
 * directory part of file entries both create any folder path not yet seen, and a path-to-id map
 * lets later entries find their parent. Documents go through Utils.createDoc with uniqueness on,
 * so a repeated name adds a version. Failures are reported through the errorOccured and
 * errorMessage outputs instead of being thrown.
 */
package com.dalnenix.plugins.zipextractor;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.knowledge.FolderDataType;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.AppianSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.MessageContainer;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Management")

public class ZipExtractor extends AppianSmartService {

	//Log4j logger
	private static final Logger LOG = LogManager.getLogger(ZipExtractor.class);
	
	//Content Service
	private ContentService cs;
	private final SmartServiceContext smartServiceCtx;

	//Inputs
	private Long zipDocument,extractedFolder;
	private String password;
	
	//Outputs
	private Boolean errorOccured;
	private String errorMessage;
	private Long folderId;
	private ServiceContext _sc;
	/**
	 * Maps each created folder's slash-joined archive path, such as a or a/b, to its content id,
	 * so a nested folder or file can find its parent by path.
	 */
	HashMap<String, Integer> folderNameandId = new HashMap<String, Integer>();

	@Override
	public void run() throws SmartServiceException {

		// Outputs are reset at the start so that a run reports only its own failure.
		errorOccured=false;
		errorMessage="";
		String zipDocPath = null;
		ZipInputStream is = null;
		Long runtimeGenerateFolderId = null;
		Long runtimeGenerateDocId = null;
		ArrayList<String> folderName= new ArrayList<String>();
		ArrayList<Integer> runtimefolderId = new ArrayList<Integer>();
		String fileExtn = null;
		String fileName = null;
		byte[] bytes = null;
		byte[] bytesContent = null;

		try {
			// The archive is opened by path from a local read-only file of the document's current
			// version.
			zipDocPath = cs.download(zipDocument, ContentConstants.VERSION_CURRENT, false)[0].accessAsReadOnlyFile().getAbsolutePath();

			try (ZipFile zipFile = new ZipFile(zipDocPath)) {
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(password.toCharArray());
				}		
				List<FileHeader> fileHeaderList = zipFile.getFileHeaders();

				// Entries are handled in header order, so a folder reached through a file's path
				// is created on first sight, even when its own directory entry comes later.
				for (int i=0;i <fileHeaderList.size();i++) {

					FileHeader fileHeader = fileHeaderList.get(i);

					if (fileHeader != null) {

						if (fileHeader.isDirectory()) {
							//to check the path has at least one segment
							if (fileHeader.toString().split("/").length >0) {

								// Every prefix of a directory entry's path is considered: a/b/
								// splits into a and b, which gives the paths a and a/b.
								for (int j=0;j<fileHeader.toString().split("/").length;j++) {
									//folders are known by their path, so same-named folders under different parents stay apart
									String folderPath = String.join("/", Arrays.copyOf(fileHeader.toString().split("/"), j + 1));

									//to handle first time where arraylist is empty
									if (folderName.isEmpty()) {
										// The first folder of the run goes straight under the
										// extracted folder without uniqueness. It is then in the
										// list, so the check below skips it.
										runtimeGenerateFolderId = Utils.createFolder(cs, extractedFolder, fileHeader.toString().split("/")[j], false);
										folderName.add(folderPath);
										runtimefolderId.add(runtimeGenerateFolderId.intValue());
										folderNameandId.put(folderPath, runtimeGenerateFolderId.intValue());
									}
									//If we are getting new folder name which is not exist in arraylist.
									if (runtimeGenerateFolderId != null && !Utils.folderNameExist(folderName, folderPath)) {
										// A deeper folder's parent is looked up by its path minus
										// the last segment, so a/b uses the id stored for a. The
										// entry stored first is overwritten once the folder
										// exists.
										folderNameandId.put(folderPath, runtimeGenerateFolderId.intValue());
										//fetching parent folder id from the hashmap using the parent folder's path; top-level folders go under the extracted folder.
										runtimeGenerateFolderId = Utils.createFolder(cs, j == 0 ? extractedFolder : (long)folderNameandId.get(folderPath.substring(0, folderPath.lastIndexOf("/"))), fileHeader.toString().split("/")[j], true);
										folderName.add(folderPath);
										runtimefolderId.add(runtimeGenerateFolderId.intValue());
										folderNameandId.put(folderPath, runtimeGenerateFolderId.intValue());

									}

								}

							}						
						}
						else {
							//to check the path has at least one segment
							if (fileHeader.toString().split("/").length >0) {

								// For a file entry only the directory segments are walked,
								// stopping before the file name; a name without a slash gives no
								// iterations.
								for (int j=0;j<fileHeader.toString().split("/").length-1;j++) {
									//folders are known by their path, so same-named folders under different parents stay apart
									String folderPath = String.join("/", Arrays.copyOf(fileHeader.toString().split("/"), j + 1));

									//to handle first time where arraylist is empty
									if (folderName.isEmpty()) {
										runtimeGenerateFolderId = Utils.createFolder(cs, extractedFolder, fileHeader.toString().split("/")[j], true);
										folderName.add(folderPath);
										folderNameandId.put(folderPath, runtimeGenerateFolderId.intValue());
									}
									//If we are getting new folder name which is not exist in arraylist.
									if (runtimeGenerateFolderId != null && !folderName.isEmpty() && !Utils.folderNameExist(folderName, folderPath)) {

										// The parent here is the id left by the previous
										// iteration, which always holds that prefix's folder.
										runtimeGenerateFolderId = Utils.createFolder(cs, j == 0 ? extractedFolder : runtimeGenerateFolderId, fileHeader.toString().split("/")[j], false);

										folderName.add(folderPath);
										folderNameandId.put(folderPath, runtimeGenerateFolderId.intValue());

									}

									// Each iteration ends holding the current path's folder id, so
									// after the loop this is the deepest folder, where the
									// document is created; for a/b/c.txt that is the folder for
									// a/b.
									runtimeGenerateFolderId = (long)folderNameandId.get(folderPath);
								}

							}
							//Use the last path segment as the document name and create the document under the current folder.
							if (fileHeader.toString().contains("/")) {
								int segmentCount = fileHeader.toString().split("/").length;
								fileExtn = fileHeader.toString().split("/")[segmentCount-1];
								fileName = FilenameUtils.removeExtension(fileExtn);
								is = zipFile.getInputStream(fileHeader);
								bytes = IOUtils.toByteArray(is);
								is.close();
								runtimeGenerateDocId = Utils.createDoc(cs,runtimeGenerateFolderId,fileName,FilenameUtils.getExtension(fileExtn),bytes,true);

							}			
							else {
								// An entry without a slash is a top-level file and is created
								// directly in the extracted folder.
								fileExtn = FilenameUtils.getExtension(fileHeader.toString());
								fileName = FilenameUtils.removeExtension(fileHeader.toString());
								is = zipFile.getInputStream(fileHeader);
								bytesContent = IOUtils.toByteArray(is);
								is.close();
								runtimeGenerateDocId = Utils.createDoc(cs,extractedFolder,fileName,fileExtn,bytesContent,true);

							}



						}
					} 
				}
				// The folderId output is set only when every entry was handled without an
				// exception.
				folderId = extractedFolder;
			}
		}
		catch(InvalidContentException e) {
			// An InvalidContentException gets a fixed message, and any other exception's text is
			// appended to the word Exception. Neither is rethrown, so the calling process must
			// check errorOccured.
			errorOccured=true;
			errorMessage = "InvalidContentException";
		}
		catch (Exception e) {

			errorOccured=true;
			errorMessage = "Exception" + e.toString();

		}finally {
			// Closes the last entry stream if one was opened; a failure here is also reported as
			// an error.
			if(is != null){
				try {
					is.close();
				} catch (Exception e) {
					errorOccured=true;
					errorMessage = "Document Creation error" + e;
					LOG.error("Document Error : " + e);
				}
			}

		}

	}

	/**
	 * The platform supplies the smart service context and the content service, and cs serves every
	 * content call in this class.
	 */
	public ZipExtractor(SmartServiceContext  smartServiceCtx,ContentService  contentService)
	{
		this.smartServiceCtx = smartServiceCtx;
		this.cs = contentService;		
	}
	//*** Validations and Save Methods ****//  
	@Override
	public void onSave(MessageContainer messages) {}
	/**
	 * Adds an error on the zip document input when the download fails with one of the caught
	 * exceptions, or when the extension is not zip, ignoring case.
	 */
	@Override
	public void validate(MessageContainer messages) {
		Document doc = new Document();
		try {
			doc = this.cs.download(this.zipDocument,ContentConstants.VERSION_CURRENT,false)[0];
		} catch (InvalidContentException|InvalidVersionException|PrivilegeException e) {
			messages.addError("zipDocument","zipDocument.invalid",new Object[] {e.getMessage()});
		}
		String extension = doc.getExtension();
		if(!"zip".equalsIgnoreCase(extension)) {
			messages.addError("zipDocument","zipDocument.invalidextension", new Object[] {});
		}
	}
	//*** Inputs ****//  
	@Input(required = Required.OPTIONAL)
	@Name("ZipDocument")
	@DocumentDataType
	public void setZipDocument(Long val) {this.zipDocument = val;}


	@Input(required = Required.OPTIONAL)
	@Name("password")
	public void setPassword(String val) {this.password = val;}

	@Input(required = Required.OPTIONAL)
	@Name("ExtractedFolder")
	@FolderDataType
	public void setExtractedFolder(Long val) {this.extractedFolder = val;}

	/**
	 * Outputs read by the process after run; folderId is not assigned when extraction stops early.
	 */
	@Name("errorOccured")

	public Boolean getErrorOccured() {return errorOccured;}

	@Name("errorMessage")

	public String getErrorMessage() {return errorMessage;}


	@Name("folderId")

	public Long getFolderId() { return folderId;}


}

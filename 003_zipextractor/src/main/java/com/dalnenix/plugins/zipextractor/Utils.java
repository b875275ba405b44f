/*
 * Helpers over the content service that the zip extractor uses to create folders and documents.
 * createDoc first looks up a same-named document through getDocIfAlreadyExist, then delegates to
 * createNewDocument or createNewDocumentVersion, and each of those returns the resulting content
 * id. getDocFullPath walks parents recursively to build a slash path, and the last two methods are
 * small lookups in a list and an int array.
 */
package com.dalnenix.plugins.zipextractor;

import com.appiancorp.suiteapi.common.Constants;
import com.appiancorp.suiteapi.common.ResultPage;
import com.appiancorp.suiteapi.content.Approval;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentFilter;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.ContentUploadOutputStream;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.KnowledgeFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {
	//Create a log
	private static final Logger LOG = LogManager.getLogger(Utils.class);
	/**
	 * Prepends each ancestor's name and recurses on that ancestor until getParent throws or
	 * returns null. For a document in B inside A, docPath x.txt becomes B/x.txt and then
	 * A/B/x.txt, so the topmost reachable folder's name is included.
	 */
	protected static String getDocFullPath(ContentService contentSvc,Content docObj,String docPath) {
		String docFullPath = docPath;
		Content parentObj = null;		

		try {
			//Get the Parent of Content Object
			parentObj = contentSvc.getParent(docObj.getId());
		} catch (Throwable e) {
		}

		//If we could find the parent ,then get the full path of the Document
		if (parentObj != null) {
			docFullPath = parentObj.getName() + "/" + docPath;
			//Recursive call to get the parent document until we reach the top folder
			docFullPath = getDocFullPath(contentSvc, parentObj, docFullPath);
		}

		return docFullPath;
	}

	/**
	 * A version is added only when unique is true and a found document has a positive id. A
	 * non-unique call always creates a separate document, even when one with the same name and
	 * extension exists.
	 */
	public static Long createDoc(ContentService contentSvc, Long folderId, String fileName, String fileExtn, byte[] contents, boolean unique) throws Exception{
		Document existingDoc = getDocIfAlreadyExist(contentSvc, folderId, fileName, fileExtn);
		Integer uniqueness = unique ? ContentConstants.UNIQUE_FOR_PARENT : ContentConstants.UNIQUE_NONE;
		if(unique && existingDoc != null && existingDoc.getId() > 0){
			LOG.info("There is already " + existingDoc.getNumberOfVersions() + " version(s) exist for " + existingDoc.getName() + ", a new version will be created");
			return Utils.createNewDocumentVersion(contentSvc, existingDoc, contents, uniqueness);
		}else{
			LOG.info("Creating a new document " + fileName + " with extn " + fileExtn +  " in folder id " + folderId);
			return Utils.createNewDocument(contentSvc, folderId,fileName, fileExtn, contents, uniqueness);
		}
	}
	
	/**
	 * Searches only the folder's direct children, filtered by name and one extension, and takes
	 * the first result as a Document. Any throwable is logged and null is returned, which
	 * createDoc treats as no existing document.
	 */
	public static Document getDocIfAlreadyExist(ContentService contentSvc,Long folderId, String fileName,String fileExtn){
		Document existingDoc = null;
		try{
			ContentFilter filter = new ContentFilter(1);
			filter.setName(fileName);
			filter.setExtension(new String[] {fileExtn});
			ResultPage fileList = contentSvc.getChildrenPaging(folderId, filter, 0, 0, -1, 1, Constants.SORT_ORDER_ASCENDING);
			if(fileList != null && fileList.getNumResults() > 0) {
				existingDoc = (Document)fileList.getResults()[0];
			}

		}catch(Throwable t){
			LOG.error(t);
		}

		return existingDoc;

	}

	/**
	 * Writes the whole array to the upload stream and closes it before reading the content id from
	 * it.
	 */
	public static Long createNewDocument(ContentService contentSvc,Long destFolderId,String destFileName, String fileExtn,byte[] contents, Integer uniqueness) throws Exception{
		Document newDoc = new Document();
		newDoc.setParent(destFolderId);
		newDoc.setName(destFileName);
		newDoc.setExtension(fileExtn);
		newDoc.setFileSystemId(ContentConstants.ALLOCATE_FSID);
		
		ContentUploadOutputStream cos = contentSvc.uploadDocument(newDoc, ContentConstants.UNIQUE_NONE);
		cos.write(contents);
		cos.flush();
		cos.close();
		Long newDocID = cos.getContentId();
		newDoc.setId(newDocID);

		return newDocID;
	}
	/**
	 * Creates a version from the current one with a fresh file system id, and takes the new id
	 * from the first entry of the approval's ids. The bytes are staged in a temporary file, then
	 * copied into the output stream of the downloaded new version. The finally block deletes the
	 * temporary file whether or not the copy succeeds.
	 */
	public static Long createNewDocumentVersion(ContentService contentSvc,Document existingDoc, byte[] contents,Integer uniqueness) throws Exception{

		Document existingDocCurVersion = (Document)contentSvc.getVersion(existingDoc.getId(), ContentConstants.VERSION_CURRENT);
		existingDocCurVersion.setFileSystemId(ContentConstants.ALLOCATE_FSID);
		Approval approval = contentSvc.createVersion(existingDocCurVersion,uniqueness);
		Long newDocID = approval.getId()[0];

		File tempFile = File.createTempFile("TempFile", existingDoc.getExtension());
		String filePath = tempFile.getAbsolutePath();

		try (FileOutputStream fos = new FileOutputStream(filePath)) {
			fos.write(contents);
			fos.flush();
			Document opDoc = contentSvc.download(newDocID, ContentConstants.VERSION_CURRENT, false)[0];
			try (OutputStream os = opDoc.getOutputStream()) {
				Files.copy(tempFile.toPath(), os);
			}
		} finally{
			if (tempFile != null) {
				tempFile.delete();
			}
		}

		return newDocID;
	}
	/**
	 * The folder's description is its name. With unique set, the name must be unique within the
	 * parent; otherwise duplicates are allowed.
	 */
	public static Long createFolder(ContentService contentSvc,Long folderId, String folderName, boolean unique) throws Exception{
		Integer uniqueness = unique ? ContentConstants.UNIQUE_FOR_PARENT : ContentConstants.UNIQUE_NONE;

		KnowledgeFolder newFolder = new KnowledgeFolder();
		newFolder.setParent(folderId);
		newFolder.setName(folderName);
		newFolder.setDescription(folderName); //sets description to folder name

		newFolder.setSecurity(14);

		return contentSvc.create(newFolder, uniqueness);
	}

	//check if folder name exist in list
	public static Boolean folderNameExist(ArrayList<String> names,String folderName) {
		// A null list or a null name counts as absent instead of causing an exception.
		if(names != null && folderName != null) {
			return names.contains(folderName);
		}
		else {
			return false;
		}

	}

	/**
	 * Linear scan that returns the index of the first element equal to t, or -1 when nothing
	 * matches or the array is null; for {4, 7, 7} and t 7 it returns 1.
	 */
	public static int findIndex(int arr[], int t)
    {
        if (arr == null) {
            return -1;
        }
 
        int len = arr.length;
        int i = 0;
 
        while (i < len) {
            if (arr[i] == t) {
                return i;
            }
            else {
                i = i + 1;
            }
        }
        return -1;
    }

}

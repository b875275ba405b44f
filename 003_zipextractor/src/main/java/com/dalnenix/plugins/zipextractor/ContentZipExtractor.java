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

import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extracts the files of an uploaded zip file and saves each of them as a
 * document in an Appian folder.
 *  @ZipDocument the zip file to extract
 * 	@Password the password used when the zip file is encrypted
 *  @ExtractedFolder folder in which the extracted documents are saved
 */

@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Management")
public class ContentZipExtractor extends AppianSmartService {

    private static final Logger LOG = LogManager.getLogger(ContentZipExtractor.class);

    // Inputs -----------

    private Long zipDocument;
    private String password;
    private Long extractedFolder;

    // Output -----------

    private Boolean errorOccured;
    private String errorMessage;
    private Long folderId;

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
        // Refresh output values
        errorOccured = false;
        errorMessage = "";
        String zipDocPath = null;
        ZipInputStream is = null;
        Long runtimeGenerateDocId = null;
        ZipFile zipFile = null;
        try {
            // The document is read from its stored file on disk; only the first element of the
            // downloaded array is used.
            zipDocPath = cs.download(zipDocument, ContentConstants.VERSION_CURRENT, false)[0].accessAsReadOnlyFile()
                          .getAbsolutePath();
            zipFile = new ZipFile(zipDocPath);
            // The password is applied only when the archive reports encryption, so it is ignored
            // for plain archives.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password.toCharArray());
            }
            String fileExtn;
            int segmentCount;
            List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
            FileHeader fileHeader = null;
            // Each file entry becomes a separate document in extractedFolder, in header order; an
            // exception stops the loop and documents already created stay in place.
            for (int i = 0; i < fileHeaderList.size(); i++) {
                fileHeader = fileHeaderList.get(i);
                // Null headers and directory entries are skipped, so the folder structure of the
                // archive is flattened into the one target folder.
                if (fileHeader != null && !fileHeader.isDirectory()) {
                    is = zipFile.getInputStream(fileHeader);
                    // The whole entry is read into memory before the document is created; the
                    // stream is declared outside the try so the finally block can close it if
                    // reading fails.
                    byte[] bytes = IOUtils.toByteArray(is);
                    is.close();
                    // Only the last path segment is kept: for "docs/in/report.pdf" segmentCount is
                    // 3 and fileExtn is "report.pdf".
                    segmentCount = (fileHeader.toString().split("/")).length;
                    fileExtn = (fileHeader.toString().split("/"))[segmentCount - 1];
                    // Entries without an extension keep their whole name
                    int extensionIndex = fileExtn.lastIndexOf(".");
                    // The name is cut at the last dot, so "archive.tar.gz" gives "archive.tar"
                    // while FilenameUtils.getExtension below gives "gz".
                    String fileName = extensionIndex >= 0 ? fileExtn.substring(0, extensionIndex) : fileExtn;
                    runtimeGenerateDocId = Utils.createDoc(cs, extractedFolder, fileName,
                                                           FilenameUtils.getExtension(fileExtn), bytes, false);
                    // folderId is overwritten for every file entry, so it reflects only the last
                    // created document; an archive without file entries leaves it unassigned by
                    // this run.
                    if (runtimeGenerateDocId != null) {
                        folderId = extractedFolder;
                    } else {
                        folderId = null;
                    }
                }

            }
        } catch (InvalidContentException e) {
            errorOccured = true;
            errorMessage = "InvalidContentException";
        } catch (Exception e) {
            errorOccured = true;
            errorMessage = "Exception" + e.toString();
        } finally {
            // On success the stream was already closed inside the loop; this covers an exception
            // thrown while reading an entry.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e1) {
                    errorOccured = true;
                    errorMessage = "Document Creation error" + e1;
                    LOG.error("Document Error : " + e1);
                }
            }
            // Closing the ZipFile releases the handle on the downloaded file even when extraction
            // failed.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    errorMessage = "Exception: " + e.getMessage();
                    errorOccured = true;
                    LOG.error("Zip Error: " + e.getMessage());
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

    public ContentZipExtractor(SmartServiceContext smartServiceCtx, ContentService contentService) {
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
     * Checks that the selected document can be read and has the zip
     * extension, adding an error message otherwise.
     * 
     * @param messages
     */
    @Override
    public void validate(MessageContainer messages) {

        // A default Document keeps doc non-null, so the extension check below still runs after a
        // download error.
        Document doc = new Document();
        try {
            doc = cs.download(zipDocument, ContentConstants.VERSION_CURRENT, false)[0];
        } catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
            messages.addError("zipDocument", "zipDocument.invalid", new Object[] { e.getMessage() });
        }
        String extension = doc.getExtension();
        // The comparison ignores case, so "ZIP" and "Zip" pass.
        if (extension == null || !(extension.equalsIgnoreCase("zip"))) {
            messages.addError("zipDocument", "zipDocument.invalidextension");
        }
    }

    ////////////////////////////////////////////////////////
    // FIELDS CORRESPONDING TO THE INPUTS TO SMART SERVICE//
    ////////////////////////////////////////////////////////

    /**
     * Input: Long Optional
     * 
     * @param val
     */
    @Input(required = Required.OPTIONAL)
    @Name("ZipDocument")
    @DocumentDataType
    public void setZipDocument(Long val) {
        this.zipDocument = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("password")
    public void setPassword(String val) {
        this.password = val;
    }

    /**
     * Input: Long Optional
     * 
     * @param val
     */
    @Input(required = Required.OPTIONAL)
    @Name("ExtractedFolder")
    @FolderDataType
    public void setExtractedFolder(Long val) {
        this.extractedFolder = val;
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

    @Name("folderId")
    public Long getFolderId() {
        return folderId;
    }
}

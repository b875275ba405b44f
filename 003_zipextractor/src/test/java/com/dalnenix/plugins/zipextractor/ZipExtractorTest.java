/*
 * Tests the zip plug-ins against a content store rooted in a temporary directory. Zip documents
 * are built in memory with zip4j and uploaded into one folder, and extraction writes into another,
 * so walking the target folder shows only extracted content. The tree helper turns a folder into a
 * map from each document's path to its text. Because every zip entry holds its own name, one map
 * comparison checks names, nesting and contents together. The last tests run the zip creation
 * service and reopen its output with zip4j to check entry names and encryption.
 */
package com.dalnenix.plugins.zipextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appian.host.ContentStore;

import com.appiancorp.suiteapi.common.Constants;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentFilter;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.KnowledgeFolder;
import com.appiancorp.suiteapi.process.framework.AppianSmartService;
import com.appiancorp.suiteapi.process.framework.MessageContainer;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipExtractorTest {

	/**
	 * Three nested files and one top-level file; none of these zips has separate directory
	 * entries.
	 */
	private static final String[] FILES = { "a/x.txt", "b/y.txt", "b/c/z.txt", "top.txt" };
	/**
	 * Each path maps to itself because zip writes an entry's name as its content.
	 */
	private static final Map<String, String> TREE = Map.of("a/x.txt", "a/x.txt", "b/y.txt", "b/y.txt",
			"b/c/z.txt", "b/c/z.txt", "top.txt", "top.txt");

	@TempDir
	File directory;

	private final SmartServiceContext context = new SmartServiceContext();
	private ContentStore store;
	/**
	 * Source zips and uploaded documents live here, away from the extraction folder, so they never
	 * show up in tree(folder, "").
	 */
	private Long uploads;
	private Long folder;

	@BeforeEach
	void createFolders() throws Exception {
		store = new ContentStore(directory);
		uploads = store.create(new KnowledgeFolder(), ContentConstants.UNIQUE_NONE);
		folder = store.create(new KnowledgeFolder(), ContentConstants.UNIQUE_NONE);
	}

	/** A zip document whose entries hold their own names. */
	private Long zip(String password, String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A null password gives an unencrypted stream.
		try (ZipOutputStream out = new ZipOutputStream(bytes, password == null ? null : password.toCharArray())) {
			for (String entry : entries) {
				ZipParameters parameters = new ZipParameters();
				parameters.setFileNameInZip(entry);
				// The AES method only matters when encryption is on; without a password each entry
				// is stored in plain form.
				parameters.setEncryptFiles(password != null);
				parameters.setEncryptionMethod(EncryptionMethod.AES);
				out.putNextEntry(parameters);
				// A name ending in a slash is a directory entry and gets no bytes; for example,
				// "b/c/z.txt" holds the nine bytes of its own name.
				out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
				out.closeEntry();
			}
		}
		return Utils.createNewDocument(store, uploads, "tree", "zip", bytes.toByteArray(), 0);
	}

	/** Each document under the folder by its path, with its current content. */
	private Map<String, String> tree(Long parent, String path) throws Exception {
		Map<String, String> tree = new LinkedHashMap<>();
		// A batch size of -1 returns every child in one page, sorted ascending.
		for (Object child : store.getChildrenPaging(parent, new ContentFilter(1), 0, 0, -1, 1,
				Constants.SORT_ORDER_ASCENDING).getResults()) {
			Content content = (Content) child;
			if (content instanceof Document document) {
				// Documents are keyed by their external filename, meaning name plus extension,
				// read from their current version.
				tree.put(path + store.getExternalFilename(document.getId()),
						new String(Files.readAllBytes(document.accessAsReadOnlyFile().toPath())));
			} else {
				// Folders recurse with their name and a slash added, so z.txt inside c inside b
				// becomes "b/c/z.txt".
				tree.putAll(tree(content.getId(), path + content.getName() + "/"));
			}
		}
		return tree;
	}

	private ZipExtractor extract(Long zip, String password) throws Exception {
		ZipExtractor extractor = new ZipExtractor(context, store);
		extractor.setZipDocument(zip);
		extractor.setPassword(password);
		extractor.setExtractedFolder(folder);
		extractor.run();
		return extractor;
	}

	@Test
	void zipExtractorRebuildsTheTreeWithOrWithoutDirectoryEntries() throws Exception {
		// The first run uses a zip with files only, so folders must be built from the paths of the
		// files.
		assertFalse(extract(zip(null, FILES), null).getErrorOccured());
		assertEquals(TREE, tree(folder, ""));

		// A fresh target folder keeps the second extraction from merging with the first.
		folder = store.create(new KnowledgeFolder(), ContentConstants.UNIQUE_NONE);
		// This zip adds a directory entry before or among the files, and the same tree is
		// expected; getFolderId must also give back the target folder.
		ZipExtractor extractor = extract(zip(null, "a/", "a/x.txt", "b/", "b/c/", "b/y.txt", "b/c/z.txt", "top.txt"),
				null);
		assertEquals(folder, extractor.getFolderId());
		assertEquals(TREE, tree(folder, ""));
	}

	@Test
	void zipExtractorKeepsSameNamedFoldersUnderTheirOwnParents() throws Exception {
		// Both a and b hold a folder named x, and each file must land under its own parent's x
		// rather than one shared x.
		Map<String, String> tree = Map.of("a/x/one.txt", "a/x/one.txt", "b/x/two.txt", "b/x/two.txt");
		extract(zip(null, "a/x/one.txt", "b/x/two.txt"), null);
		assertEquals(tree, tree(folder, ""));

		folder = store.create(new KnowledgeFolder(), ContentConstants.UNIQUE_NONE);
		extract(zip(null, "a/", "a/x/", "a/x/one.txt", "b/", "b/x/", "b/x/two.txt"), null);
		assertEquals(tree, tree(folder, ""));
	}

	@Test
	void zipExtractorKeepsFilesWithoutAnExtension() throws Exception {
		assertFalse(extract(zip(null, "docs/README", "LICENSE"), null).getErrorOccured());
		// Names without a dot must keep their full name and content; docs/README stays inside
		// docs.
		assertEquals(Map.of("docs/README", "docs/README", "LICENSE", "LICENSE"), tree(folder, ""));
	}

	@Test
	void zipExtractorGivesADocumentAlreadyThereANewVersion() throws Exception {
		Long zip = zip(null, FILES);
		extract(zip, null);
		assertFalse(extract(zip, null).getErrorOccured());
		// Extracting the same zip twice into one folder is expected to add a second version of
		// top.txt, not a second document, with unchanged content.
		Document top = Utils.getDocIfAlreadyExist(store, folder, "top", "txt");
		assertEquals(2, top.getNumberOfVersions());
		assertEquals("top.txt", Files.readString(top.accessAsReadOnlyFile().toPath()));
	}

	@Test
	void zipExtractorOpensAnEncryptedZipWithItsPasswordOnly() throws Exception {
		Long zip = zip("secret", FILES);
		assertFalse(extract(zip, "secret").getErrorOccured());
		assertEquals(TREE, tree(folder, ""));
		// The same encrypted zip with a wrong password must end in the error flag rather than an
		// exception out of run.
		assertTrue(extract(zip, "wrong").getErrorOccured());
	}

	@Test
	void bothExtractorsRejectADocumentThatIsNoZip() throws Exception {
		// A txt document is the input both services must refuse at validation, before any run.
		Long text = Utils.createNewDocument(store, uploads, "notes", "txt", "notes".getBytes(), 0);
		ZipExtractor extractor = new ZipExtractor(context, store);
		extractor.setZipDocument(text);
		ContentZipExtractor contentExtractor = new ContentZipExtractor(context, store);
		contentExtractor.setZipDocument(text);
		for (AppianSmartService service : List.of(extractor, contentExtractor)) {
			MessageContainer messages = new MessageContainer();
			service.validate(messages);
			// Only the first error's key is checked, and both services must report it.
			assertEquals("zipDocument.invalidextension", messages.getErrors().get(0).messageKey());
		}
		MessageContainer messages = new MessageContainer();
		extractor.setZipDocument(zip(null, FILES));
		extractor.validate(messages);
		// The same extractor accepts the document once it is a zip.
		assertTrue(messages.getErrors().isEmpty());
	}

	@Test
	void contentZipExtractorPutsEveryFileInTheFolderFlat() throws Exception {
		ContentZipExtractor extractor = new ContentZipExtractor(context, store);
		// The directory entry "a/" must not become a document, and every file lands in the folder
		// by its bare name.
		extractor.setZipDocument(zip(null, "a/", "a/x.txt", "b/y.txt", "b/c/z.txt", "top.txt"));
		extractor.setExtractedFolder(folder);
		extractor.run();
		assertFalse(extractor.getErrorOccured());
		// The contents still show each file's original path, which proves which entry each flat
		// document came from.
		assertEquals(Map.of("x.txt", "a/x.txt", "y.txt", "b/y.txt", "z.txt", "b/c/z.txt", "top.txt", "top.txt"),
				tree(folder, ""));
	}

	private ZipFile createZip(String fileName, String password) throws Exception {
		CreateZipFile service = new CreateZipFile(context, store);
		// Two source documents with different extensions, so entry names must carry each
		// document's own extension.
		service.setDocuments(new Long[] { Utils.createNewDocument(store, uploads, "a", "txt", "alpha".getBytes(), 0),
				Utils.createNewDocument(store, uploads, "b", "csv", "1,2".getBytes(), 0) });
		service.setFileName(fileName);
		service.setPassword(password);
		service.setSaveInFolder(folder);
		service.run();
		assertFalse(service.getErrorOccured());
		// The folder must hold exactly one document, the zip, named after fileName with .zip
		// added.
		assertEquals(List.of(fileName + ".zip"), List.copyOf(tree(folder, "").keySet()));
		// The zip is reopened from the current version's file; callers close the ZipFile through
		// try-with-resources.
		return new ZipFile(store.download(service.getZipFileId(), ContentConstants.VERSION_CURRENT, false)[0]
				.accessAsReadOnlyFile());
	}

	private static String read(ZipFile zip, FileHeader entry) throws Exception {
		return new String(IOUtils.toByteArray(zip.getInputStream(entry)));
	}

	@Test
	void createZipFileZipsEachDocumentUnderItsExternalFileName() throws Exception {
		try (ZipFile zip = createZip("bundle", null)) {
			assertFalse(zip.isEncrypted());
			assertEquals("alpha", read(zip, zip.getFileHeader("a.txt")));
			assertEquals("1,2", read(zip, zip.getFileHeader("b.csv")));
			// Exactly two entries, named a.txt and b.csv with no folder prefix.
			assertEquals(2, zip.getFileHeaders().size());
		}
	}

	@Test
	void createZipFileEncryptsWithAes256WhenGivenAPassword() throws Exception {
		try (ZipFile zip = createZip("bundle", "secret")) {
			FileHeader entry = zip.getFileHeader("a.txt");
			assertEquals(EncryptionMethod.AES, entry.getEncryptionMethod());
			// With a password, entries are expected to use AES with a 256-bit key.
			assertEquals(AesKeyStrength.KEY_STRENGTH_256, entry.getAesExtraDataRecord().getAesKeyStrength());
			zip.setPassword("wrong".toCharArray());
			// zip4j throws ZipException when it reads an AES entry with a wrong password; the
			// right password then reads the entry normally.
			assertThrows(ZipException.class, () -> read(zip, entry));
			zip.setPassword("secret".toCharArray());
			assertEquals("alpha", read(zip, entry));
		}
	}

	@Test
	void createZipFileTakesANameWithSlashes() throws Exception {
		// A name containing slashes must still give one document named after it with .zip added,
		// holding both entries.
		try (ZipFile zip = createZip("2026/12-report", null)) {
			assertEquals(2, zip.getFileHeaders().size());
		}
	}
}

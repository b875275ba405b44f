/*
 * Tests the page, sheet and slide counting functions against documents held in a content store
 * rooted in a temporary directory. Each test builds real files with PDFBox or POI, uploads them
 * into a fresh folder, and compares the counts. Plain text stands in as an unsupported input. Some
 * cases also list the process's open file descriptors afterwards, to show the function closed the
 * document's file. The Word metadata case checks the whole dictionary the function returns.
 */
package com.dalnenix.plugins.documentpagecounter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appian.host.ContentStore;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentUploadOutputStream;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.KnowledgeFolder;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentPageCounterTest {

	/**
	 * A callback that writes a document's bytes, so each test can stream a library-built file
	 * straight into the upload.
	 */
	interface Bytes {
		void writeTo(OutputStream out) throws IOException;
	}

	@TempDir
	File directory;

	/**
	 * The functions take this context without calling anything on it, so one instance serves every
	 * test.
	 */
	private final ServiceContext context = new ServiceContext();
	private ContentStore store;
	private Long folder;

	/**
	 * A new store per test keeps uploads from one test out of the next; every document goes under
	 * this folder.
	 */
	@BeforeEach
	void createFolder() throws Exception {
		store = new ContentStore(directory);
		folder = store.create(new KnowledgeFolder(), ContentConstants.UNIQUE_NONE);
	}

	/**
	 * The content id is read while the stream is still open, inside the try, and the close at the
	 * end of the try finishes the file.
	 */
	private Long upload(String extension, Bytes bytes) throws Exception {
		Document document = new Document();
		document.setParent(folder);
		document.setName("document");
		document.setExtension(extension);
		try (ContentUploadOutputStream out = store.uploadDocument(document, ContentConstants.UNIQUE_NONE)) {
			bytes.writeTo(out);
			return out.getContentId();
		}
	}

	/** How many of this process's open files are the document's file (read from Linux's /proc). */
	private long openHandles(Long document) throws Exception {
		// Resolves the file behind the document's current version, the same file the functions
		// open.
		Path file = store.download(document, ContentConstants.VERSION_CURRENT, false)[0].accessAsReadOnlyFile().toPath();
		// On Linux each entry of /proc/self/fd is a symbolic link to what that descriptor has
		// open; this only works where that directory exists.
		try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
			return descriptors.filter(descriptor -> {
				try {
					return Files.readSymbolicLink(descriptor).equals(file);
				} catch (IOException e) {
					// A descriptor can close between listing and reading, including the one held
					// by this listing, so unreadable entries are not counted.
					return false;
				}
			}).count();
		}
	}

	/**
	 * Text content with a txt extension, which each function is expected to answer with zero or an
	 * invalid type.
	 */
	private Long text() throws Exception {
		return upload("txt", out -> out.write("not an office document".getBytes()));
	}

	/**
	 * The page count of 5 and the application name go into the docx extended properties; the
	 * metadata test reads those values back.
	 */
	private Long docx(String application) throws Exception {
		return upload("docx", out -> {
			XWPFDocument document = new XWPFDocument();
			document.createParagraph().createRun().setText("Dear reader");
			document.getProperties().getExtendedProperties().getUnderlyingProperties().setPages(5);
			document.getProperties().getExtendedProperties().getUnderlyingProperties().setApplication(application);
			document.write(out);
		});
	}

	@Test
	void getNumberOfPagesCountsPdfPagesOnly() throws Exception {
		Long pdf = upload("pdf", out -> {
			PDDocument document = new PDDocument();
			for (int i = 0; i < 3; i++) {
				document.addPage(new PDPage());
			}
			document.save(out);
		});
		GetNumberOfPagesInPdf function = new GetNumberOfPagesInPdf();
		// Three blank pages are expected to count as three, and the zero that follows shows the
		// PDF file was closed afterwards.
		assertEquals(3, function.getNumberOfPages(context, store, pdf));
		assertEquals(0, openHandles(pdf));
		assertEquals(0, function.getNumberOfPages(context, store, text()));
	}

	@Test
	void getNumberOfSheetsCountsXlsxAndXlsSheets() throws Exception {
		Long xlsx = upload("xlsx", out -> {
			XSSFWorkbook workbook = new XSSFWorkbook();
			workbook.createSheet("a");
			workbook.createSheet("b");
			workbook.write(out);
		});
		Long xls = upload("xls", out -> {
			HSSFWorkbook workbook = new HSSFWorkbook();
			for (String name : new String[] { "a", "b", "c" }) {
				workbook.createSheet(name);
			}
			workbook.write(out);
		});
		GetNumberOfSheets function = new GetNumberOfSheets();
		// The xlsx workbook has two sheets and the xls workbook three, so a mixed-up format would
		// show as a wrong number.
		assertEquals(2, function.getNumberOfSheets(context, store, xlsx));
		assertEquals(0, openHandles(xlsx));
		assertEquals(3, function.getNumberOfSheets(context, store, xls));
		assertEquals(0, function.getNumberOfSheets(context, store, text()));
	}

	@Test
	void getNumberOfSlidesCountsPptxAndPptSlides() throws Exception {
		Long pptx = upload("pptx", out -> {
			XMLSlideShow slides = new XMLSlideShow();
			slides.createSlide();
			slides.createSlide();
			slides.write(out);
		});
		Long ppt = upload("ppt", out -> {
			HSLFSlideShow slides = new HSLFSlideShow();
			for (int i = 0; i < 4; i++) {
				slides.createSlide();
			}
			slides.write(out);
		});
		GetNumberOfSlides function = new GetNumberOfSlides();
		assertEquals(2, function.getNumberOfSlides(context, store, pptx));
		// Two pptx slides and four ppt slides; no handle check is made here.
		assertEquals(4, function.getNumberOfSlides(context, store, ppt));
	}

	@Test
	void getNumberOfPagesInDocumentReadsTheWordMetadata() throws Exception {
		Long doc = upload("doc", out -> {
			// The binary Word document is built by editing a blank template read from the test
			// resources rather than from scratch.
			HWPFDocument document = new HWPFDocument(getClass().getResourceAsStream("/blank.doc"));
			document.getSummaryInformation().setApplicationName("Microsoft Office Word");
			document.getSummaryInformation().setPageCount(4);
			document.write(out);
		});
		// Page counts are compared as Long values, so 5L must match exactly; an Integer 5 would
		// not equal it.
		assertEquals(Map.of("documentType", "DOCX", "pageCount", 5L, "isMetaDataPresent", true),
				pagesInDocument(docx("Microsoft Office Word")));
		assertEquals(Map.of("documentType", "DOC", "pageCount", 4L, "isMetaDataPresent", true), pagesInDocument(doc));
		// The same docx with a different application name is expected to count 0 pages and report
		// no metadata, even though the pages property still says 5.
		assertEquals(Map.of("documentType", "DOCX", "pageCount", 0L, "isMetaDataPresent", false),
				pagesInDocument(docx("LibreOffice")));
		// Text is expected to come back as the Invalid Type entry with zero pages.
		assertEquals(Map.of("documentType", "Invalid Type", "pageCount", 0L, "isMetaDataPresent", false),
				pagesInDocument(text()));
	}

	private Object pagesInDocument(Long document) throws Exception {
		// A new TypeService is enough here, since the type factory takes it but builds plain maps;
		// toTypedValue copies the dictionary's entries into a LinkedHashMap.
		TypedValue value = new GetNumberofPagesInDocument().getNumberOfPagesInDocument(new TypeService(), context,
				store, document);
		// The typed value must carry the expected type id as well as the right entries.
		assertEquals(94L, value.getInstanceType());
		// Map equality compares entries only, not order or map class, so the copied LinkedHashMap
		// can equal the Map.of on the other side of the assertion.
		return value.getValue();
	}
}

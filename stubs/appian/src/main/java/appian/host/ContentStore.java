// Stand-in for Appian's content service (Appian is not on these machines): folders and documents are held
// in memory, and each version of a document keeps its bytes in a real file under a working directory.
package appian.host;

import com.appiancorp.suiteapi.common.Constants;
import com.appiancorp.suiteapi.common.ResultPage;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.content.Approval;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentFilter;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.ContentUploadOutputStream;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Names are kept as given: the stand-in makes no name unique, whatever uniqueness is asked for. */
public class ContentStore implements ContentService {

	private final File directory;
	private final Map<Long, Content> contents = new LinkedHashMap<>();
	private final Map<Long, List<File>> versions = new HashMap<>();
	private long lastId;

	public ContentStore(File directory) {
		this.directory = directory;
	}

	@Override
	public Long create(Content content, Integer uniqueness) throws InvalidContentException {
		if (content.getParent() != null) {
			get(content.getParent());
		}
		content.setId(++lastId);
		contents.put(content.getId(), content);
		return content.getId();
	}

	@Override
	public ContentUploadOutputStream uploadDocument(Document document, Integer uniqueness)
			throws InvalidContentException, IOException {
		create(document, uniqueness);
		versions.put(document.getId(), new ArrayList<>());
		return new ContentUploadOutputStream(addVersion(document), document.getId());
	}

	@Override
	public Approval createVersion(Content content, Integer uniqueness) throws InvalidContentException, IOException {
		Document document = document(content.getId());
		addVersion(document).createNewFile();
		return new Approval(new Long[] { document.getId() });
	}

	/** Gives the document a new current version, in a file of its own. */
	private File addVersion(Document document) {
		List<File> files = versions.get(document.getId());
		File file = new File(directory, document.getId() + "-" + (files.size() + 1) + suffix(document));
		files.add(file);
		document.setInternalFilename(file.getAbsolutePath());
		document.setNumberOfVersions(files.size());
		return file;
	}

	@Override
	public Content getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
		return download(id, version, false)[0];
	}

	@Override
	public Document[] download(Long id, Integer version, Boolean checkout)
			throws InvalidContentException, InvalidVersionException {
		if (!ContentConstants.VERSION_CURRENT.equals(version)) {
			throw new InvalidVersionException("the stand-in serves the current version only, not " + version);
		}
		return new Document[] { document(id) };
	}

	@Override
	public ResultPage getChildrenPaging(Long id, ContentFilter filter, Integer inheritance, int startIndex,
			int batchSize, Integer sortProperty, Integer sortOrder) throws InvalidContentException {
		get(id);
		// sortProperty and inheritance are ignored in this stub, so children are always ordered by
		// name, ascending or descending, unlike Appian, which sorts by the property given.
		Comparator<Content> byName = Comparator.comparing(Content::getName);
		List<Content> children = contents.values().stream()
				.filter(content -> id.equals(content.getParent()) && matches(content, filter))
				.sorted(Constants.SORT_ORDER_ASCENDING.equals(sortOrder) ? byName : byName.reversed()).toList();
		Object[] page = children.stream().skip(startIndex).limit(batchSize < 0 ? Long.MAX_VALUE : batchSize)
				.toArray();
		return new ResultPage(page, children.size());
	}

	private static boolean matches(Content content, ContentFilter filter) {
		String[] extensions = filter.getExtension();
		return (filter.getName() == null || filter.getName().equals(content.getName()))
				&& (extensions == null || content instanceof Document document
						&& Arrays.asList(extensions).contains(document.getExtension()));
	}

	@Override
	public String getExternalFilename(Long id) throws InvalidContentException {
		Document document = document(id);
		return document.getName() + suffix(document);
	}

	private static String suffix(Document document) {
		String extension = document.getExtension();
		return extension == null || extension.isEmpty() ? "" : "." + extension;
	}

	@Override
	public void delete(Long id, Boolean forceDelete) throws InvalidContentException {
		get(id);
		contents.remove(id);
		List<File> files = versions.remove(id);
		if (files != null) {
			files.forEach(File::delete);
		}
	}

	@Override
	public Content getParent(Long id) throws InvalidContentException {
		Long parent = get(id).getParent();
		return parent == null ? null : get(parent);
	}

	private Content get(Long id) throws InvalidContentException {
		Content content = contents.get(id);
		if (content == null) {
			throw new InvalidContentException("no content with id " + id);
		}
		return content;
	}

	private Document document(Long id) throws InvalidContentException {
		if (get(id) instanceof Document document) {
			return document;
		}
		throw new InvalidContentException("content " + id + " is not a document");
	}
}

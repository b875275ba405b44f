/*
 * Picks a component class by simple name from the plug-in packages, builds it by reflection and
 * feeds it command-line text, acting as the host the component expects. The services map has two
 * uses: constructor parameters are filled from it by type, and so are function parameters that
 * carry no @Parameter annotation. A smart service has its @Input setters called and is validated.
 * Only if no errors came back is it run, after which its @Name getters are printed; a function is
 * invoked once with its converted arguments. Folder inputs get new folders recorded in folders,
 * and main prints their trees last.
 */
package com.dalnenix.plugins.example;

import appian.host.ContentStore;
import appian.host.UserStore;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.common.Constants;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentFilter;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.ContentUploadOutputStream;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.knowledge.FolderDataType;
import com.appiancorp.suiteapi.knowledge.KnowledgeFolder;
import com.appiancorp.suiteapi.personalization.UserService;
import com.appiancorp.suiteapi.process.framework.AppianSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.MessageContainer;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;

import java.io.File;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Does Appian's part for the three plug-ins: creates a component with the stand-in services of stubs/appian,
 * sets its inputs, validates and runs it (a smart service) or calls it (a function), and prints what it gives.
 * Documents are uploaded from the files named; the users are kept in users.properties in the working directory.
 */
public class RunComponent {

	/**
	 * Packages are searched in this order by component(), so a simple name present in more than
	 * one resolves to the first.
	 */
	private static final String[] PLUGINS = { "credentialmanagement", "documentpagecounter", "zipextractor" };

	private final ContentStore content;
	/**
	 * Keyed by the exact parameter type that a constructor or function declares; a type not listed
	 * here yields null from get, so that argument is passed as null.
	 */
	private final Map<Class<?>, Object> services = new HashMap<>();
	/**
	 * Folders made for folder inputs, kept in the order they were made, so main prints their trees
	 * in input-setting order; the uploads folder is not listed here.
	 */
	private final Map<Long, String> folders = new LinkedHashMap<>();
	private final Long uploads;

	RunComponent(ContentStore content, UserService users) throws InvalidContentException {
		this.content = content;
		services.put(ContentService.class, content);
		services.put(UserService.class, users);
		services.put(SmartServiceContext.class, new SmartServiceContext());
		services.put(ServiceContext.class, new ServiceContext());
		services.put(TypeService.class, new TypeService());
		// Made before any input is converted, since every upload names this folder as its parent
		// and the store rejects an unknown parent.
		uploads = newFolder("uploads");
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: COMPONENT Name=value ... (a smart service) or COMPONENT argument ... (a function)");
			System.exit(2);
		}
		Class<?> type = component(args[0]);
		// Each run starts with an empty in-memory store over a new temporary directory, so ids and
		// files from earlier runs do not appear.
		RunComponent host = new RunComponent(new ContentStore(Files.createTempDirectory("appian-content").toFile()),
				new UserStore(Path.of("users.properties")));
		String[] rest = Arrays.copyOfRange(args, 1, args.length);
		boolean valid = AppianSmartService.class.isAssignableFrom(type) ? host.runSmartService(type, rest)
				: host.callFunction(type, rest);
		// Trees are printed even when validation failed; in that case the folders set as inputs
		// show up empty.
		for (Map.Entry<Long, String> folder : host.folders.entrySet()) {
			System.out.println("folder " + folder.getValue() + "/");
			host.printTree(folder.getKey(), "  ");
		}
		// Exit code 0 means the component ran, 1 means validation errors were printed, and 2 above
		// means no arguments were given.
		System.exit(valid ? 0 : 1);
	}

	private static Class<?> component(String name) throws ClassNotFoundException {
		for (String plugin : PLUGINS) {
			try {
				return Class.forName("com.dalnenix.plugins." + plugin + "." + name);
			} catch (ClassNotFoundException e) {
				// not in this plug-in
			}
		}
		throw new ClassNotFoundException("no component " + name + " in the three plug-ins");
	}

	/** Builds a component through its constructor, handing it the services it asks for. */
	private Object create(Class<?> type) throws Exception {
		// Takes the first entry of getConstructors, so a component with several public
		// constructors gets whichever one reflection lists first.
		Constructor<?> constructor = type.getConstructors()[0];
		return constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(services::get).toArray());
	}

	private boolean runSmartService(Class<?> type, String[] args) throws Exception {
		Map<String, String> given = new HashMap<>();
		for (String arg : args) {
			// Splits at the first '=' only: Pw=a=b gives Pw mapped to a=b, and a bare Flag gives
			// Flag mapped to the empty string; a repeated name keeps its last value.
			String[] pair = arg.split("=", 2);
			given.put(pair[0], pair.length == 2 ? pair[1] : "");
		}
		AppianSmartService service = (AppianSmartService) create(type);
		Method[] methods = type.getMethods();
		// getMethods has no fixed order, so the methods are sorted by name to make the order of
		// setting inputs and printing outputs repeatable.
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		for (Method setter : methods) {
			Input input = setter.getAnnotation(Input.class);
			if (input != null) {
				String name = setter.getAnnotation(Name.class).value();
				// A folder input always gets a new folder and never reads given, so a value passed
				// for it stays in given and is reported as unknown below.
				Object value = setter.isAnnotationPresent(FolderDataType.class) ? outputFolder(name)
						: value(setter, setter.getParameterTypes()[0], given.remove(name));
				// An absent input that is not always required is still set, to null.
				if (value == null && input.required() == Required.ALWAYS) {
					throw new IllegalArgumentException("input " + name + " is required");
				}
				setter.invoke(service, value);
			}
		}
		if (!given.isEmpty()) {
			throw new IllegalArgumentException(type.getSimpleName() + " has no input " + given.keySet());
		}
		MessageContainer messages = new MessageContainer();
		service.validate(messages);
		for (MessageContainer.Message message : messages.getErrors()) {
			// Error texts come from the resource bundle named after the component's full class
			// name, with the message's arguments filled in by MessageFormat.
			String text = ResourceBundle.getBundle(type.getName()).getString(message.messageKey());
			System.out.println("invalid " + message.inputName() + ": " + MessageFormat.format(text, message.args()));
		}
		if (!messages.getErrors().isEmpty()) {
			return false;
		}
		service.run();
		for (Method getter : methods) {
			// Every public no-argument method with @Name is printed as an output, read after run.
			if (getter.isAnnotationPresent(Name.class) && getter.getParameterCount() == 0) {
				System.out.println(getter.getAnnotation(Name.class).value() + " = " + getter.invoke(service));
			}
		}
		return true;
	}

	private boolean callFunction(Class<?> type, String[] args) throws Exception {
		Method function = Arrays.stream(type.getMethods()).filter(method -> method.isAnnotationPresent(Function.class))
				.findFirst().orElseThrow(() -> new IllegalArgumentException(type.getSimpleName() + " is no component"));
		List<Object> values = new ArrayList<>();
		int next = 0;
		// Parameters without @Parameter are taken from services by type and consume no argument;
		// each annotated one takes the next argument in order. Arguments left over after the last
		// annotated parameter are not checked.
		for (java.lang.reflect.Parameter parameter : function.getParameters()) {
			if (!parameter.isAnnotationPresent(Parameter.class)) {
				values.add(services.get(parameter.getType()));
			} else if (next < args.length) {
				values.add(value(parameter, parameter.getType(), args[next++]));
			} else {
				throw new IllegalArgumentException(function.getName() + " takes more arguments");
			}
		}
		Object result = function.invoke(create(type), values.toArray());
		System.out.println(result instanceof TypedValue typed
				? "type " + typed.getInstanceType() + ": " + typed.getValue() : result);
		return true;
	}

	/** The value of an input or parameter given as text: a document is a file's path, uploaded first. */
	private Object value(AnnotatedElement element, Class<?> type, String text) throws Exception {
		if (text == null) {
			return null;
		}
		if (element.isAnnotationPresent(DocumentDataType.class)) {
			String[] paths = text.split(",");
			Long[] documents = new Long[paths.length];
			for (int i = 0; i < paths.length; i++) {
				documents[i] = upload(new File(paths[i]));
			}
			// A non-array document parameter gets only the first id: a.pdf,b.pdf uploads both
			// files but passes the id of a.pdf.
			return type.isArray() ? documents : documents[0];
		}
		// Boolean.valueOf gives true only for true in any letter case, so yes or 1 become false;
		// every other type receives the text unchanged.
		return type == Boolean.class ? Boolean.valueOf(text) : text;
	}

	private Long upload(File file) throws Exception {
		String name = file.getName();
		// Splits at the last dot: report.v2.pdf becomes name report.v2 with extension pdf, and
		// README gets an empty extension.
		int dot = name.lastIndexOf('.');
		Document document = new Document();
		document.setParent(uploads);
		document.setName(dot < 0 ? name : name.substring(0, dot));
		document.setExtension(dot < 0 ? "" : name.substring(dot + 1));
		try (ContentUploadOutputStream stream = content.uploadDocument(document, ContentConstants.UNIQUE_NONE)) {
			Files.copy(file.toPath(), stream);
			return stream.getContentId();
		}
	}

	private Long newFolder(String name) throws InvalidContentException {
		KnowledgeFolder folder = new KnowledgeFolder();
		folder.setName(name);
		// No parent is set, so the folder sits at the top level of the store.
		return content.create(folder, ContentConstants.UNIQUE_NONE);
	}

	/** A new folder for a folder input, whose tree is printed after the run. */
	private Long outputFolder(String name) throws InvalidContentException {
		Long id = newFolder(name);
		folders.put(id, name);
		return id;
	}

	/** Prints a folder's tree: its folders, and its documents with size, versions and internal file. */
	private void printTree(Long folder, String indent) throws InvalidContentException {
		// Start 0 with batch size -1 asks for all children, which ContentStore treats as no limit.
		// Documents are listed with the size of their current version's file; anything else is
		// taken as a folder and descended into.
		for (Object child : content.getChildrenPaging(folder, new ContentFilter(0), 0, 0, -1, 0,
				Constants.SORT_ORDER_ASCENDING).getResults()) {
			if (child instanceof Document document) {
				System.out.println(indent + content.getExternalFilename(document.getId()) + "  "
						+ new File(document.getInternalFilename()).length() + " bytes, "
						+ document.getNumberOfVersions() + " version(s), " + document.getInternalFilename());
			} else {
				System.out.println(indent + ((Content) child).getName() + "/");
				printTree(((Content) child).getId(), indent + "  ");
			}
		}
	}
}

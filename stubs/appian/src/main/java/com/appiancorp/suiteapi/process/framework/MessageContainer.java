// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.process.framework;

import java.util.ArrayList;
import java.util.List;

/** Collects the errors that a smart service's validate() finds; the host reads them back. */
public class MessageContainer {

	public record Message(String inputName, String messageKey, Object[] args) {
	}

	private final List<Message> errors = new ArrayList<>();

	public void addError(String inputName, String messageKey, Object... args) {
		errors.add(new Message(inputName, messageKey, args));
	}

	public List<Message> getErrors() {
		return errors;
	}
}

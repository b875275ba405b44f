// Stand-in for Appian's user service (Appian is not on these machines): the users are kept in a properties
// file, a line each, so that a change lasts from one run to the next.
package appian.host;

import com.appiancorp.suiteapi.common.exceptions.InvalidLoginException;
import com.appiancorp.suiteapi.common.exceptions.InvalidUserException;
import com.appiancorp.suiteapi.personalization.UserService;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A line is {@code user=value,value,...}: the password values the user has had, oldest first, ending in
 * {@code ,temporary} when the current one is temporary. A user whose line has no value has no password yet.
 */
public class UserStore implements UserService {

	private static final String TEMPORARY = "temporary";

	private final Path file;

	public UserStore(Path file) {
		this.file = file;
	}

	@Override
	public void changeUserPassword(String username, byte[] password, Boolean temporary) throws InvalidUserException {
		Properties users = load();
		List<String> passwords = passwords(users, username);
		passwords.add(new String(password, StandardCharsets.UTF_8));
		if (Boolean.TRUE.equals(temporary)) {
			passwords.add(TEMPORARY);
		}
		users.setProperty(username, String.join(",", passwords));
		try (Writer writer = Files.newBufferedWriter(file)) {
			users.store(writer, "user=password values, oldest first[,temporary]");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void authenticate(String username, byte[] password) throws InvalidLoginException {
		try {
			if (isUserPasswordValid(username, password)) {
				return;
			}
		} catch (InvalidUserException e) {
			// an unknown user cannot log in either
		}
		throw new InvalidLoginException(username);
	}

	@Override
	public boolean isUserPasswordValid(String username, byte[] password) throws InvalidUserException {
		List<String> passwords = passwords(load(), username);
		return !passwords.isEmpty()
				&& passwords.get(passwords.size() - 1).equals(new String(password, StandardCharsets.UTF_8));
	}

	@Override
	public boolean isPasswordUnique(String username, byte[] password) throws InvalidUserException {
		return !passwords(load(), username).contains(new String(password, StandardCharsets.UTF_8));
	}

	/** The user's password values, oldest first, without the temporary mark. */
	private static List<String> passwords(Properties users, String username) throws InvalidUserException {
		String line = users.getProperty(username);
		if (line == null) {
			throw new InvalidUserException(username);
		}
		List<String> passwords = new ArrayList<>(Arrays.asList(line.split(",")));
		passwords.removeAll(List.of("", TEMPORARY));
		return passwords;
	}

	private Properties load() {
		Properties users = new Properties();
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				users.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return users;
	}
}

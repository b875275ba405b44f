/*
 * Tests the credential plug-ins against a user store kept in a temporary properties file. In that
 * file, each user's line lists the password values they have had, oldest first. Each test starts
 * from one user with no password and sets passwords through the change service. It then checks the
 * file, and the validity and uniqueness functions, against that same store.
 */
package com.dalnenix.plugins.credentialmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appian.host.UserStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialManagementTest {

	@TempDir
	Path directory;

	private Path file;
	private UserStore users;

	/**
	 * An empty value means jdoe exists but has no password yet, so the first change leaves exactly
	 * one value on the line.
	 */
	@BeforeEach
	void addUserWithoutPassword() throws Exception {
		file = directory.resolve("users.properties");
		Files.writeString(file, "jdoe=\n");
		users = new UserStore(file);
	}

	/**
	 * The temporary flag is left null, and the assertions below expect no temporary mark after the
	 * stored value.
	 */
	private ChangeUserPassword change(String userName, String password) throws Exception {
		ChangeUserPassword service = new ChangeUserPassword(users);
		service.setUserName(userName);
		service.setNewPassword(password);
		service.setIsTemp(null);
		service.run();
		return service;
	}

	@Test
	void changeUserPasswordStoresTheHashedPasswordAndReportsAnUnknownUser() throws Exception {
		ChangeUserPassword changed = change("jdoe", "Secret123");
		assertTrue(changed.getPasswordChanged());
		assertFalse(changed.getErrorOccurred());
		Properties stored = new Properties();
		stored.load(Files.newBufferedReader(file));
		// The stored value is expected to be the Base64 text of the SHA-512 digest of the
		// password's UTF-8 bytes, not the password itself.
		byte[] hash = MessageDigest.getInstance("SHA-512").digest("Secret123".getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(hash), stored.getProperty("jdoe"));

		// A user with no line in the file makes the store throw InvalidUserException; the service
		// is expected to report it through its error fields instead.
		ChangeUserPassword unknown = change("nobody", "Secret123");
		assertFalse(unknown.getPasswordChanged());
		assertTrue(unknown.getErrorOccurred());
		assertEquals("Invalid User Name nobody", unknown.getErrorMessage());
	}

	@Test
	void isUserPasswordValidIsTrueForTheCurrentPasswordOnly() throws Exception {
		// After two changes jdoe's line holds two values: validity compares against the last one
		// only, uniqueness against every one.
		change("jdoe", "First1");
		change("jdoe", "Second2");
		IsUserPasswordValid function = new IsUserPasswordValid();
		assertTrue(function.isUserPasswordValid(users, "jdoe", "Second2"));
		assertFalse(function.isUserPasswordValid(users, "jdoe", "First1"));
	}

	@Test
	void isUserPasswordUniqueIsFalseForAFormerPasswordAndOnError() throws Exception {
		change("jdoe", "First1");
		change("jdoe", "Second2");
		IsUserPasswordUnique function = new IsUserPasswordUnique();
		assertFalse(function.isUserPasswordUnique(users, "jdoe", "First1"));
		assertTrue(function.isUserPasswordUnique(users, "jdoe", "Third3"));
		// The store throws for an unknown user, and the function is expected to answer false in
		// that case.
		assertFalse(function.isUserPasswordUnique(users, "nobody", "Third3"));
	}
}

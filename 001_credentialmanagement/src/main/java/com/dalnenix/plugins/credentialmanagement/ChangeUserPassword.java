/*
 * Changes a user's password as a process smart service. The platform fills the three inputs
 * through the annotated setters, calls run, then reads the outcome through the three named
 * getters. run hashes the trimmed password with SHA-512, Base64-encodes the digest, and passes
 * that encoded form to the user service both to store it and to log in with it. Failures are
 * caught rather than rethrown, so callers check errorOccured and errorMessage instead of handling
 * an exception.
 */
package com.dalnenix.plugins.credentialmanagement;

import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.common.exceptions.InvalidLoginException;
import com.appiancorp.suiteapi.common.exceptions.InvalidUserException;
import com.appiancorp.suiteapi.personalization.UserService;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.AppianSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Identity Management")
@Order( { "Username", "NewPassword", "IsTemporary"})
public class ChangeUserPassword extends AppianSmartService {

	private static final Logger LOG = LogManager.getLogger(ChangeUserPassword.class);

	private String userName;
	private String newPassword;
	private Boolean isTemporary;
	// Set only in the catch blocks of run and left false after a successful run.
	private boolean errorOccured;
	private String errorMessage;
	private UserService userService;
	private boolean isPasswordChanged;

	public ChangeUserPassword(UserService userService) {
		this.userService = userService;
	}

	@Override
	public void run() throws SmartServiceException {
		try {
			MessageDigest messageDigest = MessageDigest
					.getInstance("SHA-512");
			// A SHA-512 digest is 64 bytes, and Base64 turns it into 88 bytes (22 groups of four
			// characters, the last one padded); the service receives this encoded form, not the
			// raw password.
			byte[] hashedBytes = messageDigest.digest(newPassword
					.getBytes(StandardCharsets.UTF_8));
			byte[] base64Bytes = Base64.encodeBase64(hashedBytes);
			userService.changeUserPassword(userName, base64Bytes, isTemporary);
			// Logging in with the same encoded bytes right after the change means the flag below
			// is set only if the new password is accepted; an InvalidLoginException here goes to
			// the second catch.
			userService.authenticate(userName, base64Bytes);
			isPasswordChanged = true;			
		} catch (InvalidUserException iue) {
			errorOccured = true;
			isPasswordChanged = false;
			errorMessage = new StringBuilder("Invalid User Name ")
					.append(iue.getMessage()).toString();
			LOG.error(errorMessage);
		} catch (InvalidLoginException ile) {
			errorOccured = true;
			isPasswordChanged = false;
			errorMessage = new StringBuilder(
					"error in changing password ")
					.append(ile.getMessage()).toString();
			LOG.error(errorMessage);
		} catch (Exception e) {
			errorOccured = true;
			isPasswordChanged = false;
			errorMessage = new StringBuilder(
					"error in changing password ")
			.append(e.getMessage()).toString();
			LOG.error(errorMessage);
		}
	}

	@Input(required=Required.ALWAYS)
	@Name("Username")
	public void setUserName(String val) {
		this.userName = val;
	}

	@Input(required=Required.ALWAYS)
	@Name("NewPassword")
	public void setNewPassword(String val) {
		// Surrounding whitespace is removed before hashing, so " pw " and "pw" give the same
		// digest.
		this.newPassword = val.trim();
	}

	@Input(required=Required.OPTIONAL)
	@Name("IsTemporary")
	public void setIsTemp(Boolean val) {
		this.isTemporary = val;
		// A null IsTemporary value is stored as false, so changeUserPassword gets a non-null flag.
		if(val==null) {
			this.isTemporary= false;
		}
	}

	@Name("isPasswordChanged")
	public boolean getPasswordChanged() {
		return this.isPasswordChanged;
	}

	@Name("errorOccured")
	public boolean getErrorOccurred() {
		return this.errorOccured;
	}

	@Name("errorMessage")
	public String getErrorMessage() {
		return this.errorMessage;
	}	
}

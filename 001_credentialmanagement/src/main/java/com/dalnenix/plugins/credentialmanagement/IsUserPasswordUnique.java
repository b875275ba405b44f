/*
 * Provides an expression function that asks the user service whether a password is unique for a
 * user. The password is sent in the same form ChangeUserPassword uses: the SHA-512 digest of its
 * UTF-8 bytes, Base64-encoded. Any exception is logged and not rethrown, so false means either not
 * unique or a failed check.
 */
package com.dalnenix.plugins.credentialmanagement;

import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.expression.annotations.Category;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.personalization.UserService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*This function will check if the passed password 
 * is unique for the user.
 * Returns true, if it is unique; false on any error.
 */

@Category("category.name.InformationalFunctions")
public class IsUserPasswordUnique {

	private static final Logger LOG = LogManager.getLogger(IsUserPasswordUnique.class);

	@Function
	public boolean isUserPasswordUnique(UserService us,
			@Parameter(required = true) String userName,
			@Parameter(required = true) String password) throws AppianException {
		// Starts as false, so an exception before the service call leaves false as the result.
		boolean isUserPasswordUnique = false;
		try {
			MessageDigest messageDigest = MessageDigest
					.getInstance("SHA-512");
			// The password is hashed as given, without trimming, so " pw " and "pw" produce
			// different digests here.
			byte[] hashedBytes = messageDigest.digest(password
					.getBytes(StandardCharsets.UTF_8));
			byte[] base64Bytes = Base64.encodeBase64(hashedBytes);
			isUserPasswordUnique = us.isPasswordUnique(userName, base64Bytes);			
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		return isUserPasswordUnique;
	}	
}

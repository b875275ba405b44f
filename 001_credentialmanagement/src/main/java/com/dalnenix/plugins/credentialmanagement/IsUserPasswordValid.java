/*
 * Provides an expression function that asks the user service whether a password matches the user's
 * current one. The password is sent in the encoded form ChangeUserPassword stores: the SHA-512
 * digest of its UTF-8 bytes, Base64-encoded. Any exception is logged and not rethrown, so false
 * means either a wrong password or a failed check.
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
 * is correct or not.
 * Returns true, if it is correct.
 */

@Category("category.name.InformationalFunctions")
public class IsUserPasswordValid {

	private static final Logger LOG = LogManager.getLogger(IsUserPasswordValid.class);

	@Function
	public boolean isUserPasswordValid(UserService us,
			@Parameter(required = true) String userName,
			@Parameter(required = true) String password) throws AppianException {
		// Starts as false, so an exception before the service call returns false rather than
		// propagating.
		boolean isUserPasswordValid = false;
		try {
			MessageDigest messageDigest = MessageDigest
					.getInstance("SHA-512");
			// The password is not trimmed here, unlike in ChangeUserPassword, so surrounding
			// whitespace changes the digest.
			byte[] hashedBytes = messageDigest.digest(password
					.getBytes(StandardCharsets.UTF_8));
			byte[] base64Bytes = Base64.encodeBase64(hashedBytes);
			isUserPasswordValid = us.isUserPasswordValid(userName, base64Bytes);			
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		return isUserPasswordValid;
	}	
}

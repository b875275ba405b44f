// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.personalization;

import com.appiancorp.suiteapi.common.exceptions.InvalidLoginException;
import com.appiancorp.suiteapi.common.exceptions.InvalidUserException;

/** Appian's users. Passwords are passed as the bytes that are stored (the plug-ins pass Base64 SHA-512). */
public interface UserService {

	void changeUserPassword(String username, byte[] password, Boolean temporary) throws InvalidUserException;

	void authenticate(String username, byte[] password) throws InvalidLoginException;

	/** True when the password is the user's current one. */
	boolean isUserPasswordValid(String username, byte[] password) throws InvalidUserException;

	/** True when the user has never had the password. */
	boolean isPasswordUnique(String username, byte[] password) throws InvalidUserException;
}

/*
 * Stands in for the discover framework's authentication module type: only the members this module
 * implements and calls.
 */
package discover.security.auth;

import discover.security.SecurityException;

import java.security.Principal;
import java.sql.Connection;
import java.util.Properties;

public interface AuthenticationModule
{
	void setConnection( Connection conn );

	void release();

	void clear();

	void init( Properties params, SecurityModule secModule ) throws SecurityException;

	void login( String username, String password ) throws SecurityException;

	Principal getPrincipal();

	boolean isAuthenticated() throws SecurityException;

	void setAuthenticationStatus( String userId, short status );

	int getStatus();

	void changePassword( String userId, String oldPassword, String newPassword ) throws SecurityException;
}

/*
 * Stands in for the discover framework's authorization module type: only the members this module
 * implements and calls.
 */
package discover.security.auth;

import discover.security.SecurityException;

import java.security.Permissions;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Properties;

public interface AuthorizationModule
{
	void init( Properties params, SecurityModule secModule ) throws SecurityException;

	void setConnection( Connection conn );

	void release();

	boolean isProtectedResource( String resource ) throws SecurityException;

	Permissions getUserPermissions( String resource ) throws SecurityException;

	void getUserComponentPermissions( Permissions permissions, Long resourceId ) throws SecurityException;

	Permissions getProtectedComponents( String resource ) throws SecurityException;

	HashSet getUserRoles() throws SecurityException;
}

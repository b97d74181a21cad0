/*
 * Stands in for the discover framework's security module type: the calls the framework makes.
 */
package discover.security.auth;

import discover.security.SecurityException;

import java.util.Properties;

public interface SecurityModule
{
	void init( Properties params ) throws SecurityException;

	AuthenticationModule getAuthenticationModule();

	AuthorizationModule getAuthorizationModule();

	void beginProccess() throws SecurityException;

	void endProccess() throws SecurityException;

	boolean isProccessStarted();
}

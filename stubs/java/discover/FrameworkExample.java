/*
 * Stands in for the discover framework driving the security module for one request: creates
 * AbrilSecurityModule, begins a cycle on the datasource jdbc/CGE_AUTH, logs the user in and prints
 * the user's permissions on the resource and roles, or else the status; with a new password it
 * changes the password instead. Arguments: SYSTEM USER PASSWORD RESOURCE [NEW_PASSWORD].
 */
package discover;

import abril.security.module.AbrilSecurityModule;
import abril.security.module.AbrilSecurityModuleTest;
import discover.security.auth.AuthenticationModule;
import discover.security.auth.SecurityModule;

import java.util.Properties;

public class FrameworkExample
{
	public static void main( String[] args ) throws Exception
	{
		SecurityModule secModule = new AbrilSecurityModule();
		Properties params = new Properties();
		params.setProperty( "AUTH_DATABASE", "jdbc/CGE_AUTH" );
		params.setProperty( "SYSTEM_ID", args[0] );
		secModule.init( params );

		try
		{
			secModule.beginProccess();
			AuthenticationModule authentMod = secModule.getAuthenticationModule();

			if( args.length > 4 )
			{
				authentMod.changePassword( args[1], args[2], args[4] );
				System.out.println( "password change status: " + authentMod.getStatus() );
			}
			else
			{
				authentMod.login( args[1], args[2] );
				if( authentMod.isAuthenticated() )
				{
					AbrilSecurityModuleTest.dump( secModule.getAuthorizationModule().getUserPermissions( args[3] ), "permissions on " + args[3] );
					System.out.println( "roles: " + secModule.getAuthorizationModule().getUserRoles() );
				}
				else
				{
					System.out.println( "not authenticated, status: " + authentMod.getStatus() );
				}
			}
		}
		finally
		{
			secModule.endProccess();
		}
	}
}

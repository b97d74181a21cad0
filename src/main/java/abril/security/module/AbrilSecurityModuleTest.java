/*
 * Runs the same module pair as AbrilSecurityModule outside a container, opening the connection
 * directly through DriverManager instead of a datasource. main exercises the whole flow: init,
 * beginProccess, login, protection check, component and user permission listing, then endProccess
 * in a finally block. dump prints one permission collection.
 */
package abril.security.module;

import discover.security.SecurityException;
import discover.security.auth.AuthenticationModule;
import discover.security.auth.AuthorizationModule;
import discover.security.auth.SecurityModule;

import java.security.Permission;
import java.security.Permissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Properties;

public class AbrilSecurityModuleTest implements SecurityModule
{
	private Connection conn;
	private AbrilAuthenticationModule authentMod;
	private AbrilAuthorizationModule authorizMod;
	private String authDB;

	public AbrilSecurityModuleTest()
	{
		super();
	}

	/**
	 * Define um datasource.
	 */            
	public void init( Properties params )
		throws SecurityException
	{
		this.authDB = params.getProperty("AUTH_DATABASE");
		this.authentMod = new AbrilAuthenticationModule();
		this.authorizMod = new AbrilAuthorizationModule();

		this.authentMod.init( params, this );
		this.authorizMod.init( params, this );
	}

	/**
	 * @see SecurityModule#getAuthenticationModule()
	 */
	public AuthenticationModule getAuthenticationModule()
	{
		return this.authentMod;
	}

	/**
	 * @see SecurityModule#getAuthorizationModule()
	 */
	public AuthorizationModule getAuthorizationModule()
	{
		return this.authorizMod;
	}

	/**
	 * Conecta ao servidor de banco de dados.
	 */            
	public void beginProccess()
		throws SecurityException
	{
		try
		{
			// Loading the driver class registers it with DriverManager before the connection
			// request.
			Class.forName( "oracle.jdbc.driver.OracleDriver" );

			// The URL comes from the AUTH_URL system property when it is set, otherwise from a
			// built-in default; the database account is fixed.
			conn = DriverManager.getConnection( System.getProperty( "AUTH_URL", "jdbc:oracle:thin:@10.100.3.21:1521:TD03" ), "icd", "DB_PASSWORD" );

			authentMod.setConnection( conn );
			authorizMod.setConnection( conn );
		}
		catch( Throwable e )
		{
			throw new SecurityException( e );
		}
	}

	/**
	 * Encerra a conexão com o SGBD.
	 */            
	public void endProccess() throws SecurityException
	{
		// A single try covers the close, so its failure never stops the modules from being
		// released.
		try
		{
			if( conn != null )
			{
				conn.close();
			}
		}
		catch( Throwable ex ) {}

		conn = null;

		authentMod.release();
		authorizMod.release();
	}
            
	public boolean isProccessStarted()
	{
		if( conn != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Método para teste.
	 */ 
	public static void main( String[] args ) throws Exception
	{
		String resource = "mapaPrevVenda";
		
		AuthenticationModule authentMod;
		AuthorizationModule authorizMod;
		AbrilSecurityModuleTest secTest = new AbrilSecurityModuleTest();
		boolean isProt;
		Permissions compPerms;
		Permissions perms;
		
		Properties initParams = new Properties();
		initParams.setProperty( "AUTH_DATABASE", "jdbc/CGE_AUTH" );
		// SYSTEM_ID is the system code bound into every authorization query.
		initParams.setProperty( "SYSTEM_ID", "CGE" );

		// init runs outside the try, so a failure there skips endProccess; no connection exists
		// yet at that point.
		secTest.init( initParams );
		
		try
		{
			secTest.beginProccess();
			
			authentMod = secTest.getAuthenticationModule();

			// Database failures surface as SecurityException and are printed by the catch below; a
			// rejected password only changes the status.
			authentMod.login( "ICD", "USER_PASSWORD" );

			System.out.println( "isAuthenticated: " + authentMod.isAuthenticated() );
			
			if( authentMod.isAuthenticated() )
			{
				authorizMod = secTest.getAuthorizationModule();
				
				// This call records the resource name and id, so getProtectedComponents with the
				// same name reuses them without another lookup.
				isProt = authorizMod.isProtectedResource( resource );
				
				if( isProt )
				{
					compPerms = authorizMod.getProtectedComponents( resource );
					
					dump( compPerms, "Protected components" );
				}
				
				// Fetched whether or not the resource is protected; for an unknown resource the
				// collection is empty.
				perms = authorizMod.getUserPermissions( resource );
				
				dump( perms, "permissoes do usuario" );
			}
			else
			{
				// Prints the mapped framework status, for example 1 when the procedure returned 1
				// or 3.
				System.out.println( "ERROR: STATUS LOGIN=" + authentMod.getStatus() );
			}
		}
		catch( Throwable e )
		{
			e.printStackTrace();
		}
        finally
        {
    		// Runs even after an exception, closing the connection opened by beginProccess.
    		secTest.endProccess();
        }
	}

	public static void dump( Permissions perms, String label )
	{
		System.out.println( "===>" + label );
		// Permissions.elements enumerates the permissions of every type held in the collection.
		Enumeration pms = perms.elements();
		Permission perm;
		while( pms.hasMoreElements() )
		{
			perm = (Permission) pms.nextElement();

			// Each line shows the permission's toString form.
			System.out.println( "PERMISSION: " + perm );
		}
		System.out.println( "----------------------" );
	}
}

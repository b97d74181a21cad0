/*
 * Wires the authentication and authorization modules to one JDBC connection obtained from a
 * container datasource. init turns AUTH_DATABASE into a JNDI name under
 * EnvironmentConstants.DS_PREFIX and creates both modules, passing itself so the authorization
 * module can read the logged-in principal. beginProccess must follow init and come before any
 * module call: it looks up the datasource and hands the same connection to both modules.
 * endProccess closes that connection and detaches it from the modules.
 */
package abril.security.module;

import discover.j2ee.util.ServiceLocatorJ2EE13;
import discover.security.SecurityException;
import discover.security.auth.AuthenticationModule;
import discover.security.auth.AuthorizationModule;
import discover.security.auth.SecurityModule;

import java.sql.Connection;
import java.util.Properties;

import javax.sql.DataSource;

public class AbrilSecurityModule implements SecurityModule
{
	private Connection conn;
	private AbrilAuthenticationModule authentMod;
	private AbrilAuthorizationModule authorizMod;
	private String authDB;

	public AbrilSecurityModule()
	{
		super();
	}

	/**
	 * Define um datasource.
	 */            
	public void init( Properties params )
		throws SecurityException
	{
		// Three forms are accepted: "/jdbc/X" becomes "java:/jdbc/X", "java:/jdbc/X" stays as it
		// is, and "jdbc/X" becomes "java:/jdbc/X". If the property is missing, getProperty returns
		// null and this call throws NullPointerException before the modules exist.
		if ( params.getProperty ("AUTH_DATABASE").startsWith ("/") )
        {
			this.authDB = EnvironmentConstants.DS_PREFIX + params.getProperty("AUTH_DATABASE").substring(1);
        }
		else if ( params.getProperty ("AUTH_DATABASE").startsWith (EnvironmentConstants.DS_PREFIX) )
        {
			this.authDB = params.getProperty ( "AUTH_DATABASE" );
        }
		else
        {
			this.authDB = EnvironmentConstants.DS_PREFIX + params.getProperty("AUTH_DATABASE");
        }
		
		this.authentMod = new AbrilAuthenticationModule();
		this.authorizMod = new AbrilAuthorizationModule();

		// Both modules receive the full property set; the authorization module reads SYSTEM_ID
		// from it.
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
			// The datasource is looked up on every call rather than cached.
			DataSource ds = ServiceLocatorJ2EE13.lookupDataSource( authDB );

			conn = ds.getConnection();
			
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
		// Close errors are swallowed, so the field is cleared and the modules are released
		// afterwards.
		if ( conn != null )
		{
			try
			{
				conn.close();
			}
			catch( Throwable ex )
			{
			}
		}

		conn = null;

		authentMod.release();
		authorizMod.release();
	}
            
	public boolean isProccessStarted()
	{
		// This is true from a successful beginProccess until endProccess.
		if( conn != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}

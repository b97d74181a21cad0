/*
 * Stands in for the Oracle JDBC driver and the Oracle auth server on this machine. Each SID of a
 * jdbc:oracle:thin:@localhost:PORT:SID URL is an H2 database kept in a file under the folder named by
 * the system property oracle.stub.dir (target/oradata by default); user and password go on to H2.
 * A new database gets auth-schema.sql and the stored functions of AuthFunctions. The connections
 * are H2's own, but prepareCall turns Oracle's "begin ? := NAME(ARGS); end;" into H2's
 * "? = call NAME(ARGS)".
 */
package oracle.jdbc.driver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver
{
	private static final Pattern URL = Pattern.compile( "jdbc:oracle:thin:@([^:]+):\\d+:(\\w+)" );
	private static final Pattern CALL_BLOCK = Pattern.compile( "(?is)\\s*begin\\s*\\?\\s*:=\\s*(.*?)\\s*;\\s*end\\s*;\\s*" );

	static
	{
		try
		{
			DriverManager.registerDriver( new OracleDriver() );
		}
		catch( SQLException e )
		{
			throw new ExceptionInInitializerError( e );
		}
	}

	public Connection connect( String url, Properties info ) throws SQLException
	{
		Matcher sid = URL.matcher( url );
		if( !sid.matches() )
		{
			return null;
		}

		if( !sid.group( 1 ).equals( "localhost" ) )
		{
			throw new SQLException( "No Oracle server at " + sid.group( 1 ) + ": this stand-in serves localhost only" );
		}

		File file = new File( System.getProperty( "oracle.stub.dir", "target/oradata" ), sid.group( 2 ) );
		Connection h2 = DriverManager.getConnection( "jdbc:h2:" + file.getAbsolutePath(), info );

		if( !h2.getMetaData().getTables( null, null, "USUARIO", null ).next() )
		{
			try( Statement st = h2.createStatement() )
			{
				st.execute( "RUNSCRIPT FROM 'classpath:/auth-schema.sql'" );
				st.execute( "CREATE ALIAS func_inf_autentica_usuario FOR 'oracle.jdbc.driver.AuthFunctions.autenticaUsuario'" );
				st.execute( "CREATE ALIAS func_inf_altera_senha FOR 'oracle.jdbc.driver.AuthFunctions.alteraSenha'" );
			}
		}

		return (Connection) Proxy.newProxyInstance( Connection.class.getClassLoader(), new Class[] { Connection.class },
			( proxy, method, args ) -> {
				if( method.getName().equals( "prepareCall" ) )
				{
					Matcher block = CALL_BLOCK.matcher( (String) args[0] );
					if( block.matches() )
					{
						args[0] = "? = call " + block.group( 1 );
					}
				}
				try
				{
					return method.invoke( h2, args );
				}
				catch( InvocationTargetException e )
				{
					throw e.getCause();
				}
			} );
	}

	public boolean acceptsURL( String url )
	{
		return URL.matcher( url ).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}

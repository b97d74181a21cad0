/*
 * Stands in for the discover framework's service locator: finds a datasource by its JNDI name.
 */
package discover.j2ee.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ServiceLocatorJ2EE13
{
	public static DataSource lookupDataSource( String name ) throws NamingException
	{
		return (DataSource) new InitialContext().lookup( name );
	}
}

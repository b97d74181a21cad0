/*
 * Deploys the site-profile bean in an embedded OpenEJB container, creates an entity with codes 1,
 * 2 and 3, and sets its project code to 9 through the returned remote. It then finds the entity by
 * key 1 and checks that all four codes read back. The context is closed whatever the outcome.
 */
package abril.security.module.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

/**
 * The site-profile entity bean deployed in an embedded EJB container.
 */
class SitePerfilTests
{
	@Test
	void aCreatedProfileIsFoundAgainByItsKey() throws Exception
	{
		Properties env = new Properties();
		env.setProperty( Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory" );
		// Limits deployment scanning to classpath entries under target/classes, where the main
		// beans are built.
		env.setProperty( "openejb.deployments.classpath.include", ".*/target/classes.*" );
		Context context = new InitialContext( env );
		try
		{
			SitePerfilHome home = (SitePerfilHome) context.lookup( "SitePerfilRemoteHome" );
			// create has no project argument, so the project code is set on the new entity's
			// remote.
			home.create( 1L, 2L, 3L ).setCod_projeto( 9L );

			SitePerfilRemote perfil = home.findByPrimaryKey( 1L );
			assertEquals( 1L, perfil.getCod_site_perfil() );
			assertEquals( 2L, perfil.getCod_perfil() );
			assertEquals( 3L, perfil.getCod_site() );
			assertEquals( 9L, perfil.getCod_projeto() );
		}
		finally
		{
			// Runs even when a lookup or assertion fails.
			context.close();
		}
	}
}

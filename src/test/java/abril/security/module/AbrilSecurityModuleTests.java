/*
 * Runs a whole cycle of AbrilSecurityModule (init, beginProccess, login, role lookup, endProccess)
 * against the auth database under three spellings of the same datasource name. It also checks that
 * a name with nothing bound makes beginProccess fail and leaves the cycle unstarted.
 */
package abril.security.module;

import static org.junit.jupiter.api.Assertions.*;

import discover.security.SecurityException;

import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A begin/end cycle of AbrilSecurityModule on the datasource bound by the naming stand-in.
 */
class AbrilSecurityModuleTests
{
	/**
	 * Only configures the module and does not begin a cycle, so an unbound name passes here and
	 * fails later in beginProccess.
	 */
	static AbrilSecurityModule init( String authDatabase ) throws Exception
	{
		Properties params = new Properties();
		params.setProperty( "AUTH_DATABASE", authDatabase );
		params.setProperty( "SYSTEM_ID", "CGE" );
		AbrilSecurityModule secModule = new AbrilSecurityModule();
		secModule.init( params );
		return secModule;
	}

	@ParameterizedTest
	@ValueSource( strings = { "/jdbc/CGE_AUTH", "jdbc/CGE_AUTH", "java:/jdbc/CGE_AUTH" } )
	void eachNameFormBeginsACycleThatJoinsTheModules( String authDatabase ) throws Exception
	{
		// Reloads the shared data so that changes made by AuthDatabaseTests, such as a blocked
		// ICD, do not reach this login.
		AuthDatabaseTests.run( "RUNSCRIPT FROM 'classpath:/auth-data.sql'" );
		AbrilSecurityModule secModule = init( authDatabase );

		secModule.beginProccess();
		assertTrue( secModule.isProccessStarted() );
		secModule.getAuthenticationModule().login( "ICD", "USER_PASSWORD" );
		assertTrue( secModule.getAuthenticationModule().isAuthenticated() );
		// Roles come back as a set of code strings, here the two held by ICD in the script data.
		assertEquals( Set.of( "10", "20" ), secModule.getAuthorizationModule().getUserRoles() );

		secModule.endProccess();
		assertFalse( secModule.isProccessStarted() );
	}

	@Test
	void anUnboundNameEndsInSecurityException() throws Exception
	{
		AbrilSecurityModule secModule = init( "jdbc/NENHUM" );

		// The name is first resolved inside beginProccess, and after the failure the module must
		// still report no cycle started.
		assertThrows( SecurityException.class, secModule::beginProccess );
		assertFalse( secModule.isProccessStarted() );
	}
}

/*
 * Tests the authentication and authorization modules of one AbrilSecurityModuleTest cycle, which
 * is begun before each test and ended after it. Each test reloads auth-data.sql first, so the rows
 * it reads and changes start from the script. The helpers open their own connections from the
 * AUTH_URL system property, reload or edit rows, flatten Permissions to name sets, and capture
 * what the check program prints.
 */
package abril.security.module;

import static org.junit.jupiter.api.Assertions.*;

import discover.security.SecurityException;
import discover.security.auth.AuthenticationModule;
import discover.security.auth.AuthorizationModule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.security.Permissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Jobs of the authentication and authorization modules, joined by the stand-alone check program's
 * security module over the Oracle stand-in (AUTH_URL is set by the build).
 */
class AuthDatabaseTests
{
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh module and cycle.
	 */
	private AbrilSecurityModuleTest secModule = new AbrilSecurityModuleTest();
	private AuthenticationModule authent;
	private AuthorizationModule authoriz;

	/**
	 * Opens a new connection on each call, and the caller must close it.
	 */
	static Connection connect() throws Exception
	{
		return DriverManager.getConnection( System.getProperty( "AUTH_URL" ), "icd", "DB_PASSWORD" );
	}

	/**
	 * The statement runs on its own connection, which is closed on return even if the statement
	 * fails.
	 */
	static void run( String sql ) throws Exception
	{
		try( Connection conn = connect() )
		{
			conn.createStatement().execute( sql );
		}
	}

	@BeforeEach
	void begin() throws Exception
	{
		// Tests here change rows, for example the password becomes NOVA or ICD is blocked, so the
		// data must be reloaded before the next cycle begins.
		run( "RUNSCRIPT FROM 'classpath:/auth-data.sql'" );
		Properties params = new Properties();
		params.setProperty( "SYSTEM_ID", "CGE" );
		// Only SYSTEM_ID is set and AUTH_DATABASE is left out, unlike AbrilSecurityModuleTests.
		secModule.init( params );
		secModule.beginProccess();
		// Both modules are taken after beginProccess and serve the whole test.
		authent = secModule.getAuthenticationModule();
		authoriz = secModule.getAuthorizationModule();
	}

	@AfterEach
	void end() throws Exception
	{
		secModule.endProccess();
	}

	/**
	 * Keeps only permission names, so duplicates collapse, order is lost, and an empty Permissions
	 * gives an empty set.
	 */
	static Set<String> names( Permissions perms )
	{
		return Collections.list( perms.elements() ).stream().map( Permission::getName ).collect( Collectors.toSet() );
	}

	@ParameterizedTest
	@CsvSource( {
		"ICD, USER_PASSWORD, 0",
		"NINGUEM, USER_PASSWORD, 1",
		"BLOQ, USER_PASSWORD, 2",
		"ICD, errada, 1",
		"VENC, USER_PASSWORD, 3",
		"TROCA, USER_PASSWORD, 4",
		"DESAT, USER_PASSWORD, 5" } )
	void loginMapsTheFunctionStatusAndKeepsTheUserOnlyOnSuccess( String user, String password, int status ) throws Exception
	{
		// A successful login comes first, so each failing row also shows that the earlier user is
		// dropped.
		authent.login( "ICD", "USER_PASSWORD" );
		// Module statuses differ from the stored function's codes. For wrong password ("errada")
		// the function returns 3 but the module reports 1, the same status as an unknown user.
		// Expired (function 4) becomes 3 and deactivated (function 7) becomes 5.
		authent.login( user, password );

		assertEquals( status, authent.getStatus() );
		assertEquals( status == 0, authent.isAuthenticated() );
		// A principal is expected only on status 0, and then its name must equal the login used.
		assertEquals( status == 0 ? user : null, authent.getPrincipal() == null ? null : authent.getPrincipal().getName() );
	}

	@Test
	void changedPasswordLogsInAndTheOldOneNoLongerDoes() throws Exception
	{
		// A successful change also leaves the user authenticated, with no separate login.
		authent.changePassword( "ICD", "USER_PASSWORD", "NOVA" );
		assertTrue( authent.isAuthenticated() );

		// The old password now counts as a wrong password, so the status is 1.
		authent.login( "ICD", "USER_PASSWORD" );
		assertEquals( 1, authent.getStatus() );
		authent.login( "ICD", "NOVA" );
		assertTrue( authent.isAuthenticated() );
	}

	@Test
	void changePasswordWithAnEmptyFieldThrowsAndClearsTheUser() throws Exception
	{
		authent.login( "ICD", "USER_PASSWORD" );

		// A blank new password is treated as undefined. It throws, and it also clears the login
		// made just before.
		SecurityException e = assertThrows( SecurityException.class, () -> authent.changePassword( "ICD", "USER_PASSWORD", " " ) );
		assertEquals( "Usuário ou senha indefinido!", e.getMessage() );
		assertNull( authent.getPrincipal() );
		assertFalse( authent.isAuthenticated() );
	}

	@Test
	void statusTakenFromTheFrameworkActsAsALoginUntilCleared() throws Exception
	{
		// Status 0 given directly authenticates ICD with no password check, and roles are then
		// read for that user.
		authent.setAuthenticationStatus( "ICD", (short) 0 );
		assertTrue( authent.isAuthenticated() );
		assertEquals( Set.of( "10", "20" ), authoriz.getUserRoles() );

		// After clear, the status is -1 and the role set is empty rather than null.
		authent.clear();
		assertNull( authent.getPrincipal() );
		assertEquals( -1, authent.getStatus() );
		assertEquals( Set.of(), authoriz.getUserRoles() );
	}

	@Test
	void onlyTopLevelFunctionsOfTheSystemAreProtected() throws Exception
	{
		// mapaPrevVenda is a top-level function of CGE. btnSalvar is one of its components and is
		// not protected as a resource itself, and an unknown name is not protected either.
		assertTrue( authoriz.isProtectedResource( "mapaPrevVenda" ) );
		assertFalse( authoriz.isProtectedResource( "btnSalvar" ) );
		assertFalse( authoriz.isProtectedResource( "outro" ) );
	}

	@Test
	void protectedComponentsFollowTheResourceAsked() throws Exception
	{
		// Asking about another resource first shows that the component lookup follows its own
		// argument.
		authoriz.isProtectedResource( "outro" );
		assertEquals( Set.of( "btnSalvar", "btnExcluir" ), names( authoriz.getProtectedComponents( "mapaPrevVenda" ) ) );
		assertEquals( Set.of(), names( authoriz.getProtectedComponents( "outro" ) ) );

		// A closed connection makes the next query fail with SecurityException, so queries go
		// through the connection last given to setConnection.
		Connection closed = connect();
		closed.close();
		authoriz.setConnection( closed );
		assertThrows( SecurityException.class, () -> authoriz.isProtectedResource( "mapaPrevVenda" ) );
		try( Connection conn = connect() )
		{
			authoriz.setConnection( conn );
			assertEquals( Set.of( "btnSalvar", "btnExcluir" ), names( authoriz.getProtectedComponents( "mapaPrevVenda" ) ) );
		}
	}

	@Test
	void userPermissionsArePageAccessAndTheUsersComponents() throws Exception
	{
		authent.login( "ICD", "USER_PASSWORD" );
		// ICD gets PAGE_ACCESS plus only the components granted to it: btnSalvar but not
		// btnExcluir.
		assertEquals( Set.of( "PAGE_ACCESS", "btnSalvar" ), names( authoriz.getUserPermissions( "mapaPrevVenda" ) ) );

		// An authenticated user with no grants on the resource gets an empty set, without even
		// PAGE_ACCESS.
		authent.setAuthenticationStatus( "OUTRO", (short) 0 );
		assertEquals( Set.of(), names( authoriz.getUserPermissions( "mapaPrevVenda" ) ) );
	}

	/**
	 * Swaps System.out for an auto-flushing buffer while main runs, and restores it in finally
	 * even if main throws.
	 */
	static String checkProgram() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut( new PrintStream( buffer, true ) );
		try
		{
			AbrilSecurityModuleTest.main( new String[0] );
		}
		finally
		{
			System.setOut( out );
		}
		return buffer.toString();
	}

	@Test
	void checkProgramPrintsComponentsAndPermissionsOrTheLoginStatus() throws Exception
	{
		String out = checkProgram();
		assertTrue( out.startsWith( "isAuthenticated: true" ), out );
		assertTrue( out.contains( "===>Protected components" ) && out.contains( "\"btnExcluir\"" ), out );
		assertTrue( out.contains( "\"PAGE_ACCESS\"" ), out );
		// btnSalvar is printed twice, once among the protected components and once among ICD's
		// permissions, so the split gives three parts.
		assertEquals( 2, out.split( "\"btnSalvar\"" ).length - 1, out );

		// Blocking ICD makes the function return 2, and the program then prints that status
		// instead of permissions.
		run( "UPDATE USUARIO SET SITUACAO = 'B' WHERE LOGIN = 'ICD'" );
		assertTrue( checkProgram().contains( "ERROR: STATUS LOGIN=2" ) );
	}
}

/*
 * Authenticates a user and changes passwords by calling stored database functions over a JDBC
 * connection that the owning security module supplies. Each function's integer result is
 * translated into the framework status kept in this object. setConnection must be called before
 * login or changePassword, because both use the connection. Both calls run clear first, so the
 * username, password and status describe only the latest attempt, and the username is kept only
 * when the mapped status is 0. Database or mapping errors reset the status to -1 and surface as
 * SecurityException.
 */
package abril.security.module;

import discover.security.SecurityException;
import discover.security.auth.AuthenticationModule;
import discover.security.auth.DiscoverPrincipal;
import discover.security.auth.SecurityModule;

import java.security.Principal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.Properties;

public class AbrilAuthenticationModule implements AuthenticationModule
{
	private String username;
	private String password;
	private Connection conn;
	private SecurityModule secModule;
	/**
	 * -1 means no result; it is the value after construction, after clear and after any failed
	 * call.
	 */
	private short status = -1;
	
	// Equivalência entre o status retornado pela procedure (índice) e o status do framework.
	private static short[] fmkStatusEquiv = {0,1,2,1,3,4,-1,5};
	
	// STATUS
	private static short ST_ABRIL_AUTHENTICATED_USERNAME = 0;
	private static short ST_ABRIL_INVALID_USERNAME       = 1;
	private static short ST_ABRIL_BLOCKED_USERNAME       = 2;
	private static short ST_ABRIL_INVALID_PASSWORD       = 3;
	private static short ST_ABRIL_EXPIRED_PASSWORD       = 4;
	private static short ST_ABRIL_PASSWORD_CHANGE        = 5;
	private static short ST_ABRIL_DEACTIVATED_USERNAME   = 7;
	
	
	public AbrilAuthenticationModule()
	{
		super();
	}

	/**
	 * @see AuthenticationModule#setConnection(Connection)
	 */
	public void setConnection( Connection conn )
	{
		this.conn = conn;
	}

	/**
	 * @see AuthenticationModule#release()
	 */
	public void release()
	{
		this.conn = null;
	}

	/**
	 * @see AuthenticationModule#clear()
	 */
	public void clear()
	{
		this.username = null;
		this.password = null;
		this.status = -1;
	}

	/**
	 * @see AuthenticationModule#init(Properties, SecurityModule)
	 */
	public void init( Properties params, SecurityModule secModule )
	{
		this.secModule = secModule;
	}

	/**
	 * Autentica o usuário através da função func_inf_autentica_usuario.
	 */
	public void login( String username, String password ) throws SecurityException
	{
		CallableStatement cstmt = null;
		int authenticationStatus;
		
		// Clearing first means a failed or rejected attempt leaves no user from an earlier login
		// behind.
		this.clear ();
		
		try
		{
			// The anonymous block returns the function result through the first placeholder,
			// registered as an INTEGER output parameter; the username and password fill the next
			// two.
			cstmt = this.conn.prepareCall("begin ? := func_inf_autentica_usuario(?,?); end;");
            cstmt.registerOutParameter(1, Types.INTEGER);
            cstmt.setString(2,username);
            cstmt.setString(3,password);
            cstmt.executeUpdate();
            
            authenticationStatus = cstmt.getInt(1);
            
            try
            {
                // Array indexing doubles as the range check: an out-of-range result raises
                // ArrayIndexOutOfBoundsException, which becomes a generic Exception that the outer
                // catch wraps.
                this.status = fmkStatusEquiv[ authenticationStatus ];
            }
            catch (ArrayIndexOutOfBoundsException ex)
            {
                throw new Exception ("Status desconhecido retornado pela procedure func_inf_autentica_usuario!");
            }
            
            // Storing the credentials only on success keeps getPrincipal returning null for every
            // non-zero mapped status.
            if ( this.isAuthenticated () )
            {
                this.username = username;
                this.password = password;
            }
		}
		catch (Throwable e)
		{
			// Any failure, including a null connection or an SQL error, forgets the partly set
			// status before rethrowing.
			this.status = -1;
			
			throw new SecurityException(e);
		}
		finally
		{
			// Close errors are ignored so they cannot replace the outcome or exception of the
			// call.
			if (cstmt != null) try {cstmt.close();} catch(Throwable ex){}
		}
	}

	/**
	 * @see AuthenticationModule#getPrincipal()
	 */
	public Principal getPrincipal()
	{
		// This stays null until a login or password change succeeds or setAuthenticationStatus
		// supplies a user; a new principal object is built on every call.
		if( username == null )
		{ 
			return null; 
		}
		
		return new DiscoverPrincipal( username );
	}

	/**
	 * @see AuthenticationModule#isAuthenticated()
	 */
	public boolean isAuthenticated() throws SecurityException
	{
		// This is true only for mapped status 0, which only a procedure result of 0 produces.
		if (status == ST_ABRIL_AUTHENTICATED_USERNAME )
		{
			return true;
		}
		
		return false;
	}

	/**
	 * @see AuthenticationModule#setAuthenticationStatus(String, short)
	 */
	public void setAuthenticationStatus( String userId, short status )
	{
		// Sets the state directly, without the database or the mapping table, so passing status 0
		// makes isAuthenticated true for userId.
		this.username = userId;
		this.status = status;
	}

	/**
	 * @see AuthenticationModule#getStatus()
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * @see AuthenticationModule#changePassword(String, String, String)
	 */
	public void changePassword( String userId, String oldPassword, String newPassword ) throws SecurityException
	{
		CallableStatement cstmt = null;
		int authenticationStatus;
		
		// Clearing happens before validation, so even rejected input leaves this module
		// unauthenticated.
		this.clear();
		
		try
		{
			// Whitespace-only values count as missing; for example, "  " trims to "" and is
			// rejected.
			if (userId == null || userId.trim().equals(""))
			{
				  throw new SecurityException("Usuário ou senha indefinido!");
			}
			
			if (oldPassword == null || oldPassword.trim().equals(""))
			{
				throw new SecurityException("Usuário ou senha indefinido!");
			}
			
            if (newPassword == null || newPassword.trim().equals(""))
            {
                throw new SecurityException("Usuário ou senha indefinido!");
            }
            
            // Follows the same pattern as login with a fourth placeholder, and the result goes
            // through the same mapping table.
            cstmt = this.conn.prepareCall("begin ? := func_inf_altera_senha(?,?,?); end;");
            cstmt.registerOutParameter(1, Types.INTEGER);
            cstmt.setString( 2, userId);
            cstmt.setString( 3, oldPassword );
            cstmt.setString( 4, newPassword );
            cstmt.executeUpdate();
            
            authenticationStatus = cstmt.getInt(1);
            
            try
            {
                this.status = fmkStatusEquiv[ authenticationStatus ];
            }
            catch (ArrayIndexOutOfBoundsException ex)
            {
                throw new Exception ("Status desconhecido retornado pela procedure func_inf_autentica_usuario!");
            }
            
            if ( this.isAuthenticated () )
            {
                // On success the new password becomes the stored credential.
                this.username = userId;
                this.password = newPassword;
            }			
		}
		catch (Throwable e)
		{
			this.status = -1;
			
			// Validation errors are already SecurityException and are rethrown as they are;
			// everything else is wrapped.
			if( e instanceof SecurityException )
			{
				throw (SecurityException)e;
			}
			else
			{
				throw new SecurityException(e);
			}
		}
		finally
		{
			if (cstmt != null) try {cstmt.close();} catch(Throwable ex){}
		}
		
	}
}

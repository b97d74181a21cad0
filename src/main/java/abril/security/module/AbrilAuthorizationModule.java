/*
 * Answers authorization questions for one system by querying function, group, user and
 * group-system views on the connection that the owning security module provides. A resource is a
 * top-level function of the system named by SYSTEM_ID, and its components are child functions
 * linked to it by parent code. User-specific queries take the user name from the principal of the
 * security module's authentication module, falling back to an empty string. isProtectedResource
 * records the last resource name and id, and getProtectedComponents reuses them for the same
 * resource. Failures are rethrown as SecurityException after the statements and result sets are
 * closed.
 */
package abril.security.module;

import discover.security.SecurityException;
import discover.security.auth.AuthenticationModule;
import discover.security.auth.AuthorizationModule;
import discover.security.auth.ComponentPermission;
import discover.security.auth.SecurityModule;

import java.security.Permissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashSet;
import java.util.Properties;

public class AbrilAuthorizationModule implements AuthorizationModule
{
	private Connection conn;
	private SecurityModule secModule;
	/**
	 * Bound as the system code in every query; it is null if the SYSTEM_ID property is absent.
	 */
	private String systemId;

	/**
	 * Function code of the resource named in lastResource, or null when that resource was not
	 * found as a top-level function.
	 */
	private Long lastResourceId;
	/**
	 * Starts as an empty string, so the first getProtectedComponents call for a real name triggers
	 * a lookup.
	 */
	private String lastResource = "";

	/**
	 * @see AuthorizationModule#init(Properties, SecurityModule)
	 */
	public void init( Properties params, SecurityModule secModule )
		throws SecurityException
	{
		this.secModule = secModule;
		this.systemId = params.getProperty("SYSTEM_ID");		
	}

	/**
	 * @see AuthorizationModule#setConnection(Connection)
	 */
	public void setConnection( Connection conn )
	{
		this.conn = conn;
	}

	/**
	 * @see AuthorizationModule#release()
	 */
	public void release()
	{
		conn = null;
	}

	/**
	 * @see AuthorizationModule#isProtectedResource(String)
	 */
	public boolean isProtectedResource( String resource ) throws SecurityException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sql;
		boolean res = false;

		try
		{
			// Recorded before the query; a failed lookup clears it so the next call looks it up again.
			lastResource = resource;
			
			sql = new StringBuffer();

			sql.append("SELECT COD_FUNCAO_FUNC COD_FUNC ");
			sql.append("FROM V_FUNCAO ");
			sql.append("WHERE COD_SISTEMA_FUNC = ? ");
			sql.append("AND COD_FUNCAO_PAI_FUNC IS NULL ");
			sql.append("AND NOME_FUNC = ? ");

			// Only top-level functions, with no parent function, count as protected resources.
			ps = conn.prepareStatement( sql.toString() );

			ps.setString( 1, systemId );
			ps.setString( 2, resource );

			rs = ps.executeQuery();
			
			// res is assigned and tested in one step; if several functions share the name, only
			// the first row's code is kept.
			if( res = rs.next() )
			{
				lastResourceId = new Long( rs.getLong( "COD_FUNC" ) );
			}
			else
			{
				// The name stays recorded with a null id, so a later getProtectedComponents for
				// the same name skips the lookup and finds no components.
				lastResourceId = null;
			}

			return res;
		}
		catch( Throwable e )
		{
			// Clearing both fields forces the next getProtectedComponents to query again instead
			// of using half-updated state.
			lastResource = null;
			lastResourceId = null;
			throw new SecurityException( e );
		}
		finally
		{
			if( rs != null )
			{
				try { rs.close(); } catch( Throwable ex ){}
			}
			if( ps != null )
			{
				try { ps.close(); } catch( Throwable ex ){}
			}
		}
	}

	/**
	 * @see AuthorizationModule#getUserPermissions(String)
	 */
	public Permissions getUserPermissions( String resource ) throws SecurityException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sql;
		AuthenticationModule authentMod;
		Permissions permissions = new Permissions();
		String username = "";

		sql = new StringBuffer();
		sql.append("SELECT F.COD_FUNCAO_FUNC COD_FUNC ");
		sql.append("FROM V_FUNCAO F, V_GRUPO_FUNCAO GF, V_GRUPO_USUARIO GU, V_GRUPO_SISTEMA GS ");
		sql.append("WHERE F.COD_FUNCAO_FUNC = GF.COD_FUNCAO_GRFU ");
		sql.append("AND GF.COD_SISTEMA_GRFU = F.COD_SISTEMA_FUNC ");
		sql.append("AND F.COD_SISTEMA_FUNC = ? ");
		sql.append("AND F.COD_FUNCAO_PAI_FUNC IS NULL ");
		sql.append("AND F.NOME_FUNC = ? ");
		sql.append("AND GF.COD_GRUPO_GRFU = GU.COD_GRUPO_GRUS ");
		sql.append("AND GS.COD_GRUPO_GRSI = GU.COD_GRUPO_GRUS ");
		sql.append("AND GS.COD_SISTEMA_GRSI = F.COD_SISTEMA_FUNC ");
		// Returns the function code only if the user belongs to a group that is granted the
		// function and is also linked to the same system.
		sql.append("AND GU.COD_USUARIO_GRUS = ? ");

		try
		{
			// Obtém o nome do usuário autenticado.
			if (secModule != null)
			{
				authentMod = secModule.getAuthenticationModule();
				if (authentMod != null && authentMod.getPrincipal() != null)
				{
					username = authentMod.getPrincipal().getName();
				}
			}

			ps = conn.prepareStatement( sql.toString() );

			ps.setString( 1, systemId );
			ps.setString( 2, resource );
			ps.setString( 3, username );

			rs = ps.executeQuery();

			// One matching row is enough: access to the page itself is granted as PAGE_ACCESS,
			// followed by the components the user may use.
			if( rs.next() )
			{
				permissions.add( new ComponentPermission( "PAGE_ACCESS" ) );

				Long idRecurso = new Long( rs.getLong( "COD_FUNC" ) );

				// Runs while this method's result set is still open, so two statements are active
				// on the same connection; a SecurityException thrown there is wrapped again by the
				// catch below.
				getUserComponentPermissions( permissions, idRecurso );
			}
		}
		catch( Throwable e )
		{
			throw new SecurityException( e );
		}
		finally
		{
			if( rs != null )
			{
				try { rs.close(); } catch( Throwable ex ){}
			}
			if( ps != null )
			{
				try { ps.close(); } catch( Throwable ex ){}
			}
		}

		// An empty collection is returned both when the resource is unknown and when no group of
		// the user grants it.
		return permissions;
	}
	
	/**
	 * @see AuthorizationModule#getUserComponentPermissions(Permissions, Long)
	 */
	public void getUserComponentPermissions( Permissions permissions, Long resourceId ) throws SecurityException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sql;
		AuthenticationModule authentMod;
		String username = "";

		sql = new StringBuffer();
		
		// Obtém o nome do usuário autenticado.
		if (secModule != null)
		{
			authentMod = secModule.getAuthenticationModule();
			if (authentMod != null && authentMod.getPrincipal() != null)
			{
				username = authentMod.getPrincipal().getName();
			}
		}

		sql.append("SELECT F.NOME_FUNC NOME_FUNC ");
		sql.append("FROM V_FUNCAO F, V_GRUPO_FUNCAO GF, V_GRUPO_USUARIO GU, V_GRUPO_SISTEMA GS ");
		sql.append("WHERE F.COD_FUNCAO_FUNC = GF.COD_FUNCAO_GRFU ");
		sql.append("AND GF.COD_SISTEMA_GRFU = F.COD_SISTEMA_FUNC ");
		sql.append("AND F.COD_SISTEMA_FUNC = ? ");
		// Children belong to this system and to a parent function of this system, so both system
		// placeholders take systemId.
		sql.append("AND F.COD_SISTEMA_PAI_FUNC = ? ");
		sql.append("AND F.COD_FUNCAO_PAI_FUNC = ? ");
		sql.append("AND GF.COD_GRUPO_GRFU  = GU.COD_GRUPO_GRUS ");
		sql.append("AND GS.COD_GRUPO_GRSI = GU.COD_GRUPO_GRUS ");
		sql.append("AND GS.COD_SISTEMA_GRSI = F.COD_SISTEMA_FUNC ");
		sql.append("AND GU.COD_USUARIO_GRUS = ? ");

		try
		{
			ps = conn.prepareStatement( sql.toString() );

			ps.setString( 1, systemId );
			ps.setString( 2, systemId );
			// setObject passes the Long code so the driver chooses the numeric binding.
			ps.setObject( 3, resourceId );
			ps.setString( 4, username );

			rs = ps.executeQuery();

			ComponentPermission perm;
			// Each row adds one permission named after a child function the user's groups are
			// granted.
			while( rs.next() )
			{
				perm = new ComponentPermission(rs.getString( "NOME_FUNC" ) );
				permissions.add( perm );
			}
		}
		catch( Throwable e )
		{
			throw new SecurityException( e );
		}
		finally
		{
			if( rs != null )
			{
				try { rs.close(); } catch( Throwable ex ){}
			}
			if( ps != null )
			{
				try { ps.close(); } catch( Throwable ex ){}
			}
		}
	}

	/**
	 * @see AuthorizationModule#getProtectedComponents(String)
	 */
	public Permissions getProtectedComponents( String resource ) throws SecurityException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Permissions permissions = new Permissions();
		StringBuffer sql = new StringBuffer();

		try
		{
			// Looks the resource up only when it differs from the cached name; for example, two
			// consecutive calls with the same name run the lookup at most once.
			if( lastResource == null || !lastResource.equals( resource ) )
			{
				isProtectedResource( resource );
			}

			sql.append("SELECT NOME_FUNC NOME_FUNC ");
			sql.append("FROM V_FUNCAO ");
			sql.append("WHERE COD_SISTEMA_FUNC = ? ");
			sql.append("AND COD_SISTEMA_PAI_FUNC = ? ");
			// Unlike the user queries, this lists every child of the resource, whether granted or
			// not.
			sql.append("AND COD_FUNCAO_PAI_FUNC = ? ");

			ps = conn.prepareStatement( sql.toString() );

			ps.setString( 1, systemId );
			ps.setString( 2, systemId );
			
			// When the resource was not found, NULL is bound; an SQL comparison with NULL is never
			// true, so the query returns no rows and the result is empty.
			if (lastResourceId == null)
			{
				ps.setNull( 3, Types.NUMERIC);
			}
			else
			{
				ps.setObject( 3, lastResourceId );
			}

			rs = ps.executeQuery();

			ComponentPermission perm;
			while( rs.next() )
			{
				perm = new ComponentPermission( rs.getString( "NOME_FUNC" ) );
				permissions.add( perm );
			}

			return permissions;
		}
		catch( Throwable e )
		{
			// Also covers failures from the lookup call above, which are wrapped a second time.
			throw new SecurityException( e );
		}
		finally
		{
			if( rs != null )
			{
				try { rs.close(); } catch( Throwable ex ){}
			}
			if( ps != null )
			{
				try { ps.close(); } catch( Throwable ex ){}
			}
		}
	}

	/**
	 * @see AuthorizationModule#getUserRoles()
	 */
	public HashSet getUserRoles() throws SecurityException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sql;
		AuthenticationModule authentMod;
		HashSet retValue;
		String username = "";

		sql = new StringBuffer();
		retValue = new HashSet();
		// Group codes serve as the roles; the set keeps each code once even if the view returns it
		// more than once.
		sql.append("SELECT COD_GRUPO_GRUS ");
		sql.append("  FROM V_GRUPO_USUARIO ");
		sql.append(" WHERE COD_USUARIO_GRUS = ? ");

		try
		{
			// Obtém o nome do usuário autenticado.
			if (secModule != null)
			{
				authentMod = secModule.getAuthenticationModule();
				if (authentMod != null && authentMod.getPrincipal() != null)
				{
					username = authentMod.getPrincipal().getName();
				}
			}

			ps = conn.prepareStatement( sql.toString() );
			ps.setString( 1, username );

			rs = ps.executeQuery();

			String role;
			while( rs.next() )
			{
				role = rs.getString( "COD_GRUPO_GRUS" );
				retValue.add(role);
			}
		}
		catch( Throwable e )
		{
			throw new SecurityException( e );
		}
		finally
		{
			if( rs != null )
			{
				try { rs.close(); } catch( Throwable ex ){}
			}
			if( ps != null )
			{
				try { ps.close(); } catch( Throwable ex ){}
			}
		}

		// The set is empty when the bound user name has no group rows.
		return retValue;
	}    
}

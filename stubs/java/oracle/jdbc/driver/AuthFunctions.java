/*
 * Stands in for the stored functions of the Oracle auth database, bound by OracleDriver as H2
 * aliases. They return the procedure statuses named by the ST_ABRIL_* constants of
 * AbrilAuthenticationModule: 0 authenticated, 1 no such user, 2 blocked, 3 wrong password,
 * 4 expired password, 5 password change required, 7 deactivated.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

public class AuthFunctions
{
	/**
	 * func_inf_autentica_usuario(user, password).
	 */
	public static int autenticaUsuario( Connection conn, String login, String senha ) throws SQLException
	{
		try( PreparedStatement ps = conn.prepareStatement( "SELECT SENHA, SITUACAO, DATA_EXPIRA_SENHA FROM USUARIO WHERE LOGIN = ?" ) )
		{
			ps.setString( 1, login );
			ResultSet rs = ps.executeQuery();

			if( !rs.next() )
			{
				return 1;
			}

			String situacao = rs.getString( "SITUACAO" );
			Date expira = rs.getDate( "DATA_EXPIRA_SENHA" );

			if( situacao.equals( "D" ) )
			{
				return 7;
			}
			if( situacao.equals( "B" ) )
			{
				return 2;
			}
			if( !rs.getString( "SENHA" ).equals( senha ) )
			{
				return 3;
			}
			if( expira != null && expira.toLocalDate().isBefore( LocalDate.now() ) )
			{
				return 4;
			}
			if( situacao.equals( "T" ) )
			{
				return 5;
			}
			return 0;
		}
	}

	/**
	 * func_inf_altera_senha(user, oldPassword, newPassword): checks user and old password as
	 * autenticaUsuario does, but an expired password or one due for change does not stop it.
	 */
	public static int alteraSenha( Connection conn, String login, String senhaAtual, String novaSenha ) throws SQLException
	{
		int status = autenticaUsuario( conn, login, senhaAtual );
		if( status != 0 && status != 4 && status != 5 )
		{
			return status;
		}

		try( PreparedStatement ps = conn.prepareStatement( "UPDATE USUARIO SET SENHA = ?, SITUACAO = 'A', DATA_EXPIRA_SENHA = NULL WHERE LOGIN = ?" ) )
		{
			ps.setString( 1, novaSenha );
			ps.setString( 2, login );
			ps.executeUpdate();
		}
		return 0;
	}
}

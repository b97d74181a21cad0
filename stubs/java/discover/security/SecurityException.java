/*
 * Stands in for the discover framework's security exception: only the members this module calls.
 */
package discover.security;

public class SecurityException extends Exception
{
	public SecurityException( String message )
	{
		super( message );
	}

	public SecurityException( Throwable cause )
	{
		super( cause );
	}
}

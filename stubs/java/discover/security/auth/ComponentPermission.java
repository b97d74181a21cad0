/*
 * Stands in for the discover framework's permission on a page component, named by the component.
 */
package discover.security.auth;

import java.security.BasicPermission;

public class ComponentPermission extends BasicPermission
{
	public ComponentPermission( String name )
	{
		super( name );
	}
}

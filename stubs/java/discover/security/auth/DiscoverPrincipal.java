/*
 * Stands in for the discover framework's principal: a user known by name.
 */
package discover.security.auth;

import java.security.Principal;

public class DiscoverPrincipal implements Principal
{
	private String name;

	public DiscoverPrincipal( String name )
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}

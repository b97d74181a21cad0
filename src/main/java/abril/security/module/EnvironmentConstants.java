/*
 * Holds the JNDI prefix that AbrilSecurityModule puts in front of datasource names.
 */
package abril.security.module;

public class EnvironmentConstants
{
	public static String DS_PREFIX = "java:/";
}

/*
 * Holds the application name, which getAppName returns as a constant.
 */
package sek.ase.auditor;

public class Version
{
	public static String getAppName()
	{
		return "sek-ase-auditor";
	}
}

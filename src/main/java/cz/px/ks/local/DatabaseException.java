/*
 * Checked exception that carries only a message text for local database failures.
 */
package cz.px.ks.local;

public class DatabaseException extends Exception
{
	public DatabaseException(String message)
	{
		super(message) ;
	}
}

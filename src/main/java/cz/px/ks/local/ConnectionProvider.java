/*
 * Opens, tests and closes JDBC connections using settings read once at construction: driver class,
 * URL, and optional init and check statements. openConnection signs in with the local credentials
 * when a user name is set, turns on auto-commit and runs the init statement.
 * checkConnectionInvalid tests a connection with the check statement or Connection.isValid and
 * closes it on failure, so callers drop their reference after a true result.
 */
package cz.px.ks.local;

import cz.px.ks.config.AuthHandler;
import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.config.MissingConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionProvider
{
	private static final Logger LOG = LogManager.getLogger(ConnectionProvider.class);
	private final Credentials credentials ;
	private final String connectionInit ;
	private final String connectionCheck ;
	private final String url ;

	public ConnectionProvider(Config config, Credentials credentials) throws MissingConfig
	{
		this.credentials = credentials ;
		String driver = config.dbDriver();
		// An empty driver name skips explicit loading; a class that cannot be loaded is only
		// logged, so the problem shows later when connecting.
		if (!driver.isEmpty())
		{
			try
			{
				Class.forName(driver);
			}
			catch (ClassNotFoundException e)
			{
				LOG.warn("Cannot load DB driver: " + e.getMessage());
			}
		}

		connectionInit = config.connectionInit() ;
		connectionCheck = config.connectionCheck() ;
		if (!connectionInit.isBlank())
			LOG.info("Connection INIT parameter is: " + connectionInit);
		if (!connectionCheck.isBlank())
			LOG.info("Connection CHECK parameter is: " + connectionCheck);

		url = config.dbUrl();
	}

	Connection openConnection() throws SQLException
	{
		// This DriverManager setting is global, so the 10-second login limit applies to every
		// DriverManager connection in the process.
		DriverManager.setLoginTimeout(10);
		Connection connection ;
		AuthHandler auth = credentials.local();
		// A blank user name means the URL alone must carry any credentials.
		if (auth.username().isBlank())
			connection = DriverManager.getConnection(url) ;
		else
			connection = DriverManager.getConnection(url, auth.username(), auth.password());
		connection.setAutoCommit(true);
		// A failing init statement is logged and the connection is still returned.
		if (!connectionInit.isBlank())
		{	try (Statement s = connection.createStatement())
			{	s.execute(connectionInit) ;
			}
			catch (SQLException e)
			{	LOG.warn("Connection Init (" + connectionInit + ") failed: " + e.getMessage());
			}
		}
		LOG.info("Opening new database conection");
		return connection ;
	}

	boolean checkConnectionInvalid(Connection connection)
	{
		// A null connection is reported as not invalid, leaving the caller's null for its own
		// reopening logic.
		if (connection == null)
			return false ;

		boolean valid ;
		try
		{	if (connectionCheck.isBlank())
			{	valid = connection.isValid(2) ;
				if (!valid)
					LOG.info("Connection is not valid") ;
			}
			else
			{	try (Statement s = connection.createStatement())
				{	s.execute(connectionCheck) ;
					// A check statement that runs without an exception counts as valid; its
					// results are ignored.
					valid = true ;
				}
			}
		}
		catch (Exception e)
		{	LOG.info("Connection is not valid: " + e.getMessage());
			valid = false ;
		}
		// The connection is closed without a warning because it is already judged broken; after a
		// true result it must not be used again.
		if (!valid)
			closeConnection(connection, false);
		return !valid ;
	}

	void closeConnection(Connection connection)
	{
		closeConnection(connection, true);
	}

	private void closeConnection(Connection connection, boolean logWarning)
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
				if (logWarning)
					LOG.warn("Exception when closing connection: " + e.getMessage());
			}
		}
	}

}

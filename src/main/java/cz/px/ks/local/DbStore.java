/*
 * Connects the local database to the rest of the program through one connection field that
 * ensureConnection reopens whenever it is null. The methods depend on an order:
 * initializeMandatory reads the stav_ks metadata, initializeRest reads the other tables and builds
 * the Transformer and ResponseWriter, alreadyRunning seeds or resets the status rows, and
 * startWorkerThreads starts the writer. readRequests then pulls pending DR_IN rows as
 * Transformations, responses and feeds are written back, and status methods store event codes. A
 * method that finds the connection broken nulls the field so the next call reconnects.
 */
package cz.px.ks.local;

import cz.px.ks.config.Config;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.model.Cisprik;
import cz.px.ks.model.FeedConsumer;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.Message;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one connection. Null means it is reopened by the next ensureConnection call.
 */
public class DbStore
{
	private static final Logger LOG = LogManager.getLogger(DbStore.class);
	/**
	 * Caps each readRequests call at 100 rows, used both as the list capacity and the statement's
	 * max rows.
	 */
	private static final int READ_LIMIT = 100 ;
	private static final int QUERY_TIMEOUT_SECONDS = 10 ;
	private final ConnectionProvider connectionProvider ;
	private final Meta meta = new Meta() ;
	private final StavKS stavKS = new StavKS() ;
	private final Config config ;
	private ApiDefinition definition ;
	private Transformer transformer ;
	/**
	 * Null means closed or never opened; every method that uses it calls ensureConnection first.
	 */
	private Connection connection ;
	private ResponseWriter responseWriter ;

	public DbStore(ConnectionProvider connectionProvider, Config config)
	{
		this.connectionProvider = connectionProvider;
		this.config = config ;
	}

	/**
	 * Only the status table is checked here; a missing table or column or any SQL error becomes a
	 * DatabaseException whose text comes from Message.
	 */
	public void initializeMandatory() throws DatabaseException
	{
		ensureConnection();

		try
		{	stavKS.readMetadata(connection);
		}
		catch (MissingTable e)
		{	LOG.error("Missing mandatory table '" + e.tableName + "' in local database.") ;
			throw new DatabaseException(Message.format("error_db_missing_table", e.tableName));
		}
		catch (MissingColumn e)
		{	LOG.error("Missing mandatory column '" + e.columnName + "' in table '" + e.tableName + "' in local database.") ;
			throw new DatabaseException(Message.format("error_db_missing_column", e.columnName, e.tableName));
		}
		catch (SQLException e)
		{	LOG.error("General SQL error", e) ;
			throw new DatabaseException(Message.getWith("error_db_general", e.getMessage()));
		}

	}

	/**
	 * A failing DB init statement is only logged. transformer and responseWriter stay null until
	 * this completes, so readRequests, putResponse and startWorkerThreads depend on it.
	 */
	public void initializeRest(ApiDefinition definition) throws DatabaseException
	{
		ensureConnection();

		meta.initialize(connection, definition);

		if (!config.dbInit().isBlank())
		{
			LOG.info("Database INIT parameter is: " + config.dbInit());
			try (Statement s = connection.createStatement())
			{	s.execute(config.dbInit()) ;
			}
			catch (SQLException e)
			{	LOG.warn("DB Init (" + config.dbInit() + ") failed: " + e.getMessage());
			}
		}

		this.definition = definition ;
		this.transformer = new Transformer(definition, config) ;
		responseWriter = new ResponseWriter(connectionProvider, meta, transformer, definition);
	}

	/**
	 * Acts on the result of stavKS.alreadyRunning: -1 inserts the five status rows (KS, PSE 10 and
	 * 20, CDCP 10 and 20) with state "n", 0 resets the four feed rows to "n" and leaves the KS
	 * row, and only 1 makes this return true. Any other value changes nothing and returns false.
	 */
	public boolean alreadyRunning() throws DatabaseException
	{
		ensureConnection();
		int rc ;
		try
		{	rc = stavKS.alreadyRunning(connection) ;
		}
		catch (SQLException e)
		{	LOG.error("Cannot check status in table stav_ks", e);
			throw new DatabaseException("Chyba při čtení stavu z tabulky stav_ks: " + e.getMessage());
		}

		// record missing, insert new rows
		if (rc == -1)
		{
			// Each row has its own try, so one failed insert, such as a duplicate, does not stop
			// the rest; all rows reuse this statement with rebound parameters.
			try (PreparedStatement insert = stavKS.prepareInsert(connection))
			{
				try
				{	stavKS.setParams("KS", "KS", "n", insert);
				  	insert.executeUpdate() ;
				}
				catch (SQLException e)
				{	LOG.warn("Exception when INSERTing 'KS' row into stav_ks: " + e.getMessage());
				}

				try
				{	stavKS.setParams("10", "PSE", "n", insert);
					insert.executeUpdate() ;
				}
				catch (SQLException e)
				{	LOG.warn("Exception when INSERTing 'PSE-10' row into stav_ks: " + e.getMessage());
				}

				try
				{	stavKS.setParams("20", "PSE", "n", insert);
					insert.executeUpdate();
				}
				catch (SQLException e)
				{	LOG.warn("Exception when INSERTing 'PSE-20' row into stav_ks: " + e.getMessage());
				}

				try
				{	stavKS.setParams("10", "CDCP", "n", insert);
					insert.executeUpdate();
				}
				catch (SQLException e)
				{	LOG.warn("Exception when INSERTing 'CDCP-10' row into stav_ks: " + e.getMessage());
				}

				try
				{	stavKS.setParams("20", "CDCP", "n", insert);
					insert.executeUpdate() ;
				}
				catch (SQLException e)
				{	LOG.warn("Exception when INSERTing 'CDCP-20' row into stav_ks: " + e.getMessage());
				}
			}
			catch (SQLException e)
			{
				LOG.warn("Exception when INSERTing rows into stav_ks: " + e.getMessage());
			}
		}

		if (rc == 0)
		{
			try (PreparedStatement update = stavKS.prepareUpdate(connection))
			{
				try
				{	stavKS.setParams("10", "PSE", "n", update);
					update.executeUpdate();
				}
				catch (SQLException e)
				{	LOG.warn("Exception when UPDATING 'PSE-10' row in stav_ks: " + e.getMessage());
				}

				try
				{	stavKS.setParams("20", "PSE", "n", update);
					update.executeUpdate();
				}
				catch (SQLException e)
				{	LOG.warn("Exception when UPDATING 'PSE-20' row in stav_ks: " + e.getMessage());
				}

				try
				{	stavKS.setParams("10", "CDCP", "n", update);
					update.executeUpdate();
				}
				catch (SQLException e)
				{	LOG.warn("Exception when UPDATING 'CDCP-10' row io stav_ks: " + e.getMessage());
				}

				try
				{	stavKS.setParams("20", "CDCP", "n", update);
					update.executeUpdate();
				}
				catch (SQLException e)
				{	LOG.warn("Exception when UPDATING 'CDCP-20' row io stav_ks: " + e.getMessage());
				}
			}
			catch (SQLException e)
			{
				LOG.warn("Exception when UPDATING rows into stav_: " + e.getMessage());
			}
		}

		return rc == 1 ;
	}

	/**
	 * Set by the first read failure so repeated polling logs the error once; the next successful
	 * read clears it and logs an info line.
	 */
	private boolean errorReported = false ;

	public List<Transformation> readRequests(boolean onlyHighPriority)
	{
		List<Transformation> result = new ArrayList<>(READ_LIMIT) ;

		try
		{
			ensureConnection();
			// The statement's single int parameter is 2 when only high-priority requests are
			// wanted, otherwise 1.
			try(PreparedStatement statement = meta.drIn.prepare(connection) )
			{
				statement.setMaxRows(READ_LIMIT);
				statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
				statement.setInt(1, onlyHighPriority ? 2 : 1) ;
				ResultSet resultSet = statement.executeQuery() ;

				while (resultSet.next())
				{
					// updateRow needs the statement from drIn.prepare to be updatable. Each row is
					// marked right after it is transformed and handed on only once marked, so a
					// failure midway leaves earlier rows marked and the failed row unread.
					Transformation t = transformer.fromDatabase(resultSet.getLong(2), resultSet.getLong(3), resultSet.getString(4));
					// marking record as processed
					resultSet.updateString(1, "X");
					resultSet.updateRow();
					result.add(t);
				}
				if (errorReported)
				{
					errorReported = false ;
					LOG.info("DR_IN reader resumed") ;
				}
			}
			catch (SQLException e)
			{
				// On a read error the connection is tested; if invalid it is already closed, and
				// nulling the field makes the next poll reconnect. SQL and connection errors are
				// not thrown, and any rows marked before the error are still returned.
				if (connectionProvider.checkConnectionInvalid(connection))
					connection = null ;

				if (!errorReported)
				{
					LOG.error("Cannot read data from DR_IN table: " + e.getMessage());
					errorReported = true;
				}
			}
		}
		catch (DatabaseException e)
		{
			// The connection could not be opened; this is logged only once, under the same flag as
			// read errors.
			if (!errorReported)
			{
				LOG.error(e.getMessage());
				errorReported = true ;
			}
		}

		return result ;
	}

	public void putResponse(PxResponse response)
	{
		responseWriter.put(response);
	}

	/**
	 * Returns false when no feed table is configured for the request's endpoint part and feed
	 * kind; otherwise stores that table's last cisprik in the request.
	 */
	public boolean addLastCisprik(PxRequest r) throws DatabaseException
	{
		FeedID id = FeedID.of(r.apiEndpoint.endpointPart, r.serviceCode.feedKind()) ;
		DrFeed f = meta.feedTables.get(id) ;
		if (f == null)
			return false ;

		// Validated first so that a stale connection is replaced instead of failing the query.
		if (connectionProvider.checkConnectionInvalid(connection))
			connection = null ;

		ensureConnection() ;
		try
		{	long cisprik = f.getLastCisprik(connection) ;
			r.setFeedLastCisprik(new Cisprik(cisprik));
			return true ;
		}
		catch (SQLException e)
		{	throw new DatabaseException(Message.format("error_db_cisprik", f.tableName));
		}
	}

	public void startWorkerThreads()
	{
		responseWriter.start();
	}

	/**
	 * The response writer writes the responses it holds, then ends and closes its connection.
	 */
	public void stopWorkerThreads()
	{
		// responseWriter is null when initializeRest never ran, and stopping is then skipped.
		if (responseWriter != null)
			responseWriter.stop();
	}

	private void ensureConnection() throws DatabaseException
	{
		if (connection == null)
			try
			{
				connection = connectionProvider.openConnection();
			}
			catch (SQLException e)
			{
				throw new DatabaseException(Message.getWith("error_db_connection", e.getMessage()));
			}
	}

	/**
	 * The lookup result is passed to FeedWriter as it is, which is null when no feed table matches
	 * feedID.
	 */
	public FeedConsumer getFeedConsumer(FeedID feedID)
	{
		DrFeed f = meta.feedTables.get(feedID) ;
		return new FeedWriter(connectionProvider, transformer, definition, f, this, feedID) ;
	}

	/**
	 * Uses the caller's connection, not this store's. The service code is "10" for GENERAL_FEED
	 * and "20" for any other kind, so a general CDCP feed updates row (10, CDCP). Failures are
	 * only logged.
	 */
	public void updateFeed(Connection connection, FeedID feedID, EventAction eventAction)
	{
		try (PreparedStatement ps = stavKS.prepareUpdate(connection))
		{
			String rozhr = feedID.part.name() ;
			String sluzba = feedID.kind == FeedKind.GENERAL_FEED ? "10" : "20" ;
			String stav = eventAction.code ;
			stavKS.setParams(sluzba, rozhr, stav, ps);
			ps.executeUpdate() ;
		}
		catch (SQLException e)
		{	LOG.error("Cannot update table stav_ks for {} to status {}: {}", feedID, eventAction, e.getMessage());
		}
	}

	/**
	 * Catches every Exception, a failed reconnect included, so a status update does not propagate
	 * errors; a null message is replaced for the log.
	 */
	public void updateStavKS(EventAction eventAction)
	{
		if (connectionProvider.checkConnectionInvalid(connection))
			connection = null ;

		try
		{	ensureConnection();

			try (PreparedStatement ps = stavKS.prepareUpdate(connection))
			{	stavKS.setParams("KS", "KS", eventAction.code, ps);
				ps.executeUpdate();
			}
		}
		catch (Exception e)
		{	String msg = e.getMessage() != null ? e.getMessage() : "-no-message-" ;
			LOG.error("Cannot update table stav_ks for KS to status " + eventAction + ": " + msg);
		}
	}

	/**
	 * closeConnection skips null, so a second call does nothing, and the next database call
	 * reopens the connection.
	 */
	public void disconnect()
	{
		connectionProvider.closeConnection(connection);
		connection = null ;
	}
}

/*
 * Base for table wrappers that find which of several candidate table names exists, check its
 * columns, and build SQL text from the Column objects found. detectTableName probes each name with
 * a query that returns no rows and stores the first that works in tableName. It can trace that
 * table's metadata, then hands the metadata to the subclass's detectColumns, which in DlTable
 * calls getColumn. tableName is set only by detectTableName, so getColumn, addColumnNames users
 * and deleteTable rely on it having run first.
 */
package cz.px.ks.local;

import cz.px.ks.config.Trace;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class AbstractTable
{
	private static final Logger LOG = LogManager.getLogger(AbstractTable.class);
	String tableName ;

	/**
	 * Identify table name available in the database, out of given list of table names
	 * @param names
	 * @throws MissingTable
	 * @throws MissingColumn
	 * @throws SQLException
	 */
	void detectTableName(Statement statement, String ... names) throws MissingTable, MissingColumn, SQLException
	{
		// Candidates are tried in the given order and the first queryable one wins, so for
		// ("dr_x", "DR_X") the lower-case name is used when both work.
		for (String candidate : names)

		{	ResultSet resultSet ;
			// The condition 1=2 is never true, so the probe yields only column metadata and no
			// rows; any SQLException just means this candidate is not there.
			try
			{	resultSet = statement.executeQuery("select * from " + candidate + " where 1=2");
			}
			catch (SQLException e)
			{	continue ;
			}

			// table found
			tableName = candidate ;

			// detect columns, at least one must exist for the table to be considered valid
			ResultSetMetaData meta = resultSet.getMetaData();
			// A MissingColumn from the subclass propagates with tableName already set to this
			// candidate, and later candidates are not tried.
			detectColumns(logMetaData(meta, tableName));
			return ;
		}
		// Reached only when every candidate failed, and the exception names the first one; an
		// empty names array throws ArrayIndexOutOfBoundsException here instead.
		throw new MissingTable(names[0]) ;
	}

	abstract void detectColumns(ResultSetMetaData meta) throws SQLException, MissingColumn;

	/**
	 * JDBC column indexes start at 1, so 0 serves as the not-found result; names are matched
	 * ignoring case.
	 */
	private int indexOfColumn(ResultSetMetaData meta, String columnName) throws SQLException
	{	for (int i=1; i <= meta.getColumnCount(); i++)
		{	if (columnName.equalsIgnoreCase(meta.getColumnName(i)))
				return i ;
		}
		return 0 ;
	}

	/**
	 * The returned Column carries the name and type code as the database reports them, so its
	 * spelling may differ in case from columnName. A missing optional column yields null; a
	 * missing mandatory one throws.
	 */
	Column getColumn(ResultSetMetaData meta, String columnName, boolean optional) throws MissingColumn, SQLException
	{	int index = indexOfColumn(meta, columnName);
		if (index == 0)
		{
			if (!optional)
				throw new MissingColumn(columnName, tableName) ;
			else
				return null ;
		}
		return new Column(meta.getColumnName(index), meta.getColumnType(index));
	}

	/**
	 * Each non-null column adds a leading ", " before its name, so the builder must already hold
	 * at least one name; nulls from absent optional columns are skipped.
	 */
	void addColumnNames(final StringBuilder b, Column ... optionalColumns)
	{	for (Column c : optionalColumns)
		{	if (c != null)
				b.append(", ").append(c.name) ;
		}
	}

	/**
	 * Adds one ", ?" for each non-null column, the same ones addColumnNames appends, so
	 * placeholders stay in step with names given the same arguments.
	 */
	void addPlaceholder(final StringBuilder b, Column ... optionalColumns)
	{	for (Column c : optionalColumns)
		{	if (c != null)
				b.append(", ?") ;
		}
	}

	void deleteTable(Connection con) throws SQLException
	{
		try (Statement s = con.createStatement())
		{	s.executeUpdate("delete from " + tableName) ;
		}
	}

	/**
	 * Returns meta unchanged so it can wrap the argument to detectColumns; an error while reading
	 * metadata for the trace is logged and not rethrown.
	 */
	private ResultSetMetaData logMetaData(ResultSetMetaData meta, String tableName)
	{
		if (Trace.metadata)
		{
			LOG.trace("Metadata for table " + tableName);
			try
			{
				for (int i = 1; i <= meta.getColumnCount(); i++)
					LOG.trace("column name '{}', type '{}'", meta.getColumnName(i), meta.getColumnTypeName(i));
			}
			catch (SQLException e)
			{
				LOG.error("Cannot read column metadata for table {}: {}", tableName, e.getMessage());
			}
		}
		return meta ;
	}
}

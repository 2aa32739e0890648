/*
 * Maps a service's output fields onto a download table and binds one record per insert.
 * readMetadata finds the table under the lower- or upper-case configured name, detectColumns pairs
 * each non-B output field with an existing column, and buildSql builds the insert. A missing
 * table, missing mandatory column or no matched column makes readMetadata warn and return false.
 * setParams then binds a PxRecord's values in that same column order, building TYOB and ORIG
 * specially for CDCP endpoints.
 */
package cz.px.ks.local;

import cz.px.ks.TextUtils;
import cz.px.ks.definiton.FieldType;
import cz.px.ks.definiton.OutputFieldDefinition;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.PxRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DlTable extends AbstractTable
{
	private static final Logger LOG = LogManager.getLogger(AbstractTable.class);
	private static boolean allowNulls = false ;
	private final ServiceDefinition definition ;

	public static void setAllowNulls(boolean allowNulls)
	{
		DlTable.allowNulls = allowNulls;
	}

	private static class Field
	{
		final OutputFieldDefinition definition ;
		final Column column ;

		Field(OutputFieldDefinition definition, Column column)
		{
			this.definition = definition;
			this.column= column;
		}
	}

	/**
	 * The order of this list fixes both the column order in sqlInsert and the parameter indexes
	 * used by setParams.
	 */
	private final ArrayList<Field> columns = new ArrayList<>() ;
	private String sqlInsert ;

	DlTable(ServiceDefinition definition)
	{
		this.definition = definition ;
	}

	boolean readMetadata(Connection con, String configuredTableName) throws SQLException
	{
		try (Statement s = con.createStatement())
		{
			// Lower case is tried first; when both fail, MissingTable names the lower-case form.
			detectTableName(s, configuredTableName.toLowerCase(), configuredTableName.toUpperCase());
		}
		catch (MissingTable e)
		{	LOG.warn("Download table '" + configuredTableName + "' not found in local database. Table 'DR_IT' will be used instead.") ;
			return false ;
		}
		catch (MissingColumn e)
		{	if (e.columnName.equals("-NO-COLUMNS-"))
				LOG.warn("Download table '" + configuredTableName + "' not used. Reason: No columns detected. Table 'DR_IT' will be used instead.") ;
			else
				LOG.warn("Download table '" + configuredTableName + "' not used. Reason: Missing mandatory column '" + e.columnName + "'. Table 'DR_IT' will be used instead.") ;
			return false ;
		}
		buildSql() ;
		return true ;
	}

	@Override
	void detectColumns(ResultSetMetaData meta) throws MissingColumn, SQLException
	{
		for (OutputFieldDefinition f : definition.outputFields())
		{   if (f.type().is(FieldType.ID.B))
			continue;

			Column c = getColumn(meta, f.dbName, f.isOptional());
			if (c != null)
				columns.add(new Field(f, c));
		}

		// The marker name lets readMetadata tell "no columns matched" apart from one missing
		// mandatory column.
		if (columns.size() == 0)
			throw new MissingColumn("-NO-COLUMNS-", tableName);
	}

	private void buildSql()
	{
		StringBuilder b = new StringBuilder() ;
		b.append("insert into ").append(tableName).append(" (");
		boolean comma = false ;
		for (Field f : columns)
		{	if (comma)
				b.append(", ") ;
			b.append(f.column.name);
			comma = true ;
		}
		b.append(") values (?") ;
		// columns is non-empty here, so the count is at least 0; three columns give "values (?, ?,
		// ?)".
		b.append(", ?".repeat(columns.size()-1));
		b.append(")") ;
		sqlInsert = b.toString();
		LOG.info("SQL for table '" + tableName + "' is: " + sqlInsert);
	}

	PreparedStatement prepare(Connection con) throws SQLException
	{
		return con.prepareStatement(sqlInsert);
	}

	/**
	 * idx follows the columns list, so parameter 1 matches the first column named in sqlInsert.
	 */
	void setParams(final PxRecord r, final PreparedStatement s, final ServiceDefinition serviceDefinition) throws SQLException
	{	int idx = 0 ;
		List<String> prevValues = new ArrayList<>() ;
		for (Field f : columns)
		{	idx ++ ;
			FieldType fType = f.definition.type() ;
			// For a simple return value, every column reads the record's field under the empty
			// key.
			String key = definition.isSimpleReturnValue() ? "" : f.definition.name() ;
			String fValue = r.getField(key).orElse("");

			// Special action for CDCP
			if (serviceDefinition.endpoint().endpointPart == EndpointPart.CDCP)
			{
				// Special action for TYOB
				if (f.definition.name().equals("TYOB"))
				{
					// TYOB joins TYPT, TYPV and PRTY, each replaced by one space when absent.
					fValue = r.getField("TYPT").orElse(" ") + r.getField("TYPV").orElse(" ") + r.getField("PRTY").orElse(" ") ;
				}

				// Special action for fields with following values
				if (prevValues.size() > 0)
				{
					// While values queued by ORIG remain, the next columns take them in order
					// instead of their own values, whatever their names.
					fValue = prevValues.remove(0);
				}
				else
				{
					// Special action for ORIG
					if (f.definition.name().equals("ORIG"))
					{
						// PREV is padded to 15 characters and cut 4/2/4/5: "ABCD12EFGH34567" gives
						// ORIG "ABCD" and queues "12", "EFGH" and "34567", each trimmed, for the
						// next three columns.
						String prev = TextUtils.rpad(r.getField("PREV").orElse(""), 15, ' ') ;
						fValue = prev.substring(0, 4);
						prevValues.add(prev.substring(4, 6).trim());
						prevValues.add(prev.substring(6, 10).trim());
						prevValues.add(prev.substring(10, 15).trim());
					}
				}
			}

			// decide if SQL setString or setObject will be used
			if (f.column.isText())
			{
				s.setString(idx, fType.toDbRepresentation(fValue));
			}
			else
			{
				s.setObject(idx, fType.toDbObject(fValue)) ;
			}
		}
	}
}

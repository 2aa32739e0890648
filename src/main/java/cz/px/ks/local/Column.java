/*
 * Holds a column's reported name and java.sql.Types code, and sorts that code into text, timestamp
 * or date so callers can choose how to bind values.
 */
package cz.px.ks.local;

import java.sql.Types;

public class Column
{

	final String name ;
	final int type ;

	public Column(final String name, final int type)
	{
		this.name= name;
		this.type= type;
	}

	public boolean isText()
	{
		switch (type)
		{
			case Types.CHAR:
			case Types.LONGNVARCHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
				return true ;
			default:
				return false ;
		}
	}

	public boolean isTimestamp()
	{
		switch (type)
		{
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return true ;
			default:
				return false ;
		}
	}
	public boolean isDate()
	{
		switch (type)
		{
			case Types.DATE:
				return true ;
			default:
				return false ;
		}
	}}

/*
 * Base class for an ordered list of records. Records can only be appended, iterate in the order
 * they were added, and are printed in a dump that subclasses put after their own header.
 */
package cz.px.ks.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PxRecords<T> implements Iterable<T>
{
	private final List<T> records = new ArrayList<>();

	public void addRecord(T r)
	{
		this.records.add(r);
	}
	
	public Iterator<T> records()
	{
		return this.records.iterator();
	}

	@Override
	public Iterator<T> iterator()
	{
		return this.records();
	}

	public String print()
	{
		StringBuilder b = new StringBuilder();
		if(this.records.isEmpty())
		{
			b.append("No data records\n");
		}
		else
		{
			b.append("Data:\n");
			// Each record goes on its own line, indented two spaces, using its toString.
			this.records().forEachRemaining(r -> b.append("  ").append(r.toString()).append("\n"));
			
		}
		return b.toString();
	}
	
	
}

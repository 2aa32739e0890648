/*
 * Stores a record's named string values in insertion order, so iteration, forEach and toString
 * follow the order in which the fields were put.
 */
package cz.px.ks.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiConsumer;

public class PxRecord
{
	private final LinkedHashMap<String, String> fields;

	/**
	 * Keeps the given map itself rather than a copy, so the caller's later changes show in this
	 * record.
	 */
	public PxRecord(LinkedHashMap<String, String> fields)
	{
		this.fields = fields;
	}

	public PxRecord()
	{
		this(new LinkedHashMap<>());
	}
	
	public void putField(String name, String value)
	{
		this.fields.put(name, value);
	}
	
	public Optional<String> getField(String name)
	{
		return Optional.ofNullable(this.fields.get(name));
	}
	
	/**
	 * Throws NoSuchElementException carrying the field name when the field is absent or was put
	 * with a null value.
	 */
	public String getMandatoryField(String name)
	{
		String value = this.fields.get(name);
		if(value == null)
		{
			throw new NoSuchElementException(name);
		}
		else
		{
			return value;
		}
	}
	
	public Iterator<String> fieldNames()
	{
		return this.fields.keySet().iterator();
	}

	public void forEach(BiConsumer<String, String> action)
	{
		fields.forEach(action);
	}

	@Override
	public String toString()
	{
		return fields.toString();
	}

}

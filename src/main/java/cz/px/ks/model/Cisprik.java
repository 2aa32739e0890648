package cz.px.ks.model;

/**
 * Request number. Requests are sent lowest number first, so it is comparable; toString gives the
 * plain number for XML headers and messages.
 */
public final class Cisprik implements Comparable<Cisprik>
{
	public static final Cisprik ZERO = new Cisprik(0);

	private final long value;

	public Cisprik(long value)
	{
		this.value = value;
	}

	/**
	 * Parses a number taken from a feed XML attribute.
	 */
	public Cisprik(String value)
	{
		this(Long.parseLong(value.trim()));
	}

	public long value()
	{
		return value;
	}

	@Override
	public int compareTo(Cisprik o)
	{
		return Long.compare(value, o.value);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Cisprik && ((Cisprik) o).value == value;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(value);
	}

	@Override
	public String toString()
	{
		return Long.toString(value);
	}
}

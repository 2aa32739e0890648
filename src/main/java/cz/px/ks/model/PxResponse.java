/*
 * Pairs a header with the records returned for one request. Responses order by their request, and
 * so by its cisprik.
 */
package cz.px.ks.model;

public class PxResponse extends PxRecords<PxRecord> implements Comparable<PxResponse>
{
	public final PxResponseHeader header;
	
	public final PxRequest request;

	public PxResponse(PxResponseHeader header, PxRequest request)
	{
		this.header = header;
		this.request = request;
	}

	@Override
	public String print()
	{
		StringBuilder b = new StringBuilder();
		b.append(header.toString());
		b.append(" >> ");
		b.append(super.print());
		return b.toString();
	}


	@Override
	public int compareTo(PxResponse o) {
		// Delegates to PxRequest.compareTo, which compares cisprik.
		return this.request.compareTo(o.request);
	}
}

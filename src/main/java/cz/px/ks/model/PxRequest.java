/*
 * Describes one request to an endpoint: its identifier, service code, target endpoint and optional
 * parameters, plus mutable state used for feed starts. Requests order by cisprik, and this is how
 * ApiEndpoint's priority queue chooses the next one to process.
 */
package cz.px.ks.model;

import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.remote.ApiEndpoint;

public class PxRequest implements Comparable<PxRequest>
{
	public final Cisprik cisprik;
	
	public final ServiceCode serviceCode;
	
	public final ApiEndpoint apiEndpoint;

	/**
	 * Optional, can be null.
	 */
	public final PxRecord params;
	
	/**
	 * For feed start, this is (or will be) the last cisprik processed.
	 */
	private Cisprik feedLastCisprik;

	/**
	 * Whether the feed start is only simulated rather than requested.
	 */
	private boolean fakeStart;

	public PxRequest(Cisprik cisprik, ServiceCode serviceCode, ApiEndpoint apiEndpoint, PxRecord params)
	{
		this.cisprik = cisprik;
		this.serviceCode = serviceCode;
		this.apiEndpoint = apiEndpoint;
		this.params = params;
	}

	public Cisprik getFeedLastCisprik()
	{
		return feedLastCisprik;
	}

	public void setFeedLastCisprik(Cisprik feedLastCisprik)
	{
		this.feedLastCisprik = feedLastCisprik;
	}

	public void setFakeStart(boolean fakeStart)
	{
		this.fakeStart = fakeStart;
	}

	public boolean isFakeStart() {
		return fakeStart;
	}

	/**
	 * Rests on Cisprik's own ordering; a PriorityQueue gives no fixed order among requests with
	 * equal cisprik.
	 */
	@Override
	public int compareTo(PxRequest o)
	{
		return cisprik.compareTo(o.cisprik);
	}

	@Override
	public String toString() {
		return "PxRequest{" +
				"cisprik=" + cisprik +
				", serviceCode=" + serviceCode +
				'}';
	}

	/**
	 * Used for trace logging: the short form, then the parameters, or No parameters when params is
	 * null.
	 */
	public String print() {
		StringBuilder b = new StringBuilder();
		b.append(this.toString());
		b.append(" >> ");
		if(params != null) {
			b.append(params.toString());
		}
		else {
			b.append("No parameters");
		}
		return b.toString();
	}
}

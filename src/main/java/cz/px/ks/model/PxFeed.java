/*
 * Carries one batch of feed records together with its feed, the request that started that feed and
 * the header from the start. Batches order by creation time, so sorting yields the oldest first.
 */
package cz.px.ks.model;

import java.time.LocalDateTime;

public class PxFeed extends PxRecords<PxFeedRecord> implements Comparable<PxFeed>
{
	public final FeedID feedID;
	
	public final PxRequest startRequest;

	/**
	 * Response header from feed start. Can be OK or ERROR (in case of authentication error). 
	 */
	public final PxResponseHeader header;
	
	/**
	 * Stamped when the batch is built and read only by compareTo; two batches made in the same
	 * clock tick compare equal.
	 */
	private final LocalDateTime created = LocalDateTime.now();
	
	public PxFeed(FeedID feedID, PxRequest startRequest, PxResponseHeader header)
	{
		this.feedID = feedID;
		this.startRequest = startRequest;
		this.header = header;
	}

	@Override
	public String print()
	{
		StringBuilder b = new StringBuilder();
		b.append(feedID.name());
		b.append(" >> ");
		b.append(header.toString());
		b.append(" >> ");
		b.append(super.print());
		return b.toString();
	}

	@Override
	public int compareTo(PxFeed o) {
		return this.created.compareTo(o.created);
	}
}

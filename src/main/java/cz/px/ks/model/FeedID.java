/*
 * Fixes the four feeds as every pairing of endpoint side and feed kind. Each feed also carries the
 * event source that its reader attaches to the state-change messages it sends to the UI.
 */
package cz.px.ks.model;

import cz.px.ks.ui.EventSource;

/**
 * Uniquely defines (exactly) one feed in the system.
 */
public enum FeedID
{
	PSE_GENERAL_FEED(EndpointPart.PSE, FeedKind.GENERAL_FEED, EventSource.PSE_PUBLIC),
	PSE_PRIVATE_FEED(EndpointPart.PSE, FeedKind.PRIVATE_FEED, EventSource.PSE_PRIVATE),
	CDCP_GENERAL_FEED(EndpointPart.CDCP, FeedKind.GENERAL_FEED, EventSource.CDCP_PUBLIC),
	CDCP_PRIVATE_FEED(EndpointPart.CDCP, FeedKind.PRIVATE_FEED, EventSource.CDCP_PRIVATE);

	public final EndpointPart part;
	public final FeedKind kind;
	public final EventSource eventSource;

	private FeedID(EndpointPart endpointPart, FeedKind feedKind, EventSource eventSource)
	{
		this.part = endpointPart;
		this.kind = feedKind;
		this.eventSource = eventSource;
	}

	/**
	 * Any side other than CDCP, null included, maps to a PSE feed, and any kind other than
	 * GENERAL_FEED, null included, maps to the private feed.
	 */
	public static FeedID of(EndpointPart endpointPart, FeedKind feedKind)
	{
		if(endpointPart == EndpointPart.CDCP)
		{
			return feedKind == FeedKind.GENERAL_FEED ? CDCP_GENERAL_FEED : CDCP_PRIVATE_FEED;
		}
		else
		{
			return feedKind == FeedKind.GENERAL_FEED ? PSE_GENERAL_FEED : PSE_PRIVATE_FEED;
		}
	}
}

/*
 * Tells a feed's kind, which ApiEndpoint uses to pick the general or private reader.
 */
package cz.px.ks.model;

public enum FeedKind
{
	GENERAL_FEED,
	PRIVATE_FEED
}

/*
 * Builds the consumer for one feed; ApiEndpoint passes its Control as this factory when it creates
 * feed readers.
 */
package cz.px.ks.model;

public interface FeedConsumerFactory
{
	FeedConsumer create(FeedID feedID);
}

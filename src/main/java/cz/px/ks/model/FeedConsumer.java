/*
 * Receives feed batches through put and is told of each feed state change and of termination.
 */
package cz.px.ks.model;

import cz.px.ks.ui.EventAction;

public interface FeedConsumer
{
	boolean put(PxFeed data);
	void updateState(EventAction action);
	void terminate();
}

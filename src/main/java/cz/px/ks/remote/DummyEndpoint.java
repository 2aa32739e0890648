/*
 * Fills an endpoint side that has no backend. Login and the session check report success, ping,
 * logout and init do nothing, and the API definition is empty. addRequest drops every request and
 * the queue size reads zero. Because startProcessingThread is a no-op, no processing thread or
 * feed readers are ever made, and sendRequest is not reached through the queue.
 */
package cz.px.ks.remote;

import cz.px.ks.config.Config;
import cz.px.ks.control.Control;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedConsumerFactory;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.auth.Authenticator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A placeholder endpoint that does nothing; login always succeeds
 * and sending requests is not supported.
 */
public class DummyEndpoint extends ApiEndpoint
{
	public DummyEndpoint(EndpointPart endpointPart)
	{
		super(ApiType.POSTGRES, "", endpointPart);
	}

	@Override
	public Map<ServiceCode, ServiceDefinition> getApiDefinition() throws Exception
	{
		return Collections.emptyMap();
	}

	@Override
	public boolean login()
	{
		return true;
	}

	@Override
	public void logout()
	{
		// no-op
	}

	@Override
	public boolean checkLogin()
	{
		return true;
	}

	@Override
	public void ping()
	{
		// no-op
	}

	@Override
	public void init(Authenticator authenticator, String host, Config config)
	{
		// no-op
	}

	@Override
	protected PxResponse sendRequest(PxRequest req)
	{
		throw new UnsupportedOperationException("DUMMY");
	}

	@Override
	public void addRequest(PxRequest r)
	{
		// no-op
	}

	@Override
	int requestQueueSize()
	{
		return 0;
	}

	@Override
	void startProcessingThread(Control control)
	{
		// no-op
	}

	/**
	 * Leaves the caller's list untouched, as nothing is ever queued here.
	 */
	@Override
	void stopProcessingThread(List<PxRequest> unprocessedRequests)
	{
		// no-op
	}

	/**
	 * Returns null; the overridden startProcessingThread never calls it, so generalFeed and
	 * privateFeed stay null.
	 */
	@Override
	protected FeedReader createFeedReader(FeedKind feedKind, FeedConsumerFactory feedConsumerFactory) {
		return null;
	}
}

/*
 * Runs one endpoint side. Requests added from any thread wait in a priority queue ordered by
 * cisprik. A single processing thread performs any requested relogin, pings after five idle
 * minutes, then either routes feed start and stop to the general or private FeedReader or sends
 * the request and hands the response to Control. startProcessingThread sets Control and creates
 * both readers, so it must come first. stopProcessingThread interrupts the thread, returns the
 * queued requests to the caller and stops both feeds. Subclasses supply the session check, ping,
 * API definitions, sending and reader creation.
 */
package cz.px.ks.remote;

import cz.px.ks.config.Config;
import cz.px.ks.config.Trace;
import cz.px.ks.control.Control;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedConsumerFactory;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.Message;

import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Can be AS400 or Postgres. Requests are queued and processed
 * in a dedicated thread, results are passed to the control.
 */
public abstract class ApiEndpoint
{
	private static final Logger LOG = LogManager.getLogger(ApiEndpoint.class);

	public final EndpointPart endpointPart;
	
	public final ApiType type;

	public final String namespace;
	
	private Control control;
	
	protected Authenticator authenticator;
	/**
	 * Lets logout skip the server call unless the last login succeeded; volatile since login and
	 * logout can run on different threads.
	 */
	private volatile boolean lastLoginStatus;
	
	public ApiEndpoint(ApiType type, String namespace, EndpointPart endpointPart)
	{
		this.type = type;
		this.namespace = namespace;
		this.endpointPart = endpointPart;
	}
	
	public abstract void init(Authenticator authenticator, String host, Config config);
	
	/**
	 * authenticator must already be set; the outcome is kept for logout.
	 */
	public boolean login()
	{
		LOG.debug("Login("+endpointPart+")");
		lastLoginStatus = authenticator.login();
		LOG.debug("Login was " + (lastLoginStatus ? "OK" : "KO"));
		return lastLoginStatus;
	}
	
	/**
	 * Only acts after a successful login and then clears the flag, so repeated calls log out once.
	 */
	public void logout()
	{
		if(lastLoginStatus)
		{
			LOG.debug("Logout(" + endpointPart + ")");
			authenticator.logout();
			lastLoginStatus = false;
		}
	}
	
	/**
	 * Call to try if session is still open (not forcefully ended).
	 */
	public abstract boolean checkLogin();
	
	/**
	 * Simple request meant to keep connection alive. Takes place
	 * when no request has been sent for a while.
	 */
	public abstract void ping();
	
	public abstract Map<ServiceCode, ServiceDefinition> getApiDefinition() throws Exception;

	protected abstract PxResponse sendRequest(PxRequest req);

	/**
	 * The reader is chosen by the service's feed kind; codeWithinGroup 1 starts it and 999 stops
	 * it. Any other code throws AssertionError, which on the processing thread reaches the
	 * uncaught handler and stops both feeds.
	 */
	private void feedControl(PxRequest request)
	{
		final FeedReader feedReader;
		switch(request.serviceCode.feedKind())
		{
		case GENERAL_FEED:
			feedReader = this.generalFeed;
			break;
		case PRIVATE_FEED:
			feedReader = this.privateFeed;
			break;
		default:
			throw new AssertionError("Volan feedControl() pro neznamou linku");
		}
		
		switch(request.serviceCode.codeWithinGroup())
		{
		case 1:
			feedReader.start(request);
			break;
		case 999:
			feedReader.stop(request);
			break;
		default:
			throw new AssertionError("Volan feedControl() s nevhodnym kodem sluzby: "+request.serviceCode.codeWithinGroup());
		}
	}
	
	/**
	 * The lowest cisprik is taken first whatever the arrival order; every access locks the queue,
	 * which is also the wait/notify monitor.
	 */
	private final PriorityQueue<PxRequest> requestQueue = new PriorityQueue<>();
	private Thread processingThread;
	
	public void addRequest(PxRequest r)
	{
		synchronized(requestQueue)
		{
			requestQueue.add(r);
			// Wakes a processing thread waiting on the empty queue, so it does not sit out the 200
			// ms timeout.
			requestQueue.notify();
		}
	}
	
	int requestQueueSize()
	{
		synchronized(requestQueue)
		{
			return requestQueue.size();
		}
	}
	
	protected abstract FeedReader createFeedReader(FeedKind feedKind, FeedConsumerFactory feedConsumerFactory);
	/**
	 * Set by startProcessingThread; feed control and stopProcessingThread use them, so both need
	 * that call first.
	 */
	protected FeedReader generalFeed, privateFeed;
	
	/**
	 * A repeat call while the thread lives is ignored; otherwise Control and fresh readers are
	 * stored before the thread starts, so the loop never sees them unset.
	 */
	void startProcessingThread(Control control)
	{
		if(processingThread != null && processingThread.isAlive())
		{
			LOG.warn("Processing thread already started");
			return;
		}

		this.control = control;
		this.generalFeed = this.createFeedReader(FeedKind.GENERAL_FEED, control);
		this.privateFeed = this.createFeedReader(FeedKind.PRIVATE_FEED, control);

		processingThread = new Thread(processRequests);
		processingThread.setName("Request-Processing-"+this.endpointPart.name());
		// If the loop dies, both feeds are stopped with a null request, the session is closed and
		// the user is told to restart.
		processingThread.setUncaughtExceptionHandler((t,e) -> {
			this.generalFeed.stop(null);
			this.privateFeed.stop(null);
			this.logout();
			LOG.error("!!! Uncaught Exception !!! In thread "+t.getName(), e);
			putMessage(new Message("Critical error, see log for details. Please restart KS. -> "+e.getMessage()));
		}); 
		processingThread.start();
	}
	
	/**
	 * Set from any thread; the loop acts on it at the top of its next pass.
	 */
	private volatile boolean reloginRequested = false;
	
	public void reloginRequested()
	{
		this.reloginRequested  = true;
	}
	
	/**
	 * An interrupt ends the loop only at a wait on an empty queue; one arriving during a send
	 * makes the next such wait throw at once.
	 */
	private Runnable processRequests = () -> {
		boolean running = true;
		long lastRequestTime = 0;
		
		while(running)
		{
			if(reloginRequested)
			{
				// The flag is cleared even if login fails, so a failed relogin is not retried
				// until it is requested again.
				logout();
				login();
				reloginRequested = false;
			}
			
			long actualTime = System.currentTimeMillis();
			// 5*60*1000 = 300000 ms, so a ping follows five minutes without a send.
			// lastRequestTime starts at 0, so the first pass pings at once.
			if(actualTime - lastRequestTime > 5*60*1000)
			{
				// Reset here as well as on each send, so pings repeat every five minutes while the
				// thread is idle.
				lastRequestTime = actualTime;
				ping();
			}
			
			final PxRequest r;
			synchronized(requestQueue)
			{
				// Polling and waiting hold the same lock, so a notify from addRequest that comes
				// between them is not lost.
				r = requestQueue.poll();
				if(r == null)
				{
					try
					{
						requestQueue.wait(200);
					}
					catch (InterruptedException e)
					{
						running = false;
					}
					// Goes back to the loop head, so relogin, ping and the running flag are
					// checked again before the next poll.
					continue;
				}
			}

			// Feed start and stop are handled by the readers and do not reset lastRequestTime.
			if(r.serviceCode.isFeedControl())
			{
				this.feedControl(r);
			}
			else
			{
				String msg = String.format(Message.get("info_send"), r.serviceCode.toShortString(), r.apiEndpoint.endpointPart.name(), r.cisprik);
				LOG.info(msg);
				this.putMessage(new Message(msg));

				lastRequestTime = System.currentTimeMillis();
				if(Trace.internalRequest)
				{
					Trace.LOG.trace("Sending: "+r.print());
				}
				
				// Blocks the loop for the whole call, so one slow request delays every other
				// request on this side.
				PxResponse resp = this.sendRequest(r);

				if(Trace.internalResponse)
				{
					Trace.LOG.trace("Received: "+resp.print());
				}
				
				this.putResponse(resp);
			}
			
		}
	};

	/**
	 * A request already taken by the thread is not returned; the queued ones are added to the list
	 * in priority order.
	 */
	void stopProcessingThread(List<PxRequest> unprocessedRequests)
	{
		if(processingThread == null)
		{
			LOG.warn("Processing thread not started");
			return;
		}
		
		processingThread.interrupt();
		
		synchronized(requestQueue)
		{
			PxRequest r;
			while((r = requestQueue.poll()) != null)
			{
				unprocessedRequests.add(r);
			}
		}
		
		this.generalFeed.stop(null);
		this.privateFeed.stop(null);
	}

	/**
	 * Control is set by startProcessingThread; feed readers reply through this method too.
	 */
	public void putResponse(PxResponse response)
	{
		this.control.putResponse(response);
	}

	public void putMessage(Message message)
	{
		this.control.putMessage(message);
	}

	/**
	 * The connect timeout is fixed at 30 000 ms and the request timeout is the given seconds times
	 * 1000, so 60 gives 60 000 ms; the keys are JAX-WS reference implementation properties.
	 */
	protected void setupHttpTimeout(Dispatch<Source> dispatch, int timeoutSeconds)
	{
		dispatch.getRequestContext().put("com.sun.xml.ws.connect.timeout", 30_000);
		dispatch.getRequestContext().put("com.sun.xml.ws.request.timeout", timeoutSeconds*1000);
	}
}

/*
 * Controls one feed's reading thread through a STOPPED, STARTING, RUNNING, STOPPING life cycle.
 * start and stop change status under this object's lock. Each transition is reported both as a UI
 * message and to the feed consumer, and the request is answered through the parent endpoint.
 * Subclasses supply the reading thread and the way to end the feed on the server; stop interrupts
 * that thread first and then calls interruptFeedOnServer.
 */
package cz.px.ks.remote;

import cz.px.ks.UncaughtExceptionLogger;
import cz.px.ks.model.FeedConsumer;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxErrorHeader;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.Event;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.Message;

import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FeedReader
{
	private static final Logger LOG = LogManager.getLogger(FeedReader.class);
	
	protected final FeedID feedID;
	
	protected final Authenticator authenticator;

	protected final Dispatch<Source> dispatch;
	
	protected final ApiEndpoint parentEndpoint;

	protected final FeedConsumer feedConsumer;
	
	protected volatile Status status;
	
	protected volatile Thread processingThread;
	
	/**
	 * Set by stop before the interrupt and cleared by start; volatile so other threads see the
	 * change.
	 */
	protected volatile boolean stopRequested;
	
	/**
	 * The request of the current start, replaced on each start.
	 */
	protected PxRequest startRequest;
	
	/**
	 * Interrupts the feed on the remote server (endpoint).
	 */
	protected abstract void interruptFeedOnServer();

	protected abstract Thread processingThread();

	/**
	 * Only the four life-cycle actions have a message key; any other throws AssertionError. A
	 * non-null detail is appended after a semicolon. The UI message is sent before the consumer is
	 * updated.
	 */
	protected void generateEvent(EventAction eventAction, String detail)
	{
		String msgId;
		switch(eventAction)
		{
		case STARTING:
			msgId = "info_feed_start";
			break;
		case STARTED:
			msgId = "info_feed_started";
			break;
		case STOPPING:
			msgId = "info_feed_stop";
			break;
		case STOPPED:
			msgId = "info_feed_stopped";
			break;
		default:
			throw new AssertionError("Unhandled case in switch: "+eventAction.name());
		}
		String feedName = Message.feed(this.feedID);
		String msg = String.format(Message.get(msgId), feedName);
		if(detail != null)
			msg += "; " + detail;
		this.parentEndpoint.putMessage(new Message(msg, new Event(this.feedID.eventSource, eventAction)));
		this.feedConsumer.updateState(eventAction);
		LOG.info("Feed Event: "+msg);
	}

	protected enum Status {STOPPED, STARTING, RUNNING, STOPPING};

	public FeedReader(FeedID feedID, Authenticator authenticator, Dispatch<Source> dispatch, ApiEndpoint parentEndpoint,
			FeedConsumer feedConsumer)
	{
		this.feedID = feedID;
		this.authenticator = authenticator;
		this.dispatch = dispatch;
		this.parentEndpoint = parentEndpoint;
		this.feedConsumer = feedConsumer;
		this.status = Status.STOPPED;
	}
	
	/**
	 * The status check, the switch to STARTING and the new thread happen under the lock, so only
	 * one of two concurrent starts goes on and a stop always finds the thread; it is started
	 * outside the lock.
	 */
	void start(PxRequest request)
	{
		synchronized(this)
		{
			if (status != Status.STOPPED)
			{
				LOG.info("Request for start of running feed: " + this.feedID.name());
				// Refused in every state but STOPPED, STOPPING included.
				this.parentEndpoint.putResponse(new PxResponse(new PxErrorHeader(Nako.ALREADY_STARTED), request));
				return;
			}
			else
			{
				this.status = Status.STARTING;
				// Cleared so the new run starts with no stop pending from the previous one.
				this.stopRequested = false;
				this.startRequest = request;
				generateEvent(EventAction.STARTING, null);
				processingThread = this.processingThread();
			}
		}

		this.processingThread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
		this.processingThread.setName("Feed Reader " + this.feedID.name());
		processingThread.start();
	}

	void stop(PxRequest stop)
	{
		synchronized(this)
		{
			if(status != Status.STARTING && status != Status.RUNNING)
			{
				// A null request, used at shutdown, returns silently; a real one is answered with
				// ALREADY_STOPPED.
				if(stop != null)
				{
					LOG.info("Request for stop of non-running feed: " + this.feedID.name());
					this.parentEndpoint.putResponse(new PxResponse(new PxErrorHeader(Nako.ALREADY_STOPPED), stop));
				}
				return;
			}
			else
			{
				this.status = Status.STOPPING;
				this.stopRequested = true;
			}
		}
		
		// Status is already STOPPING when the lock is released, so a concurrent second stop is
		// refused.
		generateEvent(EventAction.STOPPING, null);
		
		// start sets this under the lock before status leaves STOPPED, so it is non-null here.
		this.processingThread.interrupt();
		
		this.interruptFeedOnServer();
		
		// OK is sent even when stop is null; the response then carries a null request.
		this.parentEndpoint.putResponse(new PxResponse(new PxErrorHeader(Nako.OK), stop));
	}

	/**
	 * Null becomes an empty string; otherwise trailing whitespace is removed, so ab followed by
	 * two spaces gives ab.
	 */
	protected static String rtrim(String s)
	{
		return s == null ? "" : s.stripTrailing();
	}
}

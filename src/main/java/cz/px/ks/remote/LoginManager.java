/*
 * Lets only one login run at a time through a fair one-permit semaphore, and counts completed
 * logins in phase. A caller notes phase before queuing for the permit. If phase has moved by the
 * time it gets the permit, it returns that newer result instead of logging in.
 */
package cz.px.ks.remote;

import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serializes logins; a caller that waited while another login completed
 * reuses that result instead of logging in again.
 */
public class LoginManager
{
	private static final Logger LOG = LogManager.getLogger(LoginManager.class);
	
	private long phase = 0;
	/**
	 * Returned only after phase has moved, so this initial true is never returned.
	 */
	private boolean result = true;
	private final Semaphore semaphore = new Semaphore(1, true);
	private final Supplier<Boolean> login;
	
	public LoginManager(Supplier<Boolean> login)
	{
		this.login = login;
	}
	
	public boolean login() 
	{
		long startPhase;
		synchronized(this) 
		{
			startPhase = phase;
		}
		semaphore.acquireUninterruptibly();
		try 
		{
			synchronized(this) 
			{
				long acquiredPhase = phase;
				if(startPhase != acquiredPhase) 
				{
					return result;
				}
			}
			// Runs inside the permit but outside the monitor, so waiting callers can still read
			// phase.
			boolean res = login.get();
			synchronized(this) 
			{
				result = res;
				++phase;
				return res;
			}
		} finally 
		{
			semaphore.release();
		}
	}
}

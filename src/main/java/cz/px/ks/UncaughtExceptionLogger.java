/*
 * Logs at error level, with the stack trace and the thread's name, any throwable that ends a
 * thread.
 */
package cz.px.ks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = LogManager.getLogger(UncaughtExceptionLogger.class);

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOG.error("!!! Uncaught exception in thread " + t.getName(), e);
    }
}

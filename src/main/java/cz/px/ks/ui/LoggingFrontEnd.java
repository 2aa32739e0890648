/*
 * A front end with no window that ignores status, show and message calls and only writes each
 * ConfigInfo field to the log, one line per field.
 */
package cz.px.ks.ui;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingFrontEnd implements FrontEnd {
    private static final Logger LOG = LogManager.getLogger(LoggingFrontEnd.class);

    @Override
    public void status() {
        // no-op
    }

    @Override
    public void show() {

    }

    @Override
    public void message(Message message) {
        // no-op
    }

    @Override
    public void info(ConfigInfo info) {
        // Fields are concatenated as given, so a null endpoint is logged as "null".
        LOG.info("CDCP server: " + info.cdcpEndpoint);
        LOG.info("PSE server: " + info.pseEndpoint);
        LOG.info("Local DB: " + info.dbServerUrl);
        LOG.info("Working directory: " + info.workingDirectory);
    }
}

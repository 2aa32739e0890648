package cz.px.ks.ui;

/**
 * Immutable snapshot passed to FrontEnd.info. The constructor stores the values as given, so any
 * field may be null.
 */
public class ConfigInfo {
    /**
     * Endpoint for the local database.
     */
    public final String dbServerUrl;
    /**
     * Endpoint for the PSE server.
     */
    public final String pseEndpoint;
    /**
     * Endpoint for the CDCP server.
     */
    public final String cdcpEndpoint;

    /**
     * Current working directory.
     */
    public final String workingDirectory;

    public ConfigInfo(String dbServerUrl, String pseEndpoint, String cdcpEndpoint, String workingDirectory) {
        this.dbServerUrl = dbServerUrl;
        this.pseEndpoint = pseEndpoint;
        this.cdcpEndpoint = cdcpEndpoint;
        this.workingDirectory = workingDirectory;
    }
}

package cz.px.ks.ui;

/**
 * MainWindow maps every constant to a status label, so a new constant needs a mapping there.
 */
public enum EventSource {
    KS, // service itself
    PSE_PUBLIC, PSE_PRIVATE, // PSE feeds
    CDCP_PUBLIC, CDCP_PRIVATE, // CDCP feeds
}

/*
 * Lifecycle states of a service or feed, each tagged with a one-letter code.
 */
package cz.px.ks.ui;

public enum EventAction {
    STARTED("a"), STARTING("s"), STOPPED("n"), STOPPING("u");

    public final String code;

    EventAction(String code) {
        this.code = code;
    }
}

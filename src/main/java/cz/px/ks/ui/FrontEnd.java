package cz.px.ks.ui;

/**
 * Output side of the service. Implementations range from a no-op logger to the Swing window.
 */
public interface FrontEnd {
    /**
     * Status update of the front end.
     */
    void status();

    /**
     * Must show the window.
     */
    void show();

    /**
     * All textual messages go here. If message contains an associated event, process it.
     */
    void message(Message message);

    /**
     * Updates fixed information in UI.
     * @param info configuration information for UI
     */
    void info(ConfigInfo info);
}

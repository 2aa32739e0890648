/*
 * Lifecycle states of the control loop; TERMINATED ends it.
 */
package cz.px.ks.control;

public enum ControlState {
    STOPPED,
    STARTING,
    STARTED,
    STOPPING,
    TERMINATING,
    TERMINATED
}

/*
 * Commands queued to the control loop through putCommand. The four STOP_* feed constants carry the
 * feed kind and endpoint part they target, passed in that order. START_KS, STOP_KS and TERMINATE
 * leave both null.
 */
package cz.px.ks.control;

import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedKind;

public enum ControlCommand {

    START_KS,
    STOP_KS,
    STOP_PSE_PUBLIC(FeedKind.GENERAL_FEED, EndpointPart.PSE),
    STOP_PSE_PRIVATE(FeedKind.PRIVATE_FEED, EndpointPart.PSE),
    STOP_CDCP_PUBLIC(FeedKind.GENERAL_FEED, EndpointPart.CDCP),
    STOP_CDCP_PRIVATE(FeedKind.PRIVATE_FEED, EndpointPart.CDCP),
    TERMINATE;

    private final FeedKind feedKind;
    private final EndpointPart endpointPart;

    ControlCommand(FeedKind feedKind, EndpointPart endpointPart) {
        this.feedKind = feedKind;
        this.endpointPart = endpointPart;
    }

    ControlCommand() {
        this(null, null);
    }

    public FeedKind feedKind() {
        return feedKind;
    }

    public EndpointPart endpointPart() {
        return endpointPart;
    }
}

/*
 * Pairs a request built from a database row with the Nako that rejected it; a null error means the
 * request can be used.
 */
package cz.px.ks.local;

import cz.px.ks.model.Nako;
import cz.px.ks.model.PxRequest;

public class Transformation {

    public final PxRequest pxRequest;
    public final Nako error;

    Transformation(PxRequest pxRequest, Nako error) {
        this.pxRequest = pxRequest;
        this.error = error;
    }

    Transformation(PxRequest pxRequest) {
        this.pxRequest = pxRequest;
        this.error = null;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public boolean isUnsuccessful() {
        return !isSuccessful();
    }
}

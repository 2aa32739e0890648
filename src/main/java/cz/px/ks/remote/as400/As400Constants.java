/*
 * Version value written into every request's cdhead header element.
 */
package cz.px.ks.remote.as400;

public class As400Constants {

    static final String headerVersion = "14";
}

/*
 * Names the kind of backend an endpoint talks to: POSTGRES or AS400.
 */
package cz.px.ks.remote;

public enum ApiType
{
	POSTGRES, AS400
}

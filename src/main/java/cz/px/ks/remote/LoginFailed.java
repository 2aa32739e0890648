/*
 * Checked exception that names the endpoint side whose login failed.
 */
package cz.px.ks.remote;

import cz.px.ks.model.EndpointPart;

public class LoginFailed extends Exception
{
	public final EndpointPart endpointPart;

	public LoginFailed(EndpointPart endpointPart)
	{
		this.endpointPart = endpointPart;
	}
}

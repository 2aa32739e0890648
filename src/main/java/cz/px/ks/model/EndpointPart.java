/*
 * Names the two endpoint sides, PSE and CDCP, that feeds and endpoints belong to.
 */
package cz.px.ks.model;

public enum EndpointPart
{
	PSE, CDCP
}

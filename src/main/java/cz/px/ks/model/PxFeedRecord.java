/*
 * Holds one record read from a feed: its service code, identifiers and address, plus the named
 * field values kept by PxRecord.
 */
package cz.px.ks.model;

import cz.px.ks.definiton.ServiceCode;

public class PxFeedRecord extends PxRecord
{
	public final ServiceCode serviceCode;

	public final Cisprik cisprik;

	public final long porcis;

	public final String cavzds;

	public final String kodadr;

	public PxFeedRecord(ServiceCode serviceCode, Cisprik cisprik, long porcis, String cavzds, String kodadr) {
		this.serviceCode = serviceCode;
		this.cisprik = cisprik;
		this.porcis = porcis;
		this.cavzds = cavzds;
		this.kodadr = kodadr;
	}

	@Override
	public String toString()
	{
		// cavzds and kodadr are not printed here; the inherited field map follows the identifiers.
		return "PxFeedRecord{" +
				"serviceCode=" + serviceCode +
				", cisprik=" + cisprik +
				", porcis=" + porcis +
				", fields=" + super.toString() +
				'}';
	}
}

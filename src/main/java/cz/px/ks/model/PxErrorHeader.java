/*
 * Builds a response header locally from a Nako status, with no records and null server date and
 * time, so feed control can answer a request itself.
 */
package cz.px.ks.model;

import cz.px.ks.ui.Message;

public class PxErrorHeader extends PxResponseHeader
{
	private final Nako nako;

	public PxErrorHeader(Nako nako)
	{
		this.nako = nako;
	}

	@Override
	public int count()
	{
		return 0;
	}

	@Override
	public String nako()
	{
		return nako.code;
	}

	@Override
	public String text()
	{
		// The key is nako_ plus the code, so ALREADY_STARTED looks up nako_KSE0090.
		return Message.get("nako_"+nako.code);
	}

	@Override
	public String casbur()
	{
		return null;
	}

	@Override
	public String datbur()
	{
		return null;
	}
}

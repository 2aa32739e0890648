/*
 * Common view of a response header: success means the status code equals Nako.OK's code, and error
 * is the opposite.
 */
package cz.px.ks.model;

public abstract class PxResponseHeader
{
	public abstract int count();
	public abstract String nako();
	public abstract String text();
	public abstract String casbur();
	public abstract String datbur();

	public boolean success()
	{
		return Nako.OK.code.equals(this.nako());
	}

	public boolean error()
	{
		return !this.success();
	}
}

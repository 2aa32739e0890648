/*
 * Lists the status codes a response header can carry, each a seven-character string. OK's code is
 * the one PxResponseHeader treats as success.
 */
package cz.px.ks.model;

/**
 * All KS error codes.
 */
public enum Nako
{
	OK("0000000"),
	BAD_KODSLU("KSE0001"),
	REQUEST_ENCODING("KSE0154"),
	MISSING_DROUT("KSE0137"),
	SERVER_NOT_FOUND("KSL0083"),
	GENERAL_COMM_ERROR("KSL0202"),
	LOGIN_FAILED("KSL0100"),
	RESPONSE_DECODING("KSE0155"),
	DB_INIT("KSE0321"),
	ALREADY_STARTED("KSE0090"),
	ALREADY_STOPPED("KSE0091"),
	DB_WRITE_ERROR("KSE0400"),
	DB_DELETE_ERROR("KSE0401"),
	SEND_ERROR("KSL0079"),
	RECV_ERROR("KSL0080"),
	INVALID_SESSION("SEC9001"),
	COMM_ENDED("KSL9999"),
	FEED_TABLE_MISSING("KSE0402")
	;
	
	
	/**
	 * Matched against a header's nako(); PxErrorHeader also builds its message key from it.
	 */
	public final String code;

	private Nako(String code)
	{
		this.code = code;
	}
}

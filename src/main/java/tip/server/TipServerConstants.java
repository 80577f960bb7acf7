/*
 * Error codes sent in a reply's service id field.
 */
package tip.server;

public class TipServerConstants {

	public static final String EC_WRONG_SERVICEID = "1";
	public static final String EC_REQUEST_NOT_HANDLED = "2";
	public static final String EC_RESPONSE_NOT_RETURNED = "3";
}

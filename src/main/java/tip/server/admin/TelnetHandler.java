/*
 * Declares an empty class with no fields or methods.
 */
package tip.server.admin;

public class TelnetHandler {
}

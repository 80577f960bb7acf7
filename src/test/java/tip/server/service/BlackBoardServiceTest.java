/*
 * Exercises the server's shared blackboard: putElement returns the previous value, null for a new
 * key, and eraseElement returns the value it removed.
 */
package tip.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tip.server.TipServer;

public class BlackBoardServiceTest {

	@Test
	public void elementIsPutFoundReadAndErased() {
		BlackBoardService board = TipServer.getInstance().getBlackBoardService();
		assertNull(board.putElement("key", "value"));
		assertTrue(board.isExist("key"));
		assertEquals("value", board.getElement("key"));
		assertEquals("value", board.eraseElement("key"));
		assertFalse(board.isExist("key"));
		// A null value still counts as present, so isExist checks the key, not the value.
		board.putElement("none", null);
		assertTrue(board.isExist("none"));
	}
}

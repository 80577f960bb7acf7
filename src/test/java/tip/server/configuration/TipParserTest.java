/*
 * Feeds XML strings to TipParser and checks what it fills into a TipConfiguration and when it
 * refuses a document.
 */
package tip.server.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class TipParserTest {

	static boolean parse(TipConfiguration config, String xml) throws Exception {
		// The parser's boolean result tells whether the document was accepted.
		return new TipParser(config).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void readsComponentsAndServers() throws Exception {
		// Set so that "$(tip.test.home)" expands to "/opt/tip"; tip.test.unset has no value and
		// expands to nothing, giving "/opt/tip/lib/:Main".
		System.setProperty("tip.test.home", "/opt/tip");
		TipConfiguration config = new TipConfiguration();
		assertTrue(parse(config, "<tip adminport='9000'><components>"
				+ "<component id='c' lib='$(tip.test.home)/lib/:$(tip.test.unset)Main' scope='Prototype'>"
				+ "<property id='k' value='v'/></component></components><servers>"
				+ "<server ipv4='127.0.0.1' port='9001' socktype='stream'><handler name='c' serviceid='a:b'/></server>"
				+ "<server ipv4='127.0.0.1' port='9002' socktype='DATAGRAM'/></servers></tip>"));
		assertEquals(9000, config.admPort);
		ComponentInfo component = config.getComponents().get(0);
		assertEquals("c", component.getId());
		assertEquals("/opt/tip/lib/:Main", component.getLib());
		// Scope and socket type are matched regardless of case: 'Prototype', 'stream' and
		// 'DATAGRAM' all parse.
		assertEquals(ComponentInfo.ScopeType.PROTOTYPE, component.getScope());
		assertEquals("v", component.getProperties().getProperty("k"));
		ServerInfo tcp = config.getServers().get(0);
		ServerInfo udp = config.getServers().get(1);
		// Server ids follow document order, starting at 0.
		assertEquals("serverId=0; ipv4=127.0.0.1; port=9001; socketType:STREAM", tcp.toString());
		assertEquals("serverId=1; ipv4=127.0.0.1; port=9002; socketType:DATAGRAM", udp.toString());
		assertEquals("c", tcp.getHandlers().get(0).getName());
		// A colon-separated serviceid becomes one entry per id.
		assertEquals(Arrays.asList("a", "b"), tcp.getHandlers().get(0).getServiceIds());
	}

	@Test
	public void rejectsDocumentsWithoutRootAdminportOrComponents() throws Exception {
		// In turn: wrong root name, no adminport, no components element.
		assertFalse(parse(new TipConfiguration(), "<config adminport='9000'><components/><servers/></config>"));
		assertFalse(parse(new TipConfiguration(), "<tip><components/><servers/></tip>"));
		assertFalse(parse(new TipConfiguration(), "<tip adminport='9000'><servers/></tip>"));
	}

	@Test
	public void acceptsADocumentWithoutServers() throws Exception {
		TipConfiguration config = new TipConfiguration();
		// The servers element is optional; the list then stays empty.
		assertTrue(parse(config, "<tip adminport='9000'><components/></tip>"));
		assertTrue(config.getServers().isEmpty());
	}
}

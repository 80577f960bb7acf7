/*
 * Runs the whole server in this JVM from a test configuration and drives it through the shared
 * ClientFactory over TCP and through raw datagrams over UDP. Start-up opens one TCP channel that
 * every request test shares. The class teardown stops the server and checks that its ports were
 * freed.
 */
package tip.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.protobuf.ByteString;

import tip.client.ClientFactory;
import tip.client.Request;
import tip.client.Response;
import tip.protocol.TipProto;
import tip.server.component.AbstractComponent;
import tip.util.Properties;

/**
 * Starts the server as its users do, on src/test/resources/tip-test.xml, and talks to it over
 * loopback.
 */
public class TipServerTest {

	/**
	 * Handles "count", throws on "fail" and declines anything else; counts the prototypes created
	 * and freed.
	 */
	public static class CountingComponent extends AbstractComponent {
		/**
		 * Static because each request gets its own instance from create, so the counts must
		 * outlive instances; tests compare deltas, since other tests also move them.
		 */
		static final AtomicInteger created = new AtomicInteger();
		static final AtomicInteger freed = new AtomicInteger();

		public boolean handleMessage(String serviceId, Request request, Response response) {
			if (serviceId.equals("fail")) {
				throw new IllegalStateException("fail");
			}
			// false means declined, which the error test expects back as EC_REQUEST_NOT_HANDLED.
			return serviceId.equals("count");
		}

		public void init(Properties properties) {
		}

		public AbstractComponent create() {
			created.incrementAndGet();
			return new CountingComponent();
		}

		public void free() {
			freed.incrementAndGet();
		}
	}

	static Channel channel;
	/** Holds the configuration's first datagram port, which the other servers must outlive. */
	static DatagramSocket busy;

	@BeforeClass
	public static void start() throws Exception {
		busy = new DatagramSocket(19003, InetAddress.getLoopbackAddress());
		TipServer.main(new String[] { "src/test/resources/tip-test.xml" });
		// The server may still be binding, so the connection is retried every 100 ms; the attempt
		// with i equal to 100, the 101st, rethrows its error, about ten seconds in.
		for (int i = 0; channel == null; i++) {
			try {
				channel = ClientFactory.getInstance().connect("127.0.0.1", 19001);
			} catch (Exception e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopClosesThePorts() throws Exception {
		ClientFactory.getInstance().release();
		busy.close();
		TipServer.getInstance().stop();
		try {
			// A refused connection shows that the TCP port is closed; a successful one fails the
			// test.
			new Socket("127.0.0.1", 19001).close();
			fail("TCP port still open");
		} catch (ConnectException expected) {
		}
		// Binding the UDP port throws if the server still holds it, so success here is the check.
		new DatagramSocket(19002, InetAddress.getLoopbackAddress()).close();
	}

	static TipProto.TipProtocol request(String serviceId, String data) throws Exception {
		// Waits up to ten seconds; get returns null if no reply came by then.
		return ClientFactory.getInstance().send(channel, serviceId, new Request(data.getBytes()))
				.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void tcpRepliesReachTheirOwnRequests() throws Exception {
		ClientFactory client = ClientFactory.getInstance();
		tip.client.Future first = client.send(channel, "echo", new Request("first".getBytes()));
		tip.client.Future second = client.send(channel, "echo", new Request("second".getBytes()));
		// The second reply is awaited first, so matching goes by transaction id, not by order of
		// arrival.
		TipProto.TipProtocol reply = second.get(10, TimeUnit.SECONDS);
		assertEquals("echo", reply.getServiceId());
		assertEquals("echo: second", reply.getUserData().toStringUtf8());
		assertEquals("echo: first", first.get(10, TimeUnit.SECONDS).getUserData().toStringUtf8());
	}

	@Test
	public void udpReplyGoesToTheSender() throws Exception {
		byte[] data = new byte[2000];
		byte[] body = TipProto.TipProtocol.newBuilder().setServiceId("echo").setTransactionId("udp-1")
				.setUserData(ByteString.copyFrom(data)).build().toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frame);
		// The same frame the TCP pipeline reads: a 4-byte big-endian length, then the message
		// bytes.
		out.writeInt(body.length);
		out.write(body);
		// An unbound ephemeral socket, so the reply reaches this test only if the server answers
		// the packet's source address.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(10000);
			socket.send(new DatagramPacket(frame.toByteArray(), frame.size(), InetAddress.getLoopbackAddress(), 19002));
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			socket.receive(packet);
			TipProto.TipProtocol reply = TipProto.TipProtocol.parseFrom(
					ByteString.copyFrom(packet.getData(), 4, packet.getLength() - 4));
			assertEquals("echo", reply.getServiceId());
			assertEquals("udp-1", reply.getTransactionId());
			assertEquals(ByteString.copyFromUtf8("echo: ").concat(ByteString.copyFrom(data)), reply.getUserData());
		}
	}

	@Test
	public void errorRepliesCarryTheirCode() throws Exception {
		// An unknown service id is answered with that error code in the service id field.
		assertEquals(TipServerConstants.EC_WRONG_SERVICEID, request("nope", "x").getServiceId());
		// "decline" is served by a component that failed to load and one that declines.
		assertEquals(TipServerConstants.EC_REQUEST_NOT_HANDLED, request("decline", "x").getServiceId());
		// A component that throws is still freed, and the request is answered as not handled.
		int freed = CountingComponent.freed.get();
		assertEquals(TipServerConstants.EC_REQUEST_NOT_HANDLED, request("fail", "x").getServiceId());
		assertEquals(freed + 1, CountingComponent.freed.get());
	}

	@Test
	public void prototypeComponentIsCreatedAndFreedPerRequest() throws Exception {
		int created = CountingComponent.created.get();
		// A handled request keeps its own service id in the reply.
		assertEquals("count", request("count", "x").getServiceId());
		assertEquals("count", request("count", "x").getServiceId());
		// One create and one free per request, so two requests move both counters by two.
		assertEquals(created + 2, CountingComponent.created.get());
		assertEquals(created + 2, CountingComponent.freed.get());
	}

	@Test
	public void mainRefusesAConfigurationWithoutAdminport() throws Exception {
		File file = File.createTempFile("tip", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<tip><components/><servers/></tip>".getBytes());
		// Run in a child JVM with this test's classpath, since a refused configuration ends the
		// process with status 1.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), TipServer.class.getName(), file.getPath())
				.redirectErrorStream(true).start();
		// Read to the end before waitFor, so the child cannot block on a full output pipe; stderr
		// is merged in.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(1, process.waitFor());
		assertTrue(output, output.contains("is not a valid TIP configuration"));
	}
}

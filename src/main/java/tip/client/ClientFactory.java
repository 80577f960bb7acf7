/*
 * Keeps one shared client that opens TCP connections to TIP servers and matches each reply to the
 * request that caused it. connect builds the Netty bootstrap on first use and blocks until the
 * connection is made. send registers a Future under a key made from the channel's id and a fresh
 * transaction id, then writes the request, so the reply's handler can find that Future through
 * getTransactionFuture. Entries stay in the map until removeTransaction drops them. release closes
 * every connected channel and the thread pools, and a later connect builds a new bootstrap.
 */
package tip.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

import com.google.protobuf.ByteString;

import tip.protocol.TipProto;
import tip.transport.netty.MessageClientHandler;
import tip.transport.netty.MessageServerPipelineFactory;

/**
 * Connects to TIP servers over TCP, sends requests and hands out the Future of each one's reply.
 */
public class ClientFactory {

	private static final ClientFactory instance = new ClientFactory();

	/**
	 * Pending replies keyed by getKey; concurrent because sends and lookups can run on different
	 * threads.
	 */
	private final Map<String, Future> transactions = new ConcurrentHashMap<String, Future>();
	private final ChannelGroup channels = new DefaultChannelGroup("Message-client");
	private ClientBootstrap bootstrap = null;

	public static ClientFactory getInstance() {
		return instance;
	}

	/**
	 * Synchronized so only one bootstrap is built and release cannot clear it mid-connect; the
	 * lock is held while the connection is awaited, so concurrent connects go in turn.
	 */
	public synchronized Channel connect(String host, int port) throws IOException {
		if (bootstrap == null) {
			bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
					Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
			bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
				public ChannelPipeline getPipeline() {
					return MessageServerPipelineFactory.pipeline(new MessageClientHandler());
				}
			});
			bootstrap.setOption("tcpNoDelay", true);
		}
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port)).awaitUninterruptibly();
		if (!future.isSuccess()) {
			throw new IOException("cannot connect to " + host + ":" + port, future.getCause());
		}
		// Tracked so that release can close it.
		channels.add(future.getChannel());
		return future.getChannel();
	}

	/**
	 * Sends the request under a new transaction id; the Future returned receives its reply.
	 */
	public Future send(Channel channel, String serviceId, Request request) {
		String transactionId = UUID.randomUUID().toString();
		Future future = new Future();
		// Registered before the write, so a fast reply never misses its Future.
		transactions.put(getKey(channel, transactionId), future);
		channel.write(TipProto.TipProtocol.newBuilder().setServiceId(serviceId)
				.setTransactionId(transactionId)
				.setUserData(ByteString.copyFrom(request.getData())).build());
		return future;
	}

	public Future getTransactionFuture(Channel channel, String transactionId) {
		return transactions.get(getKey(channel, transactionId));
	}

	public void removeTransaction(Channel channel, String transactionId) {
		transactions.remove(getKey(channel, transactionId));
	}

	/**
	 * Closes the connections and releases the Netty threads, so that the calling program can end.
	 */
	public synchronized void release() {
		channels.close().awaitUninterruptibly();
		if (bootstrap != null) {
			bootstrap.releaseExternalResources();
			bootstrap = null;
		}
	}

	private String getKey(Channel channel, String transactionId) {
		// For channel id 7 the key is "7$$" followed by the UUID, so equal transaction ids on
		// different channels do not collide.
		return channel.getId() + "$$" + transactionId;
	}
}

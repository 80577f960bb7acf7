/*
 * Binds the listening sockets listed in the server configuration, using one shared Netty bootstrap
 * per socket type, and tracks every open channel so they can all be closed together. start walks
 * the configured servers, binds each TCP or UDP address, and records which server id owns each
 * port in a static map that the server handler reads to tag incoming messages. stop closes the
 * static channel group, waits for it, then releases the bootstraps' thread pools, so it should
 * follow start.
 */
package tip.transport.netty;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

import tip.server.TipServer;
import tip.server.configuration.ServerInfo;
import tip.util.log.Log;
import tip.util.log.Logger;

public class MessageServer {

    public static final int DEFAULT_BUFFER_SIZE = 1024 * 64;
    public static Logger logger = Log.getLogger(MessageServer.class.getName());
    /**
     * Static so the server handler can add accepted and datagram channels; closing this group in
     * stop closes listeners and children alike.
     */
    public static final ChannelGroup allChannels = new DefaultChannelGroup("Message-server");
    /**
     * Keyed by local port alone; if two configured servers use the same port, the later put
     * replaces the earlier server id.
     */
    public static HashMap<Integer, Integer> port2serverId = new HashMap<Integer, Integer>();
    ServerBootstrap tcpBootstrap = null;
    ConnectionlessBootstrap udpBootstrap = null;

    /**
     * Creates each bootstrap on first request and returns the same instance afterwards, so all TCP
     * servers share one set of boss and worker thread pools and all UDP servers share another; any
     * other type yields null.
     */
    private Bootstrap getBootstrap(ServerInfo.SocketType type) {
        Bootstrap bs = null;
        switch (type) {
            case STREAM:
                //TCP
                if (tcpBootstrap == null) {
                    tcpBootstrap =
                            new ServerBootstrap(
                            new NioServerSocketChannelFactory(
                            Executors.newCachedThreadPool(),
                            Executors.newCachedThreadPool()));

                    // Set up the pipeline factory.
                    tcpBootstrap.setPipelineFactory(new MessageServerPipelineFactory());
                    // Enable TCP_NODELAY to handle the received Message immediately.
                    tcpBootstrap.setOption("child.tcpNoDelay", true);
                    // Enable keep-alive to keep the connection open.
                    tcpBootstrap.setOption("child.keepAlive", true);
                }
                bs = tcpBootstrap;
                break;
            case DATAGRAM:
                if (udpBootstrap == null) {
                    udpBootstrap = new ConnectionlessBootstrap(
                            new NioDatagramChannelFactory(Executors.newCachedThreadPool()));
                    udpBootstrap.setPipelineFactory(new MessageServerPipelineFactory());
                    udpBootstrap.setOption("broadcast", "false");
                    // Reads of each datagram use a fixed buffer of 1024 * 64 = 65536 bytes.
                    udpBootstrap.setOption("receiveBufferSizePredictorFactory",
                            new FixedReceiveBufferSizePredictorFactory(DEFAULT_BUFFER_SIZE));
                }
                bs = udpBootstrap;
                break;
            default:
                break;
        }
        return bs;
    }

    public void start() {
        logger.info("MessageServer starting...");
        List<ServerInfo> servers = TipServer.getInstance().getTipConfig().getServers();
        logger.debug("servers size : {}", servers.size());
        Channel channel;
        for (ServerInfo s : servers) {
            if (s.getSockType() == ServerInfo.SocketType.STREAM) {
                try {
                    // The cast holds because getBootstrap returns a ServerBootstrap for STREAM.
                    ServerBootstrap b = (ServerBootstrap) getBootstrap(s.getSockType());
                    channel = b.bind(new InetSocketAddress(s.getIpv4(), s.getPort()));
                    // The port is recorded only after bind succeeds, so a failed bind leaves no
                    // mapping.
                    port2serverId.put(s.getPort(), s.getServerId());
                    allChannels.add(channel);
                    logger.info("channel bound : {}", channel);
                } catch (Exception e) {
                    // A failed bind is logged and skipped; start carries on with the remaining
                    // servers and does not report the failure to its caller.
                    logger.warn("bind socket {} {} failed", s.getIpv4(), s.getPort());
                    logger.warn(e);
                }
            } else if (s.getSockType() == ServerInfo.SocketType.DATAGRAM) {
                logger.info("DATAGRAM socket binding.");
                try {
                    ConnectionlessBootstrap b = (ConnectionlessBootstrap) getBootstrap(s.getSockType());
                    channel = b.bind(new InetSocketAddress(s.getIpv4(), s.getPort()));
                    port2serverId.put(s.getPort(), s.getServerId());
                    allChannels.add(channel);
                    logger.info("channel bound : {}", channel);
                } catch (Exception e) {
                    logger.warn("bind socket {} {} failed", s.getIpv4(), s.getPort());
                    logger.warn(e);
                }
            } else {
                logger.warn("Unknown Socket type for serverId: {}", s.getServerId());
            }
        }
        logger.info("MessageServer started...");
    }

    public void stop() {
        logger.info("MessageServer stopping...");
        // close all channels and release external resources
        ChannelGroupFuture future = allChannels.close();
        // Waits for every close, so the thread pools are not released while channels are still
        // shutting down.
        future.awaitUninterruptibly();

        // Only bootstraps that start actually created are released; a type that was never
        // configured stays null.
        if (tcpBootstrap != null) {
            tcpBootstrap.releaseExternalResources();
        }
        if (udpBootstrap != null) {
            udpBootstrap.releaseExternalResources();
        }


        logger.info("MessageServer stopped...");
    }
}

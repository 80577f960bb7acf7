/*
 * Server-side handler that turns each received TipProtocol message into a TipMessage tagged with
 * the owning server id and a reply endpoint, then pushes it onto the server's inbound queue. It
 * registers every opened channel in the MessageServer channel group so stop can close it, and
 * counts accepted messages in a static counter.
 */
package tip.transport.netty;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import tip.protocol.TipMessage;
import tip.protocol.TipProto;
import tip.server.TipServer;
import tip.server.transport.TransportEndpoint;
import tip.util.log.Log;
import tip.util.log.Logger;

public class MessageServerHandler extends SimpleChannelUpstreamHandler {

    private static final Logger logger = Log.getLogger(MessageServerHandler.class.getName());
    public static final AtomicInteger count = new AtomicInteger();

    @Override
    public void channelOpen(
            ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Also covers TCP child channels, which start never sees because it only adds the bound
        // listeners.
        MessageServer.allChannels.add(e.getChannel());
        logger.debug("channel opened ,local:{},remote:{}",
                e.getChannel().getLocalAddress(),
                e.getChannel().getRemoteAddress());

        Channel parent = e.getChannel().getParent();
        if (parent != null) {
            logger.debug("parent Channel: {}, {}", parent.getLocalAddress(), parent.getRemoteAddress());
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // Non-protocol messages are dropped before the counter, so count reflects only accepted
        // messages.
        if(!(e.getMessage() instanceof TipProto.TipProtocol)){
            Log.warn("illegal message received");
            return;
        }
        // record stats.
        count.addAndGet(1);

        TipProto.TipProtocol msg = (TipProto.TipProtocol) e.getMessage();
        TipMessage tipMsg = null;

        // UDP(DATAGRAM) does not have a seperated ParentChannel, TCP child channels do.
        Channel parent = e.getChannel().getParent();
        // A TCP child is looked up by its listener's port, and replies go back over the connected
        // child; a UDP channel is its own listener, so the sender's address is kept for the reply.
        // For example, a datagram arriving on port 9000 gets the id mapped to 9000, and its reply
        // is sent to the datagram's source address.
        if (parent != null) {
            int port = ((InetSocketAddress) parent.getLocalAddress()).getPort();
            tipMsg = new TipMessage(msg, MessageServer.port2serverId.get(port),
                    new TransportEndpoint(e.getChannel()));
        } else {
            int port = ((InetSocketAddress) e.getChannel().getLocalAddress()).getPort();
            tipMsg = new TipMessage(msg, MessageServer.port2serverId.get(port),
                    new TransportEndpoint(e.getChannel(), e.getRemoteAddress()));
        }

        TipServer.getInstance().getInQueue().push_back(tipMsg);
    }

    @Override
    public void exceptionCaught(
            ChannelHandlerContext ctx, ExceptionEvent e) {
        logger.warn(
                "Unexpected exception from downstream.",
                e.getCause());

        // Close only child channels; a channel without parent is a bound server channel.
        if (e.getChannel().getParent() != null) {
            e.getChannel().close();
        }
    }
}

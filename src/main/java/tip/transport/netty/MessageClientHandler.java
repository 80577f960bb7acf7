/*
 * Client-side pipeline handler that completes pending requests when responses arrive: each
 * incoming message is matched by channel and transaction id to a Future held by the ClientFactory
 * singleton, which is completed and then removed. Exceptions close the channel, while other
 * upstream events and all downstream events pass through unchanged.
 */
package tip.transport.netty;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;

import tip.client.ClientFactory;
import tip.client.Future;
import tip.protocol.TipProto;
import tip.util.log.Log;
import tip.util.log.Logger;

public class MessageClientHandler implements ChannelUpstreamHandler, ChannelDownstreamHandler {

    private static final Logger logger = Log.getLogger(MessageClientHandler.class.getName());

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // Only message and exception events are handled here; state events such as connect are
        // forwarded to the next handler.
        if (e instanceof MessageEvent) {
            messageReceived(ctx, (MessageEvent) e);
        } else if (e instanceof ExceptionEvent) {
            exceptionCaught(ctx, (ExceptionEvent) e);
        } else {
            ctx.sendUpstream(e);
        }
    }

    public void channelConnected(ChannelHandlerContext ctx,
            ChannelStateEvent e) {
        Channel c = e.getChannel();
        Log.info("channelConnected", c.getLocalAddress(), c.getRemoteAddress());
    }

    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        logger.debug("messageReceived {}", e.getMessage());
        Channel channel = e.getChannel();
        // A message of any other type makes this cast throw ClassCastException.
        TipProto.TipProtocol result = (TipProto.TipProtocol) e.getMessage();

        Future f = ClientFactory.getInstance().getTransactionFuture(channel, result.getTransactionId());
        // A response whose transaction is not registered for this channel is logged and dropped
        // without touching other futures.
        if (f == null) {
            Log.warn("Oh my god! a unexisted uuid.");
            Log.warn("" + ClientFactory.getInstance().getTransactionFuture(channel, result.getTransactionId()) + f);
            return;
        }
        if (!f.setSuccess(result)) {
            Log.debug("what's wrong here?");
        }
        // Removal happens even if setSuccess returned false, so a transaction id is consumed by
        // its first response.
        ClientFactory.getInstance().removeTransaction(channel, result.getTransactionId());
    }

    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        Log.debug(e.getCause());
        if (e.getCause().getMessage() == null) {
            Log.debug(e.getChannel().toString() + "##" + e.getChannel().isConnected());
            Log.debug("###something wrong? tell this to developer.");
        }
        // Closing the channel follows every exception, whether or not it carries a message.
        e.getChannel().close();
    }

    @Override
    public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (e instanceof MessageEvent) {
            writeRequested(ctx, (MessageEvent) e);
        } else {
            ctx.sendDownstream(e);
        }
    }

    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Writes go downstream unchanged.
        ctx.sendDownstream(e);
    }
}

/*
 * Frames each outgoing protobuf message as a four-byte big-endian length followed by its
 * serialized bytes.
 */
package tip.transport.netty;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

import tip.protocol.TipProto;
import tip.util.log.Log;
import tip.util.log.Logger;

public class MessageEncoder extends OneToOneEncoder {

    private final Logger logger = Log.getLogger(MessageEncoder.class.getName());

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel,
            Object msg) throws Exception {
        // Objects that are not TipProtocol pass through unencoded after a warning.
        if (!(msg instanceof TipProto.TipProtocol)) {
            logger.warn("Illegal Message out.");
            return msg;
        }
        TipProto.TipProtocol res = (TipProto.TipProtocol) msg;
        final byte[] data = res.toByteArray();
        int dataLength = data.length;

        ChannelBuffer buf = ChannelBuffers.dynamicBuffer();

        // For a 10-byte message the buffer holds the int 10 then the 10 bytes, 14 bytes in all; a
        // length of Integer.MAX_VALUE or below zero yields only a zero length.
        if (dataLength > Integer.MAX_VALUE - 1 || dataLength < 0) {
            logger.warn("data too large. write nothing for now.");
            buf.writeInt(0);
        } else {
            buf.writeInt(dataLength);
            buf.writeBytes(data);
        }

        return buf;
    }
}

package tip.transport.netty;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufDecoder;

import tip.protocol.TipProto;

public class MessageServerPipelineFactory implements ChannelPipelineFactory {

    public ChannelPipeline getPipeline() throws Exception {
        return pipeline(new MessageServerHandler());
    }

    /**
     * Reads the frame that MessageEncoder writes (a 4-byte length, then the TipProtocol's bytes)
     * and writes through MessageEncoder; the handler gets the decoded TipProtocol.
     */
    public static ChannelPipeline pipeline(ChannelHandler handler) {
        return Channels.pipeline(
                new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
                new ProtobufDecoder(TipProto.TipProtocol.getDefaultInstance()),
                new MessageEncoder(),
                handler);
    }
}

/*
 * Holds the channel a reply must go out on and, for connectionless channels, the peer address, so
 * senders write replies without knowing the socket type.
 */
package tip.server.transport;

import java.net.SocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

public class TransportEndpoint {

    Channel channel;
    SocketAddress remoteAddress = null;

    public TransportEndpoint(Channel channel) {
        this.channel = channel;
    }

    public TransportEndpoint(Channel channel, SocketAddress remoteAddress) {
        this.channel = channel;
        this.remoteAddress = remoteAddress;
    }

    public ChannelFuture write(Object message) {
        // A null address means a connected channel whose peer is implied.
        if (remoteAddress == null) {
            return channel.write(message);
        }
        return channel.write(message, remoteAddress);
    }
}

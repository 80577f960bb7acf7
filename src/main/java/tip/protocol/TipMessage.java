package tip.protocol;

import tip.server.transport.TransportEndpoint;

/**
 * A request or reply inside the server: the message, the id of the server it came in on and the
 * endpoint that the reply goes to.
 */
public class TipMessage {

	private final TipProto.TipProtocol proto;
	private final int serverId;
	private final TransportEndpoint endpoint;

	public TipMessage(TipProto.TipProtocol proto, int serverId, TransportEndpoint endpoint) {
		this.proto = proto;
		this.serverId = serverId;
		this.endpoint = endpoint;
	}

	public TipProto.TipProtocol getProto() {
		return proto;
	}

	public int getServerId() {
		return serverId;
	}

	public TransportEndpoint getEndpoint() {
		return endpoint;
	}
}

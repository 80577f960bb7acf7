package tip.client;

/**
 * The data of a request, as a component reads it.
 */
public class Request {

	private final byte[] data;

	public Request(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Request[" + data.length + " bytes]";
	}
}

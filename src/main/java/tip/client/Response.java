package tip.client;

/**
 * The data of a reply, as a component writes it.
 */
public class Response {

	private byte[] data = null;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}

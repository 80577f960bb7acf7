/*
 * Example component that answers each request with the request's data behind a prefix taken from
 * the "prefix" property in init.
 */
package tip.example;

import com.google.protobuf.ByteString;

import tip.client.Request;
import tip.client.Response;
import tip.server.component.AbstractComponent;
import tip.util.Properties;

/**
 * Example component: replies with the request's data behind the text of its "prefix" property.
 */
public class EchoComponent extends AbstractComponent {

	/**
	 * Stays empty when no prefix property is given, so the reply then equals the request data.
	 */
	ByteString prefix = ByteString.EMPTY;

	@Override
	public boolean handleMessage(String serviceId, Request request, Response response) {
		// With prefix "echo: " and data "first", the reply holds "echo: first".
		response.setData(prefix.concat(ByteString.copyFrom(request.getData())).toByteArray());
		return true;
	}

	@Override
	public void init(Properties properties) {
		String value = properties.getProperty("prefix");
		if (value != null) {
			prefix = ByteString.copyFromUtf8(value);
		}
	}

	@Override
	public AbstractComponent create() {
		return new EchoComponent();
	}

	@Override
	public void free() {
	}
}

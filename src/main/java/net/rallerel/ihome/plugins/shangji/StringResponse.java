/*
 * Text reply carrying one message string, decoded with the platform default charset. The
 * no-argument form leaves the message null, which Callback reports as a success.
 */
package net.rallerel.ihome.plugins.shangji;

public class StringResponse extends Response {

	private String message;

	public StringResponse() {
	}
	
	public StringResponse(byte[] bytes) {
		this(new String(bytes));
	}
	
	public StringResponse(byte[] bytes, int offset, int len) {
		this(new String(bytes, offset, len));
	}

	public StringResponse(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "StringResponse [message=" + message + "]";
	}

}

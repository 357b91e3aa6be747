/*
 * Wraps raw reply bytes; toString prints every one of them through Decoder.toString.
 */
package net.rallerel.ihome.plugins.shangji;

public class ByteResponse extends Response {
	private byte[] data;

	public ByteResponse(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "{data:\"" + Decoder.toString(data, data.length) + "\"}";
	}
}

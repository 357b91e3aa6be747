/*
 * Wraps a byte array and a count, and decodes only the first len bytes as platform-charset text.
 */
package net.rallerel.ihome.plugins.shangji;

public class Rep {
	private byte[] data;
	private int len;
	public Rep(byte[] data, int len) {
		this.data = data;
		this.len = len;
	}
	public String getResponseString() {
		return new String(data, 0, len);
	}
	public byte[] getData() {
		return data;
	}
}

/*
 * Checks Decoder on hand-built reply frames, through both of its input forms at once.
 */
package net.rallerel.ihome.plugins.shangji;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class DecoderTest {

	/** decodes a reply as TcpConnection (a reused array) and Conn (a ByteBuffer) do; both give the same */
	static String decode(byte[] buffer, String frame, int... bytes) {
		// Text comes first, then the raw bytes. Tests that reuse one buffer leave earlier bytes
		// past len: "noack" after "success" leaves "ss".
		byte[] text = frame.getBytes();
		System.arraycopy(text, 0, buffer, 0, text.length);
		for (int i = 0; i < bytes.length; i++) {
			buffer[text.length + i] = (byte) bytes[i];
		}
		int len = text.length + bytes.length;
		String response = Decoder.decode(buffer, len).toString();
		assertEquals(response, Decoder.decode(ByteBuffer.allocate(512).put(buffer, 0, len), len).toString());
		return response;
	}

	@Test
	public void deviceList() {
		// Values are written low byte first: dsa bytes 0x12, 0x0A give "0A12" and short address
		// 0x12, 0x8A give "8A12".
		assertEquals("{count:2, list:[{type:1, dsa:\"0A12\", shorAddress:\"8A12\"}, {type:2, dsa:\"0034\", shorAddress:\"1280\"}]}",
				decode(new byte[512], "DEALL", 2, 1, 0x12, 0x0A, 0x12, 0x8A, 2, 0x34, 0, 0x80, 0x12));
	}

	@Test
	public void deviceState() {
		byte[] buffer = new byte[512];
		assertEquals("{type:68, dsa:\"0001\", response:\"on\", power:\"0120\", temperature:\"25\"}",
				decode(buffer, "D\1\0onW0120,25"));
		assertEquals("{type:68, dsa:\"0002\", response:\"off\", power:\"null\", temperature:\"null\"}",
				decode(buffer, "D\2\0offW"));
		assertEquals("{type:68, dsa:\"0003\", response:\"on\", power:\"800102ff\", temperature:\"900f\"}",
				decode(buffer, "D\3\0onW", 0x80, 1, 2, 0xFF, ',', 0x90, 0x0F));
	}

	@Test
	public void stringsUseTheBytesRead() {
		byte[] buffer = new byte[512];
		assertEquals("StringResponse [message=success]", decode(buffer, "success"));
		assertEquals("StringResponse [message=noack]", decode(buffer, "noack"));
		assertEquals("StringResponse [message=ok]", decode(buffer, "\0ok"));
		assertEquals("{data:\"01 02 \"}", decode(buffer, "", 1, 2));
	}
}

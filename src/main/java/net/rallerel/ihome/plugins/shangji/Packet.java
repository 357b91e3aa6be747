/*
 * Describes one message to or from a device: a type from the constants below, a payload buffer
 * with its length, the source address and an id. request builds the text frame for TCP. connect
 * and detect create type-only packets with no payload.
 */
package net.rallerel.ihome.plugins.shangji;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class Packet {
	public final static int DETECT = 0x01;
	public final static int CONNECT = 0x02;
	public final static int DIRECT_JOIN = 0x03;
	public final static int MSEARCH = 0x04;
	public final static int ACTION = 0x05;
	public final static int OPEN = 0x06;
	public final static int CLOSE = 0x07;
	public final static int LED = 0x08;
	public final static int CAST = 0x09;
	public final static int INVOKE_CAST = 0x0a;
	public final static int DEVICE = 0x0b;
	public final static int COMMAND = 0x0c;

	InetAddress src;
	ByteBuffer payload;
	int len;
	int type;
	String id;
	
	public Packet() {
	}
	public Packet(int type) {
		this.type = type;
	}
	
	public static Packet connect() {
		return new Packet(CONNECT);
	}
	
	public static Packet detect() {
		return new Packet(DETECT);
	}
	
	/**
	 * TCP request frame: the type and each argument in decimal or text, separated by ',', ending in '\n'
	 */
	public static Packet request(int type, Object... args) {
		// Types appear in decimal, so request(ACTION, "0A1B", 3) yields "5,0A1B,3\n" and
		// INVOKE_CAST is written "10". Arguments use their toString.
		StringBuilder frame = new StringBuilder(Integer.toString(type));
		for (Object arg : args) {
			frame.append(',').append(arg);
		}
		Packet packet = new Packet(type);
		// Encoded with the platform default charset. len is the byte count of the whole frame,
		// newline included.
		packet.payload = ByteBuffer.wrap(frame.append('\n').toString().getBytes());
		packet.len = packet.payload.capacity();
		return packet;
	}
	
	
	@Override
	public String toString() {
		return "Packet [src=" + src + ", payload=" + new String(payload.array()) + ", len=" + len + ", type=" + type + ", id="
				+ id + "]";
	}
	
}

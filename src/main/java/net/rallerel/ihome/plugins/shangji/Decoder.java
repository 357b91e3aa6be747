/*
 * Turns one received frame into a Response chosen by its first byte. 'D' frames are parsed as a
 * device acknowledgement, or as a device listing when they begin "EALL" or "EA". The letters 'a',
 * 'A', 'n', 'S' and 's' give text that includes the type byte, a zero byte marks text after it,
 * 'T' gives null, and anything else stays raw bytes. Two parallel paths, one over a plain array
 * with the ByteUtil cursor and one over a ByteBuffer, share a layout of little-endian two-byte
 * addresses.
 */
package net.rallerel.ihome.plugins.shangji;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Decoder {

	/**
	 * Expects len bytes of frame, with len at least 1. For 'D' the ByteUtil gets start 1 and end
	 * len, so parsing skips the type byte and stops at the frame's end rather than the array's.
	 */
	public static Response decode(byte[] buffer, int len) {
		Response response = null;
		byte type = buffer[0];
		System.out.println(String.format("type=%02X", type));
		switch (type) {
		case 'T':
			break;
		case 'D':
			response = ack(type, new ByteUtil(buffer, 1, len));
			break;
	
		case 'a':
		case 'A':
		case 'n':
		case 'S':
		case 's':
			// The type byte stays as the first character, so a "noack..." reply keeps its leading
			// 'n' for Callback to test.
			response = new StringResponse(buffer, 0, len);
			break;
		// A zero type byte is only a marker, so the message starts after it. A bare one-byte frame
		// gives a StringResponse with a null message.
		case 0:
			if(len > 1)
				response = new StringResponse(buffer, 1, len - 1);
			else
				response = new StringResponse();
			break;
		default:
			// Copying exactly len bytes drops whatever follows in a reused receive buffer.
			response = new ByteResponse(Arrays.copyOf(buffer, len));
			break;
		}
		
		System.out.println(response);
		
		return response;
	}
	
	/**
	 * Expects the buffer in filling mode, as left by a read. flip makes the received bytes
	 * readable and get consumes the type byte, leaving len-1 bytes to copy. Reading past the data
	 * throws BufferUnderflowException to the caller.
	 */
	public static Response decode(ByteBuffer buffer, int len) {
		Response response = null;
		buffer.flip();
		byte type = buffer.get();
		System.out.println("type="+type);
		switch (type) {
		case 'T':
			break;
		case 'D':
			response = ack(type, buffer);
			break;
		case 'a':
		case 'A':
		case 'n':
		case 'S':
		case 's':
			byte[] array = new byte[len];
			// Puts back the type byte consumed above, so the text matches the array version.
			array[0] = type;
			buffer.get(array, 1, len-1);
			response = new StringResponse(array);
			break;
		case 0:
			if(len > 1) {
				array = new byte[len-1];
				buffer.get(array);
				response = new StringResponse(array);
			}else
				response = new StringResponse();
			break;
		default:
			array = new byte[len];
			array[0] = type;
			buffer.get(array, 1, len-1);
			response = new ByteResponse(array);
			break;
		}
		
		System.out.println(response);
		
		return response;
	}

	/**
	 * Hex dump of the first len bytes, each as two uppercase digits and a space; for example
	 * {0x44, 0x0A} gives "44 0A ". A null or empty array gives an empty string.
	 */
	public static String toString(byte[] array, int len) {
		StringBuilder sb = new StringBuilder();
		if(array != null && array.length > 0) {
			for(int i = 0; i < len; i++) {
				byte c = array[i];
				sb.append(String.format("%02X ", c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Read cursor in which len is an exclusive end index, not a count. remaining is len minus
	 * offset, and get throws EOFException once offset reaches len.
	 */
	static
	class ByteUtil {
		byte data[];
		int offset, len;
		
		public ByteUtil(byte[] data) {
			this(data, 0, data.length);
		}
		
		public ByteUtil(byte[] data, int offset, int len) {
			this.data = data;
			this.offset = offset;
			this.len = len;
		}
		
		public byte get() throws EOFException {
			if(offset >= len)
				throw new EOFException();
			return data[offset++];
		}
		
		/**
		 * No bound check here; the next read catches an offset past the end.
		 */
		public void skip(int bytes) {
			offset += bytes;
		}
		
		public int remaining() {
			return len - offset;
		}
		
		/**
		 * Little-endian: bytes 0x34 then 0x12 give 0x1234. Masking lo stops its sign from filling
		 * the high byte.
		 */
		public short getShort() throws EOFException {
			byte lo, hi;
			lo = get();
			hi = get();
			short t = (short) (hi << 8);
			t |= lo & 0xFF;
			return t;
		}
		
		public void get(byte[] array, int index, int len) throws EOFException {
			if(offset + len> this.len)
				throw new EOFException(String.format("offset %d, len %d, get len %d", offset, this.len, len));
			System.arraycopy(data, offset, array, index, len);
			offset += len;
		}
		
		/**
		 * Peeks without moving the cursor, so the caller must still consume the matched bytes.
		 * Returns false when fewer bytes remain than the string holds.
		 */
		public boolean compare(String str) {
			byte[] bytes = str.getBytes();
			boolean rv = true;
			if(bytes.length > remaining()) {
				rv = false;
			}else {
				for(int i = 0; i < bytes.length; i++) {
					if(data[offset + i] != bytes[i])
						rv = false;
				}
			}
			return rv;
		}
	}
	
	/**
	 * Parses the body of a 'D' frame. A read past the end prints the trace and returns null, which
	 * Callback treats as no reply.
	 */
	static
	Response ack(byte type, ByteUtil buffer) {
		try {
			byte lo, hi;
			int dsa;
			if(buffer.compare("EALL")) {
				// compare did not consume "EALL", so these two reads skip its four bytes.
				buffer.getShort();
				buffer.getShort();
				// Count byte is stored as given; the loop below ignores it and runs until the
				// bytes end.
				int count = buffer.get();
				List<Device> list = new ArrayList<Device>();
				// Each entry is five bytes: type, DSA low then high, short address low then high.
				// For example, 01 34 12 78 56 gives type 1, DSA "1234" and short address "5678". A
				// partial last entry ends the parse with null.
				while(buffer.remaining() > 0) {
					byte deviceType = buffer.get();
					lo = buffer.get();
					hi = buffer.get();
					dsa = (hi & 0xFF) << 8;
					dsa |= (lo & 0xFF);
					
					int shortAddr = buffer.getShort() & 0xFFFF;
					Device d = new Device();
					d.setType(deviceType);
					d.setDsa(String.format("%04X", dsa));
					d.setShortAddress(String.format("%04X", shortAddr));
					list.add(d);
				}
				MsearchResponse msearchResponse = new MsearchResponse();
				msearchResponse.setCount(count);
				msearchResponse.setList(list);
				return msearchResponse;
			}else {
				// A non-listing ack begins with the answering device's two-byte little-endian DSA.
				lo = buffer.get();
				hi = buffer.get();
				DeviceResponse ack = new DeviceResponse();
				dsa = (hi & 0xFF) << 8;
				dsa |= (lo & 0xFF);
				StringBuilder rep = new StringBuilder();
				// response text runs until a 'W' byte
				byte c = buffer.get();
				while(c != 'W' && buffer.remaining() > 0) {
					rep.append((char) c);
					c = buffer.get();
				}
				System.out.println("remaining"+buffer.remaining());
				// More than six bytes after the 'W' means a status tail: four power bytes, one
				// unused byte, then two temperature bytes.
				if(buffer.remaining() > 6) {
					byte[] power = new byte[4];
					buffer.get(power, 0, power.length);
					buffer.get();
					byte[] temperature = new byte[2];
					buffer.get(temperature, 0, temperature.length);
					
					ack.setType(type);
					ack.setDsa(String.format("%04X", dsa));
					ack.setResponse(rep.toString());
					// A negative byte casts to a char of 0xFF80 or more, so this test is true only
					// for bytes 0x00 to 0x7F, which are read as text. Otherwise the four bytes
					// form a big-endian int shown as unsigned hex; for example 80 00 01 0A gives
					// "8000010a".
					if((char) power[0] < 128) {
						ack.setPower(new String(power));
					}else {
						int p = (power[0] & 0xFF) << 8;
						p |= power[1] & 0xFF; p <<= 8;
						p |= power[2] & 0xFF; p <<= 8;
						p |= power[3] & 0xFF;
						ack.setPower(Integer.toUnsignedString(p, 16));
					}
					// Same rule for temperature; for example 81 2C gives "812c".
					if((char) temperature[0] < 128) {
						ack.setTemperature(new String(temperature));
					}else {
						int t = (temperature[0] & 0xFF) << 8;
						t |= temperature[1] & 0xFF;
						ack.setTemperature(Integer.toString(t, 16));
					}
				}else {
					ack.setType(type);
					ack.setDsa(String.format("%04X", dsa));
					ack.setResponse(rep.toString());
				}
				return ack;
			}
		} catch (EOFException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * ByteBuffer twin of the ack above. Exceptions from running out of data are not caught here.
	 */
	static
	Response ack(byte type, ByteBuffer buffer) {
		byte lo, hi;
		int dsa;
		lo = buffer.get();
		hi = buffer.get();
		// Only two bytes are compared, and they are consumed as lo and hi. The getShort below
		// skips the next two, keeping the listing layout of the array version.
		if(lo == 'E' && hi == 'A') {
			buffer.getShort();
			int count = buffer.get();
			List<Device> list = new ArrayList<Device>();
			while(buffer.remaining() > 0) {
				byte deviceType = buffer.get();
				lo = buffer.get();
				hi = buffer.get();
				dsa = (hi & 0xFF) << 8;
				dsa |= (lo & 0xFF);
				
				// ByteBuffer reads big-endian by default, so the swap gives the little-endian
				// short address that ByteUtil.getShort produces.
				int shortAddr = Short.reverseBytes(buffer.getShort()) & 0xFFFF;
				Device d = new Device();
				d.setType(deviceType);
				d.setDsa(String.format("%04X", dsa));
				d.setShortAddress(String.format("%04X", shortAddr));
				list.add(d);
			}
			MsearchResponse msearchResponse = new MsearchResponse();
			msearchResponse.setCount(count);
			msearchResponse.setList(list);
			return msearchResponse;
		}else {
			// In this branch the two bytes already read are the DSA.
			DeviceResponse ack = new DeviceResponse();
			dsa = (hi & 0xFF) << 8;
			dsa |= (lo & 0xFF);
			
			StringBuilder rep = new StringBuilder();
			byte c = buffer.get();
			while(c != 'W' && buffer.remaining() > 0) {
				rep.append((char) c);
				c = buffer.get();
			}
			if(buffer.remaining() > 6) {
				byte[] power = new byte[4];
				buffer.get(power, 0, power.length);
				buffer.get();
				byte[] temperature = new byte[2];
				buffer.get(temperature, 0, temperature.length);
			
				ack.setType(type);
				ack.setDsa(String.format("%04X", dsa));
				ack.setResponse(rep.toString());
				if((char) power[0] < 128) {
					ack.setPower(new String(power));
				}else {
					int p = (power[0] & 0xFF) << 8;
					p |= power[1] & 0xFF; p <<= 8;
					p |= power[2] & 0xFF; p <<= 8;
					p |= power[3] & 0xFF;
					ack.setPower(Integer.toUnsignedString(p, 16));
				}
				if((char) temperature[0] < 128) {
					ack.setTemperature(new String(temperature));
				}else {
					int t = (temperature[0] & 0xFF) << 8;
					t |= temperature[1] & 0xFF;
					ack.setTemperature(Integer.toString(t, 16));
				}
			}else {
				ack.setType(type);
				ack.setDsa(String.format("%04X", dsa));
				ack.setResponse(rep.toString());
			}
			return ack;
		}
	}
}

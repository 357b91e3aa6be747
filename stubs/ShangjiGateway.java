/*
 * Stand-in for the shangji home gateway, a device that can't be had here.
 * It answers TcpServer's detect frame on UDP port 4369 of the multicast group it is given, and serves
 * Client's TCP requests (a line: the type and its arguments, separated by ',') on the port it is given,
 * from a table of devices kept in memory, with the reply frames that Decoder reads.
 *
 *     java stubs/ShangjiGateway.java PORT GROUP
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShangjiGateway {

	static class Device {
		int type = 1;
		int shortAddress;
		String state = "off";
		String power = "";
		String temperature = "";
	}

	static final Map<Integer, Device> devices = new LinkedHashMap<Integer, Device>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		InetAddress group = InetAddress.getByName(args[1]);
		MulticastSocket udp = new MulticastSocket(4369);
		udp.joinGroup(group);
		new Thread(() -> detect(udp, group, port)).start();
		ServerSocket server = new ServerSocket(port);
		System.out.println("shangji gateway on port " + port + ", group " + group.getHostAddress());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	// a detect frame is "shangji:" with nothing at 19..22; the reply carries this gateway's TCP port there
	static void detect(MulticastSocket udp, InetAddress group, int port) {
		byte[] buffer = new byte[256];
		byte[] name = Integer.toString(port).getBytes();
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				if (new String(buffer, 0, 8).equals("shangji:") && buffer[19] == 0) {
					byte[] reply = buffer.clone();
					System.arraycopy(name, 0, reply, 19, name.length);
					udp.send(new DatagramPacket(reply, packet.getLength(), group, 4369));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static void serve(Socket socket) {
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			String line;
			while ((line = in.readLine()) != null) {
				byte[] reply;
				try {
					reply = answer(line.split(",", -1));
				} catch (RuntimeException e) {
					reply = "noack".getBytes();
				}
				socket.getOutputStream().write(reply);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static synchronized byte[] answer(String[] request) {
		int type = Integer.parseInt(request[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (type == 4) { // msearch: "DEALL", count, then type, dsa and short address of each device
			out.writeBytes("DEALL".getBytes());
			out.write(devices.size());
			for (Map.Entry<Integer, Device> entry : devices.entrySet()) {
				out.write(entry.getValue().type);
				writeShort(out, entry.getKey());
				writeShort(out, entry.getValue().shortAddress);
			}
			return out.toByteArray();
		}
		int dsa = Integer.parseInt(request[1], 16);
		if (type == 3) { // directjoin
			if (!devices.containsKey(dsa)) {
				Device device = new Device();
				device.shortAddress = 0x8001 + devices.size();
				devices.put(dsa, device);
			}
			return "success".getBytes();
		}
		Device device = devices.get(dsa);
		if (device == null) {
			return "noack".getBytes();
		}
		if (type == 8 || type == 9) { // led, cast
			return "success".getBytes();
		}
		if (type == 5 || type == 12) { // action, command
			device.state = request[2];
		} else if (type == 11 && request.length > 4) { // device with values: setd
			device.state = request[2];
			device.power = request[3];
			device.temperature = request[4];
		}
		// device state: 'D', dsa, state until 'W', then power (4 bytes), ',' and temperature (2 bytes) when known
		out.write('D');
		writeShort(out, dsa);
		out.writeBytes((device.state + "W").getBytes());
		if (!device.power.isEmpty()) {
			out.writeBytes(String.format("%4.4s,%2.2s", device.power, device.temperature).getBytes());
		}
		return out.toByteArray();
	}

	static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xFF);
		out.write(value >> 8 & 0xFF);
	}
}

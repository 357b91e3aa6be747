/*
 * Keeps one TCP link to a device at ip:port and pairs each decoded reply with the command waiting
 * for it. startup queues a connect Command and runs TcpConnection, which connects, starts a Sender
 * that drains sendQueue onto the socket, and decodes each read into a Response. doResponse hands
 * that Response to the first queued Command whose request isMatch accepts. asyncRequest queues a
 * Command together with its Packet, so replies are matched in queue order. detect runs a separate
 * UDP discovery on port 4369, and the connected field, set through setConnectionState, gates the
 * send loops and makes the next asyncRequest reconnect.
 */
package net.rallerel.ihome.plugins.shangji;

import static android.util.Log.getStackTraceString;

import android.net.wifi.WifiManager;
import android.util.Log;

import net.rallerel.ihome.plugins.SmartDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 * shangji receive/send TCP packet server
 *
 */
public class TcpServer {

	/**
	 * Target of the TCP link; set by startup and reused by reconnect.
	 */
	int port;
	String ip;
	/**
	 * Link state: 0 after startup, 1 once connected, -1 when the link is lost or a connect fails,
	 * and -2 when Conn cannot connect. asyncRequest reconnects when it is negative, and the send
	 * loops run only while it is above 0.
	 */
	int connected;
	/**
	 * Counts reconnects; Conn resets it to 0 whenever it reads data.
	 */
	int retryCount;
	SocketChannel channel;
	Socket socket;
	Selector readSelector;
	Selector writeSelector;
	Selector wSelector;
	
	InetSocketAddress remote;
	/**
	 * Commands awaiting a reply, in the order they were issued. Capacity is 10 and offer does not
	 * block, so an eleventh pending command is not queued.
	 */
	ArrayBlockingQueue<Command> queue = new ArrayBlockingQueue<Command>(10);
	ArrayBlockingQueue<Packet> recvQueue = new ArrayBlockingQueue<Packet>(10);
	/**
	 * Packets waiting to be written by Sender or Output; also capacity 10.
	 */
	ArrayBlockingQueue<Packet> sendQueue = new ArrayBlockingQueue<Packet>(10);
	ScheduledExecutorService udpService = Executors.newSingleThreadScheduledExecutor();
	ScheduledExecutorService connService;
	ScheduledExecutorService sendService;
	/**
	 * Runs Responder tasks, at most three at a time.
	 */
	ExecutorService responderService = Executors.newFixedThreadPool(3);
	/**
	 * 256-byte probe sent by the detectors; built once in the static block and compared against
	 * replies by Detector.compare.
	 */
	public static final byte[] request = new byte[256];
	SocketChannel writeChannel;
	boolean running;
	/**
	 * Shared by Sender and Output: after a failed write it is 1 to 3, and each loop pass first
	 * sleeps that many seconds.
	 */
	int sendRetry = 0;
	
	/**
	 * Results of isMatch; doResponse treats both MATCH_OK and MATCH_ERR as a match.
	 */
	static final int NOT_MATCH = -1;
	static final int MATCH_OK = 0;
	static final int MATCH_ERR = 1;
	
	static {
		// Fills the probe with ASCII shangji: in bytes 0 to 7, SHANGJI in 248 to 254, 42 in byte
		// 255 and R in byte 10; every other byte stays 0.
		request[0] = 's';
		request[1] = 'h';
		request[2] = 'a';
		request[3] = 'n';
		request[4] = 'g';
		request[5] = 'j';
		request[6] = 'i';
		request[7] = ':';
		
		request[248] = 'S';
		request[249] = 'H';
		request[250] = 'A';
		request[251] = 'N';
		request[252] = 'G';
		request[253] = 'J';
		request[254] = 'I';
		request[255] = 42;
		
		request[10] = 'R';

	}
	
	/**
	 * Channel-based discovery: sends the probe once to the multicast group on port 4369, then
	 * blocks until any datagram arrives and takes its sender as the device address without
	 * checking the content.
	 */
	class NIODetector implements Runnable {
		Command cmd;
		public NIODetector(Command cmd){
			this.cmd = cmd;
		}
		
		public void run() {
			DatagramChannel ch = null;
			try {
				ch = DatagramChannel.open();
				ch.configureBlocking(true);
				ch.socket().bind(new InetSocketAddress(4369));
				InetAddress addr = InetAddress.getByName("224.255.255.255");
				ByteBuffer buffer = ByteBuffer.wrap(request);
				ch.send(buffer, new InetSocketAddress(addr, 4369));
				buffer = ByteBuffer.allocate(request.length);
				SocketAddress sa = ch.receive(buffer);
				System.out.println(sa);
				if(sa != null) {
					InetAddress rv = ((InetSocketAddress)sa).getAddress();
					Response result = new Response();
					result.src = rv;
					cmd.getHandle().setResponse(result);
					cmd.setState(1);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(ch != null) {
					try {
						ch.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Socket-based discovery run on udpService. Unlike NIODetector it checks the content of each
	 * reply, and it ends by calling doResponse whether or not a device answered.
	 */
	class Detector implements Runnable {
		boolean multiCast = true;
		/**
		 * Multicast group, which the shangji.group system property can override.
		 */
		String group = System.getProperty("shangji.group", "224.255.255.255");
		WifiManager wifi;
		
		public Detector(Command cmd, WifiManager wifi) {
			this.cmd = cmd;
			this.wifi = wifi;
		}
		Command cmd;
		/**
		 * Returns true only when packet has at least offset+len bytes and each of them equals the
		 * byte at the same index of request. For example, compare(data, 0, 7) checks that a reply
		 * starts with shangji.
		 */
		boolean compare(byte[] packet, int offset, int len) {
			boolean rv = true;
			if(packet != null && packet.length>= offset + len) {
				for (int i = offset; i < offset + len; i++) {
					if(packet[i] != request[i]){
						rv = false;
						break;
					}
				}
			} else {
				rv = false;
			}
			return rv;
		}
		
		public void run() {
			// Marks the command as failed up front; only a matching reply below changes it to 1.
			cmd.setState(-1);
			WifiManager.MulticastLock lock = null;
			DatagramSocket socket = null;
			try { 
				// Binds local port 4369; with multicast, a TTL of 2 limits how many router hops
				// the probe may cross.
				socket = multiCast ? new MulticastSocket(4369):(new DatagramSocket(4369));
				if(multiCast){
					((MulticastSocket)socket).setTimeToLive(2);
				}
				// Without multicast the probe goes to the limited broadcast address instead.
				InetAddress firstAddress = InetAddress.getByName(multiCast? group : "255.255.255.255");
				SocketAddress addr = new InetSocketAddress(firstAddress, 4369);
				DatagramPacket packet = new DatagramPacket(request, request.length, addr);
				// Each receive below gives up after NETWORK_TIMEOUT milliseconds.
				socket.setSoTimeout(SmartDevice.NETWORK_TIMEOUT);
				byte[] buffer = new byte[request.length];
				DatagramPacket rp = new DatagramPacket(buffer, buffer.length);
				if(multiCast){
					((MulticastSocket)socket).joinGroup(firstAddress);
				}
				
				int i = 0;
				boolean found = true;
				
				// one query, then wait for up to 3 replies
				socket.send(packet);
				// At most three receives, since i++ < 3 passes for i = 0, 1 and 2. A timeout or
				// other error in one receive is logged and the next one is tried.
				while((found) && (i++ < 3)) {
					
					try {
						socket.receive(rp);
						if(rp.getSocketAddress() != null) {
							Log.d("iHomeClient",rp.getAddress().getHostAddress());
							byte[] data = rp.getData();
							if(data != null && data.length > 0) {
								Log.d("iHomeClient",new String(data, 19, 4));
								// Accepts a reply that starts with shangji but whose bytes 19 to
								// 22 differ from the probe's, so an exact copy of the probe is not
								// taken as a device.
								if(compare(data, 0, 7) && !compare(data,19, 4)){
									Response result = new Response();
									result.src = rp.getAddress();
									cmd.getHandle().setResponse(result);
									cmd.setState(1);
									Log.d("iHomeClient",rp.getAddress().toString());
									found = false;
									break;
								}
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				
				}
			} catch(SocketException e) {
				cmd.setState(-1);
				Log.e("iHomeClient","socket error", e);
			} catch (IOException e) {
				cmd.setState(-1);
				Log.e("iHomeClient","io error",e);
			} 
			finally {
				if(lock != null) {
					lock.release();
				}
				if(socket != null){
					socket.close();
				}
			}
			// Runs after the socket is closed, on success and on failure, so the handle gets its
			// response() call and the command leaves queue in both cases.
			doResponse(cmd);
		}
	}

	/**
	 * Completes a command directly rather than through reply matching: calls response() while
	 * holding the handle's monitor, then drops the command from queue.
	 */
	void doResponse(Command cmd) {
		synchronized(cmd.getHandle()){
			cmd.getHandle().response();
		}
		queue.remove(cmd);
	}
	
	void removeCommand(Command cmd) {
		System.out.println("remove" + cmd);
		queue.remove(cmd);
	}
	
	void doResponse(Response response) {
		// Hands a decoded reply to the oldest queued command that isMatch does not reject; a reply
		// that matches no command is dropped.
		Iterator<Command> cmds = queue.iterator();
		while(cmds.hasNext()) {
			Command cmd = cmds.next();
			Packet req = cmd.getHandle().getRequest();
			if(isMatch(req, response) != NOT_MATCH) {
				cmd.getHandle().addResponse(response);
				cmds.remove(); // taken now, not after its callback: the next request's reply must not match it
				break;
			}
		}
	}
	
	/**
	 * 0 means match and is true
	 */
	int isMatch(Packet req, Response response) {
		// Decides by request type. DETECT and CONNECT accept any reply; DIRECT_JOIN and LED need a
		// StringResponse containing success; MSEARCH needs an MsearchResponse. ACTION-like types
		// accept a DeviceResponse, and give MATCH_ERR for a null or noack message. For example, an
		// ACTION request seeing the StringResponse "noack timeout" gives MATCH_ERR, while any
		// other text gives NOT_MATCH and the reply moves on to the next command.
		int match = NOT_MATCH;
		switch (req.type) {
		case Packet.DETECT: 
			match = MATCH_OK;
			break;
		case Packet.CONNECT: 
			match = MATCH_OK;
			break;
		case Packet.DIRECT_JOIN:
		case Packet.LED: 
			if(response instanceof StringResponse) {
				String msg = ((StringResponse)response).getMessage();
				if(msg != null && msg.indexOf("success") > -1) {
					match = MATCH_OK;
				}
			}
			break;
		case Packet.MSEARCH: 
			if(response instanceof MsearchResponse) {
				Log.d("iHomeClient", "msearch ok");
				match = MATCH_OK;
			}
			break;
		case Packet.ACTION: 
		case Packet.INVOKE_CAST: 
		case Packet.DEVICE:
		case Packet.COMMAND:
			if(response instanceof DeviceResponse) {
				match = MATCH_OK;
			} else {
				if(response instanceof StringResponse) {
					String msg = ((StringResponse)response).getMessage();
					if(msg == null || msg.startsWith("noack")) {
						match = MATCH_ERR;
					}
				}
			}
			break;
		case Packet.CAST: 
			if(response instanceof DeviceResponse) {
				match = MATCH_OK;
			} else {
				if(response instanceof StringResponse) {
					match = MATCH_OK;
				} else {
					if(response instanceof ByteResponse) {
						match = MATCH_OK;
					}
				}
			}
			break;
			
		default:
			Log.d("iHomeClient","unknow type");
			break;
		}
		
		return match;
	}
	/**
	 * Queues a DETECT command and runs a Detector on the single UDP thread, so discoveries run one
	 * at a time. The returned handle gets its response once the Detector finishes.
	 */
	Handle detect(WifiManager wifi) {
		Command cmd = new Command();
		Handle handle = new Handle();
		handle.setRequest(Packet.detect());
		cmd.setHandle(handle);
		queue.offer(cmd);
		udpService.execute(new Detector(cmd, wifi));
		return handle;
	}
	
	/**
	 * Records the target, queues a CONNECT command to receive the connected reply from
	 * setConnectionState, and starts a new TcpConnection on fresh executors. The connect happens
	 * on that thread, so this method returns at once; any exception is logged, not thrown.
	 */
	Command startup(String addr, int port) {
		Command cmd = null;
		try{
			ip = addr;
			this.port = port;
			cmd = new Command();
			Handle handle = new Handle();
			handle.setRequest(Packet.connect());
			cmd.setHandle(handle);
			queue.offer(cmd);
			// Resetting the state to 0 keeps asyncRequest from reconnecting again while this
			// attempt is in progress.
			connected = 0;
			running = true;
			sendService = Executors.newSingleThreadScheduledExecutor();
			connService = Executors.newSingleThreadScheduledExecutor();
			connService.execute(new TcpConnection());
		}catch (Exception e) {
			Log.e("iHomeClient", getStackTraceString(e), e);
		}
		
		return cmd;
	}
	
	int isConnected() {
		
		return connected;
	}
	
	/**
	 * Any state of 0 or more, such as 1 after a connect, feeds a connected StringResponse from ip
	 * into doResponse, where the oldest command that accepts it takes it. CONNECT and DETECT
	 * commands accept any reply, while -1 and -2 only record the state.
	 */
	void setConnectionState(int state) {
		connected = state;

		if(connected != -1 && connected >= 0 ) {

			try{
				StringResponse response = new StringResponse("connected");
				response.src = InetAddress.getByName(ip);
				doResponse(response);
			} catch (Exception e) {
				Log.e("iHomeClient", getStackTraceString(e), e);

			}
		}
		
	}
	/**
	 * Tears the link down and starts a new one. The new CONNECT command is taken out of queue at
	 * once, since its handle is returned to no caller.
	 */
	public void reconnect() {
		Log.d("iHomeClient", "reconnect");
		retryCount++;
		shutdown();
		queue.remove(startup(ip, port));
	}
	/**
	 * Clearing running ends the reader and sender loops, shutdownNow interrupts their threads, and
	 * closing the socket or channel unblocks a pending read. Exceptions, including a null executor
	 * when startup never ran, are logged and not thrown.
	 */
	public void shutdown() {
		try{
			running = false;
			this.sendService.shutdownNow();
			connService.shutdownNow();
			if(wSelector != null) {
				wSelector.close();
			}
			
			if(channel != null) {
				channel.close();
			}
			if(socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			Log.e("iHomeClient", getStackTraceString(e), e);
		}
	}
	/**
	 * Same as startup, plus a Responder on responderService that is given the handle, the callback
	 * and the command.
	 */
	public Handle startup(String addr, int port, Callback callback) {
		Command req = startup(addr, port);
		Responder responder = new Responder(req.getHandle(), callback, req, this);
		responderService.execute(responder);
		return req.getHandle();
	}
	
	/**
	 * A negative state triggers reconnect first. The command enters queue before its packet enters
	 * sendQueue, so a reply to the packet finds its command already waiting.
	 */
	public Handle asyncRequest(Packet pkt, Callback callback) {
		if(connected < 0) {
			reconnect();
		}
		
		Command cmd = new Command();
		Handle handle = new Handle();
		handle.setRequest(pkt);
		cmd.setHandle(handle);
		queue.offer(cmd);
		sendQueue.offer(pkt);
		Responder responder = new Responder(handle, callback, cmd, this);
		responderService.execute(responder);
		return cmd.getHandle();
	}
	
	/**
	 * Queues a packet without any command, so a reply to it is matched against whatever commands
	 * are pending. If the queue is full, the packet is left out.
	 */
	public void send(Packet pkt) throws IOException {
		
		sendQueue.offer(pkt);
	}
	
	/**
	 * Non-blocking variant of the link, built on wSelector and channel: completing the connect
	 * starts Output, and readable keys are decoded into responses.
	 */
	class Conn implements Runnable {

		ByteBuffer buffer = ByteBuffer.allocate(512);

		public void run() {
			try {
				wSelector = Selector.open();
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				remote = new InetSocketAddress(ip, port);
				Log.d("iHomeClient","connect to "+ remote);
				channel.connect(remote);
				channel.register(wSelector, SelectionKey.OP_CONNECT);
				while(running) {
					try{
						// Waits at most one second per pass, so a cleared running flag is noticed.
						int keys = wSelector.select(1000);
						if(keys > 0) {
							Set<SelectionKey> selectedKeys = wSelector.selectedKeys();
							processSelectedKeys(selectedKeys);
						}
					} catch (ConnectException e) {
						Log.e("iHomeClient", getStackTraceString(e), e);
						Log.d("iHomeClient", "cann't connect to " + ip);
						setConnectionState(-2);
						break;
					}catch (IOException e) {
						Log.e("iHomeClient", getStackTraceString(e), e);
						// A failed select on a still-connected channel is logged and the loop
						// carries on; only a closed channel ends it.
						boolean connected = channel.isConnected();
						if(!connected) {
							Log.d("iHomeClient","connection is closed");
							setConnectionState(-1);
							break;
						}
					} catch (Exception e) {
						Log.e("iHomeClient", getStackTraceString(e), e);
						setConnectionState(-2);
						break;
					}
					
				}
			} catch (ClosedChannelException e) {
				Log.e("iHomeClient", getStackTraceString(e), e);
				setConnectionState(-1);
				
			} catch (IOException e) {
				Log.e("iHomeClient", getStackTraceString(e), e);
				setConnectionState(-1);
			}
		}
		
		/**
		 * Handles each selected key for every operation it is ready for, then removes it from the
		 * selected set, which the selector does not clear by itself.
		 */
		private void processSelectedKeys(Set<SelectionKey> keys) throws Exception {
			Iterator<SelectionKey> itr = keys.iterator();
			while(itr.hasNext()) {
				SelectionKey key = itr.next();
				if(key.isReadable()) {
					processRead(key);
				} 
				
				if(key.isWritable()) {
					processWrite(key);
				}
				
				if(key.isConnectable()) {
					processConnect(key);
				}
				
				if(key.isAcceptable()) {
					
				}
				itr.remove();
			}
		}

		private void processConnect(SelectionKey key) throws Exception {
			 SocketChannel ch = (SocketChannel) key.channel();
			 boolean connected = ch.finishConnect();
			 if(connected) {
				 setConnectionState(1);
				 Log.d("iHomeClient","connected");
				 // XOR clears OP_CONNECT, which is set at this point, and OR adds OP_READ, so the
				 // key now reports only readability.
				 key.interestOps(key.interestOps() ^ SelectionKey.OP_CONNECT);
				 key.interestOps(key.interestOps() | SelectionKey.OP_READ);
				 sendService.execute(new Output());
			 } else {
				 setConnectionState(-1);
				 Log.d("iHomeClient","connect failed");
			 }
			
		}

		/**
		 * Reads into the shared 512-byte buffer and decodes len bytes; the buffer is cleared only
		 * after a read of at least one byte.
		 */
		private void processRead(SelectionKey key) throws Exception {
			ReadableByteChannel ch = (ReadableByteChannel) key.channel();
			int len = ch.read(buffer);
			if(len > 0){
				retryCount = 0;
				Response response = Decoder.decode(buffer, len);
				buffer.clear();
				if(response != null){
					doResponse(response);
				}
			}
		}
		
		/**
		 * Hex dump of the first len bytes, each as two upper-case digits and a space. For {0x0A,
		 * -1} with len 2 it gives "0A FF ", because the formatter adds 256 to a negative byte.
		 */
		String toString(byte[] array, int len) {
			StringBuilder sb = new StringBuilder();
			if(array != null && array.length > 0){
				byte b;
				for (int i = 0; i < len; i++) {
					b = array[i];
					sb.append(String.format("%02X ", b));
				}
			}
			return sb.toString();
		}

		private void processWrite(SelectionKey key) throws IOException {
			System.out.println("write "+key);
		}
	}
	
	/**
	 * Blocking variant used by startup: connects with a timeout, starts Sender on the socket's
	 * output stream, then reads and decodes until the stream ends or running is cleared.
	 */
	class TcpConnection implements Runnable {

		public void run() {
			Socket socket = new Socket();
			// Stored in the outer field so shutdown can close it and unblock the read below.
			TcpServer.this.socket = socket;
			byte[] packet = new byte[512];
			remote = new InetSocketAddress(ip, port);
			Log.d("iHomeClient","connect to "+ remote);
			try {
				socket.setKeepAlive(true);
				socket.connect(remote, SmartDevice.NETWORK_TIMEOUT);
				// Sets the state to 1 before Sender starts, because the Sender loop runs only
				// while the state is above 0.
				setConnectionState(1);
				Log.d("iHomeClient","connect "+ remote + " success");
				InputStream input = socket.getInputStream();
				sendService.execute(new Sender(socket.getOutputStream()));
				while(running) {
					// A negative len means the peer closed the stream; a read of 0 bytes leads to
					// a one-second pause before reading again.
					int len = input.read(packet);
					if(len > 0) {
						Response response = Decoder.decode(packet, len);
						if(response != null) {
							doResponse(response);
						}
					} else if(len < 0) {
						setConnectionState(-1);
						break;
					} else {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(!socket.isClosed()) { // else shutdown() closed it and a new connection may be up
					setConnectionState(-1);
				}
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			
		}
		
		
	}
	
	/**
	 * Writes queued packets to the TCP stream, one payload array per write.
	 */
	class Sender implements Runnable {
		OutputStream output;

		public Sender(OutputStream output) {
			this.output = output;
		}

		public void run() {
			Packet send = null;
			while(running && connected > 0) {
				try{
					if(sendRetry > 0) {
						// After a failed write, waits sendRetry seconds before polling; for
						// example, 2 seconds on the second retry.
						Thread.sleep(sendRetry * 1000);
					}
					// Waits at most 3000 microseconds, so when idle the loop rechecks running and
					// the state every few milliseconds.
					send = sendQueue.poll(3000, TimeUnit.MICROSECONDS);
					if(send != null){
						System.out.println("send pkt " + sendRetry +"," + send);
						// Writes the whole backing array of the payload, whatever the buffer's
						// position or limit.
						output.write(send.payload.array());
						sendRetry = 0;
						send = null;
					}
				} catch (InterruptedException e) {
					Log.e("iHomeClient", getStackTraceString(e), e);
				} catch (IOException e) {
					Log.d("iHomeClient", "connection closed");
					// Puts the packet back for up to three retries, then marks the link lost and
					// stops. A packet put back waits in sendQueue for the next connection's
					// sender.
					if(sendRetry < 3 && send != null) {
						sendRetry++;
						sendQueue.offer(send);
					}
					setConnectionState(-1);
					break;
				}
			}
		}
		
	}
	
	/**
	 * Channel counterpart of Sender, started by Conn; it idles while the channel is not yet
	 * connected.
	 */
	class Output implements Runnable {

		public void run() {
			Log.d("iHomeClient", "ready for send");
			Packet send = null;
			while(running && connected > 0) {
				if(!channel.isConnected()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				try{
					if(sendRetry > 0) {
						Thread.sleep(sendRetry * 1000);
					}
					send = sendQueue.poll(3000, TimeUnit.MICROSECONDS);
					if(send != null){
						System.out.println("send pkt " + sendRetry +"," + send);
						// Writes from the payload's current position. A write of 0 bytes puts the
						// packet back and marks the link lost, which ends the loop.
						int len = channel.write(send.payload);
						if(len > 0) {
							sendRetry = 0;
						} else {
							sendQueue.offer(send);
							setConnectionState(-1);
						}
						send = null;
					}
				} catch (InterruptedException e) {
					Log.e("iHomeClient", getStackTraceString(e), e);
				} catch (IOException e) {
					Log.d("iHomeClient", "connection closed");
					// The packet is put back and the state changed only while fewer than three
					// retries have been made and a packet was in hand.
					if(sendRetry < 3 && send != null) {
						sendRetry++;
						sendQueue.offer(send);
						setConnectionState(-1);
					}
					break;
				}
			}
		}
		
	}
	
	/**
	 * Wraps received bytes in a Packet tagged with the remote address, or null before any
	 * connection attempt, for getResponse to collect.
	 */
	@Deprecated
	void enqueue(ByteBuffer payload, int len) {
		Packet p = new Packet();
		p.src = remote == null ? null :remote.getAddress();
		p.payload = payload;
		p.len = len;
		recvQueue.offer(p);
	}
	
	/**
	 * Waits up to timeout milliseconds for a packet from recvQueue; returns null on timeout or
	 * interrupt.
	 */
	@Deprecated
	public Packet getResponse(int timeout) {
		Packet packet = null;
		try {
			packet = recvQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e("iHomeClient", getStackTraceString(e), e);
		}
		
		return packet;
	}
	
	/**
	 * Stand-alone echo server on port 2004: for each connection it reads once into 128 bytes and,
	 * when anything arrived, prints it, writes the same bytes back and closes the connection.
	 */
	public static void main(String[] args) {
		ServerSocket server = null;
		try {
			server = new ServerSocket(2004);
			Socket accept;
			while(true) {
				accept = server.accept();
				try {
					byte buf[] = new byte[128];
					int len = accept.getInputStream().read(buf);
					if(len > 0) {
						String req = new String(buf, 0 , len);
						System.out.println(req);
						accept.getOutputStream().write(buf, 0, len);
						accept.close();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(server != null) {
				try {
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
	}

}

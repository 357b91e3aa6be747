/*
 * Checks TcpServer against plain sockets: an accepted connection and its echo mode.
 */
package net.rallerel.ihome.plugins.shangji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpServerTest {

	@Test
	public void shutdownClosesTheConnection() throws Exception {
		try (ServerSocket gateway = new ServerSocket(0)) {
			TcpServer tcp = new TcpServer();
			tcp.startup("127.0.0.1", gateway.getLocalPort());
			Socket connection = gateway.accept();
			// The timeout keeps a missing line from hanging the test.
			connection.setSoTimeout(3000);
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			tcp.send(Packet.request(Packet.MSEARCH));
			// The MSEARCH request arrives as one text line, "4".
			assertEquals("4", in.readLine());
			tcp.shutdown();
			// null means end of stream, so shutdown closed the socket.
			assertNull(in.readLine());
		}
	}

	@Test
	public void echoServerSendsBackWhatItGets() throws Exception {
		Thread server = new Thread(() -> TcpServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
		Socket socket = null;
		// Retries every 100 ms, 51 tries at most, until main is listening on 2004.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", 2004);
			} catch (java.net.ConnectException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
		try (Socket echo = socket) {
			echo.getOutputStream().write("shangji".getBytes());
			// readAllBytes reads to end of stream, so the server must close the socket after
			// echoing.
			assertEquals("shangji", new String(echo.getInputStream().readAllBytes()));
		}
	}
}

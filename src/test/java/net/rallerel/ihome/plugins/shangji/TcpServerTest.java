package net.rallerel.ihome.plugins.shangji;

import static org.junit.Assert.assertEquals;

import java.net.Socket;

import org.junit.Test;

public class TcpServerTest {

	@Test
	public void echoServerSendsBackWhatItGets() throws Exception {
		Thread server = new Thread(() -> TcpServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
		Socket socket = null;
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
			assertEquals("shangji", new String(echo.getInputStream().readAllBytes()));
		}
	}
}

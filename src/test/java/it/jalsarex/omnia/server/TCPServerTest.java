/*
 * Talks raw bytes to the shared server on port 7777 and checks both its replies and its log lines.
 * One request is sent on a socket and the fixed 24-byte reply is read back with readFully, which
 * must complete within the 10 s socket timeout. The log lines show how the server decoded each
 * field, including values above the signed ranges. The server closes the connection when the
 * client leaves, and by itself after ten calls.
 */
package it.jalsarex.omnia.server;

import static org.junit.Assert.assertEquals;

import it.jalsarex.omnia.RunningServer;
import it.jalsarex.omnia.client.Utils;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

public class TCPServerTest
{
	// id 1, IP 10.0.0.1, port 1234, length 24, WCM 0, timestamp 26-12-15 20:04:54, body 0a..0f
	static final String REQUEST = "010a00000104d218000000001a0c0f1404360a0b0c0d0e0f";
	static final String REPLY = "027f000001090918000000000601090a1405010100000000";

	@Test
	public void startListensOnPort7777() throws Exception
	{
		RunningServer.await(0, "In ascolto Server: 0.0.0.0 porta: 7777");
	}

	@Test
	public void answersEachRequestAndClosesWhenTheClientLeavesEarly() throws Exception
	{
		int from = RunningServer.mark();
		try(Socket socket = new Socket("localhost", 7777))
		{
			socket.setSoTimeout(10000);
			OutputStream os = socket.getOutputStream();
			DataInputStream is = new DataInputStream(socket.getInputStream());
			byte[] reply = new byte[24];

			os.write(Utils.HexToByteArray(REQUEST));
			is.readFully(reply);
			assertEquals(REPLY, Utils.ByteArrayToHex(reply));
			from = RunningServer.await(from, "messaggio ricevuto: ***[msgID=01][clIP=10.0.0.1.][clPort=1234][l=24]"
					+ "[WCM=0.0.0.0.][TS=26.12.15.20.4.54.][Body=10.11.12.13.14.15.]");

			// IP 128.0.255.1 and port 50000 do not fit in signed bytes and shorts
			os.write(Utils.HexToByteArray("018000ff01c350" + REQUEST.substring(14)));
			is.readFully(reply);
			assertEquals(REPLY, Utils.ByteArrayToHex(reply));
			from = RunningServer.await(from, "[clIP=128.0.255.1.][clPort=50000]");
		}
		// Only after the socket is closed by try-with-resources must the server log the closing.
		RunningServer.await(from, "Chiusura chiamata Client");
	}

	@Test
	public void closesTheClientAfterTenCalls() throws Exception
	{
		RunningServer.mark();
		try(Socket socket = new Socket("localhost", 7777))
		{
			socket.setSoTimeout(10000);
			DataInputStream is = new DataInputStream(socket.getInputStream());
			for(int n = 0; n < 10; n++)
			{
				socket.getOutputStream().write(Utils.HexToByteArray(REQUEST));
				is.readFully(new byte[24]);
			}
			// After the tenth reply, a read gives -1 because the server has closed its end.
			assertEquals(-1, is.read());
		}
	}
}

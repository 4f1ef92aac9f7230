/*
 * Drives the Client applet through the AppletPage stub and checks its behaviour by what the page
 * and the server print. Each test takes a mark first and then awaits lines after it, so output
 * from earlier tests cannot satisfy it. Tests open a page against the shared server on 7777,
 * against a port with nothing listening, or against their own ServerSocket when they must send raw
 * bytes. The @After method leaves any page so that its connection thread does not outlive the
 * test.
 */
package it.jalsarex.omnia.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.jalsarex.omnia.RunningServer;

import java.awt.Frame;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import browser.AppletPage;

/**
 * The applet in the stand-in page, against the real TCPServer. Pages that must not retry during a
 * test wait 10 minutes between attempts.
 */
public class ClientTest
{
	/**
	 * The server's 24-byte reply reaches the page as message id 2, split into an 18-byte header
	 * and a 6-byte body, both in hex, after the tab1 taken from the arguments param.
	 */
	static final String RECEIVED = "getTCPMessage [tab1, 2, 027f000001090918000000000601090a1405, 010100000000,"
			+ " Ricevuto messaggio dal server]";

	AppletPage page;

	/**
	 * Retry is the connretrytime param, in milliseconds; the two image params point into the stubs
	 * folder.
	 */
	void open(int port, int retry, boolean log)
	{
		page = new AppletPage(new String[] {"host=localhost", "port=" + port, "connretrytime=" + retry, "log=" + log,
				"arguments=tab1", "imgconnected=stubs/connected.gif", "imgdisconnected=stubs/disconnected.gif"});
	}

	/**
	 * Binds a free ephemeral port and closes it at once, so a connect to that port is expected to
	 * be refused.
	 */
	static int nothingListening() throws Exception
	{
		try(ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}

	/**
	 * Counts the live ConnectionThreads owned by this applet, which shows whether stop and start
	 * leave extra threads behind.
	 */
	static long connectionThreads(Client applet)
	{
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof ConnectionThread && ((ConnectionThread) t).clientApp == applet).count();
	}

	@After
	public void leavePage()
	{
		if(page != null)
			page.leave();
	}

	@Test
	public void startInAPageNotifiesItAndConnectsUntilThePageIsLeft() throws Exception
	{
		int from = RunningServer.mark();
		open(7777, 600000, false);
		RunningServer.await(from, "notifyAppletLoaded []");
		RunningServer.waitFor(page.applet::isConnected, "connected");
		// the browser stops the applet and starts it again
		page.applet.stop();
		page.applet.start();
		from = RunningServer.await(from, "Chiusura chiamata Client");
		from = RunningServer.await(from, "Chiamata dal Client");
		RunningServer.waitFor(page.applet::isConnected, "connected again");
		RunningServer.waitFor(() -> connectionThreads(page.applet) == 1, "one connection thread");
		page.leave();
		// Checked straight after leave, so stop must clear the connected state without waiting for
		// the thread to end.
		assertFalse(page.applet.isConnected());
		RunningServer.await(from, "Chiusura chiamata Client");
		RunningServer.waitFor(() -> connectionThreads(page.applet) == 0, "no connection thread");
	}

	@Test
	public void aPageWithoutTheLogParamIsStillNotified() throws Exception
	{
		int from = RunningServer.mark();
		// Built directly because the log param is left out; the notification must arrive even
		// though the connect fails.
		page = new AppletPage(new String[] {"port=" + nothingListening(), "connretrytime=600000", "arguments=tab1"});
		RunningServer.await(from, "notifyAppletLoaded []");
	}

	@Test
	public void sentMessagesAreAnsweredToThePageAndBadBodiesRefused() throws Exception
	{
		int from = RunningServer.mark();
		open(7777, 600000, false);
		RunningServer.waitFor(page.applet::isConnected, "connected");
		page.applet.sendMessage((byte) 1, "0a0b0c0d0e0f");
		from = RunningServer.await(from, RECEIVED);
		page.applet.sendMessage((byte) 1, "0a0b0c0d0e0f");
		from = RunningServer.await(from, RECEIVED);
		// An empty body and an odd-length hex body must both be answered to the page with message
		// id 5 and no header.
		page.applet.sendMessage((byte) 1, "");
		from = RunningServer.await(from, "getTCPMessage [tab1, 5, , 010b,");
		page.applet.sendMessage((byte) 1, "0a0");
		RunningServer.await(from, "getTCPMessage [tab1, 5, , 010b,");
	}

	@Test
	public void aServerMessageOver127BytesReachesThePage() throws Exception
	{
		// 18 header bytes plus a 120-byte body make 138. Byte 7 holds the length, and 138 stored
		// as a byte is -118, so the applet must read it unsigned to accept the whole body.
		byte[] message = new byte[18 + 120];
		message[0] = 2;
		message[7] = (byte) message.length;
		message[18] = 1;
		try(ServerSocket server = new ServerSocket(0))
		{
			int from = RunningServer.mark();
			open(server.getLocalPort(), 600000, false);
			try(Socket socket = server.accept())
			{
				socket.getOutputStream().write(message);
				RunningServer.await(from, "getTCPMessage [tab1, 2, " + Utils.ByteArrayToHex(Arrays.copyOf(message, 18)) + ", "
						+ Utils.ByteArrayToHex(Arrays.copyOfRange(message, 18, message.length)) + ",");
			}
		}
	}

	@Test
	public void aFailedConnectReachesThePageAndIsRetried() throws Exception
	{
		int from = RunningServer.mark();
		open(nothingListening(), 1000, false);
		// Seeing the id-5 error twice with a 1000 ms retry shows that the failed connect is
		// reported and then retried.
		from = RunningServer.await(from, "getTCPMessage [tab1, 5, , 0009,");
		RunningServer.await(from, "getTCPMessage [tab1, 5, , 0009,");
		assertFalse(page.applet.isConnected());
	}

	@Test
	public void logAreaShowsTimedLinesAndIsWipedAt15() throws Exception
	{
		open(nothingListening(), 600000, true);
		// The log area is the applet's first component when log=true.
		JTextArea area = (JTextArea) page.applet.getComponent(0);
		RunningServer.waitFor(() -> area.getText().contains("[ERROR]"), "the failed connect in the log area");
		assertTrue(area.getText().matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d\\] \\[INFO\\] \\[ConnectionThread::run\\] BEGIN\n"
				+ ".*\\[ERROR\\] \\[Client:openConnection\\(\\)\\] .*"));
		for(int n = 0; n < 20; n++)
			page.applet.log("line " + n, Utils.INFO);
		assertTrue(area.getLineCount() <= 15);
		assertTrue(area.getText().matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d\\] \\[INFO\\] line 1\\d\n.*line 19\n"));
	}

	@Test
	public void mainShowsTheAppletInItsOwnWindowAndConnects() throws Exception
	{
		// With no page the applet opens its own frame titled "Applet Frame" and must reach
		// localhost:7777.
		Client.main(new String[0]);
		Frame frame = null;
		for(Frame f : Frame.getFrames())
			if("Applet Frame".equals(f.getTitle()))
				frame = f;
		assertTrue(frame.isShowing());
		Client applet = (Client) frame.getComponent(0);
		RunningServer.waitFor(applet::isConnected, "connected to localhost:7777");
		// There is no page to leave, so the test stops the applet and disposes the frame itself.
		applet.stop();
		frame.dispose();
	}
}

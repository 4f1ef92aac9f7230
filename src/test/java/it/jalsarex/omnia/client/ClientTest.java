package it.jalsarex.omnia.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.jalsarex.omnia.RunningServer;

import java.awt.Frame;
import java.net.ServerSocket;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import browser.AppletPage;

/**
 * The applet in the stand-in page, against the real TCPServer. The connection thread outlives
 * stop(), so pages that must not reconnect during the run wait 10 minutes between attempts.
 */
public class ClientTest
{
	static final String RECEIVED = "getTCPMessage [tab1, 2, 027f000001090918000000000601090a1405, 010100000000,"
			+ " Ricevuto messaggio dal server]";

	AppletPage page;

	void open(int port, int retry, boolean log)
	{
		page = new AppletPage(new String[] {"host=localhost", "port=" + port, "connretrytime=" + retry, "log=" + log,
				"arguments=tab1", "imgconnected=stubs/connected.gif", "imgdisconnected=stubs/disconnected.gif"});
	}

	static int nothingListening() throws Exception
	{
		try(ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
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
		page.leave();
		assertFalse(page.applet.isConnected());
		RunningServer.await(from, "Chiusura chiamata Client");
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
		page.applet.sendMessage((byte) 1, "");
		from = RunningServer.await(from, "getTCPMessage [tab1, 5, , 010b,");
		page.applet.sendMessage((byte) 1, "0a0");
		RunningServer.await(from, "getTCPMessage [tab1, 5, , 010b,");
	}

	@Test
	public void aFailedConnectReachesThePageAndIsRetried() throws Exception
	{
		int from = RunningServer.mark();
		open(nothingListening(), 1000, false);
		from = RunningServer.await(from, "getTCPMessage [tab1, 5, , 0009,");
		RunningServer.await(from, "getTCPMessage [tab1, 5, , 0009,");
		assertFalse(page.applet.isConnected());
	}

	@Test
	public void logAreaShowsTimedLinesAndIsWipedAt15() throws Exception
	{
		open(nothingListening(), 600000, true);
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
		Client.main(new String[0]);
		Frame frame = null;
		for(Frame f : Frame.getFrames())
			if("Applet Frame".equals(f.getTitle()))
				frame = f;
		assertTrue(frame.isShowing());
		Client applet = (Client) frame.getComponent(0);
		RunningServer.waitFor(applet::isConnected, "connected to localhost:7777");
		applet.stop();
		// ends the connection thread, as a browser does with an applet's threads
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t instanceof ConnectionThread && ((ConnectionThread) t).clientApp == applet)
				t.interrupt();
		frame.dispose();
	}
}

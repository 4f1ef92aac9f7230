/*
 * Tees everything the test JVM prints into a shared buffer and runs one TCPServer in a background
 * thread once this class is first used. Tests take a mark, trigger something, then poll the buffer
 * with await or waitFor. Each await returns the end of its match, so chained awaits find lines in
 * the order they were printed.
 */
package it.jalsarex.omnia;

import it.jalsarex.omnia.server.TCPServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/**
 * Starts one TCPServer on port 7777 for the whole test run, since start never returns, and keeps
 * all that the run prints, so that tests can wait for the server's and the page's lines.
 */
public class RunningServer
{
	private static final StringBuffer OUT = new StringBuffer();

	static
	{
		final PrintStream console = System.out;
		// Both write methods end in one path, so single bytes and arrays reach both the console
		// and the buffer; the true flag flushes on every println.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b)
			{
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len)
			{
				console.write(b, off, len);
				OUT.append(new String(b, off, len));
			}
		}, true));
		Thread server = new Thread(() -> {
			try
			{
				new TCPServer().start();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		});
		// Daemon, so the never-returning start does not keep the JVM alive after the last test.
		server.setDaemon(true);
		server.start();
	}

	/**
	 * Where the output stands now.
	 */
	public static int mark() throws InterruptedException
	{
		// Searching from 0 makes every test wait until the server has printed its ready line.
		await(0, "In attesa di chiamate dai Client");
		return OUT.length();
	}

	/**
	 * Waits for text to be printed after position from, and returns the position past it.
	 */
	public static int await(int from, String text) throws InterruptedException
	{
		waitFor(() -> OUT.indexOf(text, from) >= 0, text);
		return OUT.indexOf(text, from) + text.length();
	}

	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException
	{
		for(int i = 0; !condition.getAsBoolean(); i++)
		{
			// 100 polls of 100 ms give the 10 s limit named in the message.
			if(i == 100)
				throw new AssertionError("not seen in 10 s: " + what);
			Thread.sleep(100);
		}
	}
}

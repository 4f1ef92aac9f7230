/*
 * Stand-in for a web page in a browser with the Java plug-in, hosting the Client applet. The
 * applet tag's params come as name=value arguments; each JavaScript call that the applet makes is
 * printed on one line; each input line "ID HEXBODY" is the page's script calling sendMessage; the
 * end of the input is the browser leaving the page.
 */
package browser;

import it.jalsarex.omnia.client.Client;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import netscape.javascript.JSObject;

public class AppletPage extends JSObject implements AppletStub, AppletContext
{
	private final Map<String, String> params = new HashMap<String, String>();
	private final Frame frame = new Frame("AppletPage");
	public final Client applet = new Client();

	public AppletPage(String[] args)
	{
		for(String arg : args)
		{
			String[] p = arg.split("=", 2);
			params.put(p[0], p[1]);
		}
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(400, 300));
		applet.setSize(400, 300);
		frame.add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
	}

	public void leave()
	{
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	public static void main(String[] args) throws Exception
	{
		AppletPage page = new AppletPage(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null; )
		{
			String[] p = line.trim().split("\\s+", 2);
			page.applet.sendMessage(Byte.parseByte(p[0]), p.length > 1 ? p[1] : "");
		}
		page.leave();
		System.exit(0);
	}

// the page's JavaScript
	public Object call(String methodName, Object... args)
	{
		// Prints the call and always returns null, where the plug-in would run the page's script
		// and return its result.
		System.out.println(methodName + " " + Arrays.toString(args));
		return null;
	}

// AppletStub
	public boolean isActive()
	{
		// Always true, even after stop or leave; a browser's stub reports false once the applet is
		// stopped.
		return true;
	}

	public URL getDocumentBase()
	{
		try
		{
			return Paths.get("").toAbsolutePath().toUri().toURL();
		}
		catch(MalformedURLException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public URL getCodeBase()
	{
		return getDocumentBase();
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
	}

// AppletContext
	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url)
	{
	}

	public void showDocument(URL url, String target)
	{
	}

	public void showStatus(String status)
	{
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.<String>emptyIterator();
	}
}

/*
 * Stand-in for LiveConnect's JSObject, which came with the browser's Java plug-in: the page's
 * JavaScript window, as an applet sees it.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject
{
	/**
	 * Calls the page's JavaScript function methodName with args.
	 */
	public abstract Object call(String methodName, Object... args) throws JSException;

	/**
	 * The window of the page that hosts the applet: the page is the applet's AppletContext.
	 */
	public static JSObject getWindow(Applet applet) throws JSException
	{
		// Casts the applet's AppletContext, so this works only when the host is AppletPage; the
		// plug-in's getWindow gets the window from the browser.
		return (JSObject) applet.getAppletContext();
	}
}

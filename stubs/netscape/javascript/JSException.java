/*
 * Stand-in for LiveConnect's JSException, which came with the browser's Java plug-in: an error
 * raised by a call into the page's JavaScript.
 */
package netscape.javascript;

/**
 * Only the no-argument constructor exists here, unlike the plug-in's class, which also takes a
 * message.
 */
public class JSException extends RuntimeException
{
}

/*
 * Keeps a TCP connection to a configured host and port and passes messages between it and the
 * JavaScript of the hosting page. start reads the applet parameters, tells the page the applet is
 * loaded and launches a ConnectionThread, which calls openConnection whenever IS_CONNECTED is
 * false and then sleeps CONN_RETRY_TIME. openConnection opens the socket and streams and starts a
 * ReceiveThread, which hands each incoming frame to getTCPMessage. sendMessage starts one
 * SendThread per outgoing message. IS_CONNECTED is shared by all these threads, is written only in
 * setConnectionStatus, and also selects which status image paint draws.
 */
package it.jalsarex.omnia.client;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JTextArea;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class Client extends Applet
{
	/**
	 * The streams are public because SendThread writes to os and ReceiveThread reads from is
	 * directly.
	 */
	public Socket socket = null;
	public DataOutputStream os = null;
	public DataInputStream is = null;
	private JTextArea TAMsg; 


	private Image imgConnected;
	private Image imgDisconnected;
	private Image currentImage;

	
	private ReceiveThread rt = null;
	private ConnectionThread ct = null;

	/**
	 * Turns on the on-screen log area and the log method's output when the applet is not
	 * standalone.
	 */
	private boolean doLog = false; 

	private boolean isStandalone = false;
	public int serverPort = 7777; 
	public String serverHost = "localhost"; 
	/**
	 * Milliseconds to wait between connection attempts, and between checks in ReceiveThread while
	 * disconnected.
	 */
	public int CONN_RETRY_TIME = 60000;
	/**
	 * Sent as the first argument of every getTCPMessage call to the page. Standalone it is
	 * "tabid".
	 */
	public String appletArg = "";

	/**
	 * Volatile because the connection, receive and send threads read and write it without holding
	 * a common lock.
	 */
	public volatile boolean IS_CONNECTED = false;
	  
//  Applet ----------------------------------------------
	public synchronized void start() 
	{ 
		try
		{  
			try 
			{
				initAppletParams();
 
				// The disconnected image stays until a connection attempt succeeds.
				currentImage = imgDisconnected;    
				repaint();

				// TAMsg exists only when doLog is true. log touches it only in that case, and
				// paint only once it is made.
				if(doLog)
				{
					TAMsg = new JTextArea();
					TAMsg.setPreferredSize(new Dimension(this.getWidth(), this.getHeight()-40));
					TAMsg.setText("");
					this.add(TAMsg, null);
				}

				notifyAppletLoaded();

			} 
			catch(Exception ex) 
			{
				log("[Client::start] applet param error: " +ex.getMessage(), Utils.ERROR);
				// Errors reach the page as code "000a": sId 0 and ERR_SOCKET_CLOSE (10) are each
				// written as two hex digits.
				this.getTCPMessage(Utils.MSG_ERROR, "", getErrorMessage(Byte.parseByte("0"), Utils.ERR_SOCKET_CLOSE), "Client:start" + ex.getMessage());
			}      

			try
			{
				// The connection thread starts even if parameter reading failed, and then uses the
				// field defaults.
				ct = new ConnectionThread(this);
				ct.start();
			}
			catch(Exception ex)
			{
				log("[Client::start] connection thread: " + ex.getMessage(), Utils.ERROR);
				this.getTCPMessage(Utils.MSG_ERROR, "", getErrorMessage(Byte.parseByte("0"), Utils.ERR_SOCKET_CLOSE), "Client:start" + ex.getMessage());
			}
		}
		catch(Exception ex) 
		{
			log("[Client::start] generic exception: " + ex.getMessage(), Utils.ERROR);
			this.getTCPMessage(Utils.MSG_ERROR, "", getErrorMessage(Byte.parseByte("0"), Utils.ERR_SOCKET_CLOSE), "Client::start" + ex.getMessage());
		}     

	}
	public void paint(Graphics g)
	{               
		if(currentImage != null) {
			// With the log area shown, the image is drawn 10 pixels below it.
			if(doLog && TAMsg != null)
				g.drawImage(currentImage,0,(int)TAMsg.getBounds().getHeight()+10,this); 
			else
				g.drawImage(currentImage,0,0,this); 
		}
	}

	public synchronized void stop() 
	{
		try
		{
			if(this.isConnected()) 
				this.closeConnection();

			// Status is cleared here as well, because closeConnection returns false on an
			// IOException without clearing it.
			setConnectionStatus(false);
			// ends the connection thread; start makes a new one
			ct.interrupt();
		}
		catch(Exception ex) {
			log("[Client::stop] " + ex.getMessage(), Utils.ERROR); 
			this.getTCPMessage(Utils.MSG_ERROR, "", getErrorMessage(Byte.parseByte("0"), Utils.ERR_SOCKET_CLOSE), "Client::stop" + ex.getMessage());
			setConnectionStatus(false);
		}
	} 

	public void destroy()
	{
		try
		{ 
		   if(this.isConnected())
			   this.closeConnection();

		}catch(Exception ex) 
		{
			log("[Client::destroy] " + ex.getMessage(), Utils.ERROR); 
			this.getTCPMessage(Utils.MSG_ERROR, "", getErrorMessage(Byte.parseByte("0"), Utils.ERR_SOCKET_CLOSE), "Client::destroy" + ex.getMessage());
			setConnectionStatus(false);
		}
	}
  
	public String getAppletInfo()
	{
		return "OMNIA:  APPLET per la  comunicazione con il centro"; 
	}

	public static void main(String[] args) 
	{
		Client applet = new Client();
		applet.isStandalone = false;
  
		Frame frame = new Frame();
		frame.setTitle("Applet Frame");
		frame.add(applet, "Center");
		applet.start();
		frame.setSize(400,320); 
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize(); 
		// Centres the frame. On a screen 1920 pixels wide, x is (1920-400)/2 = 760.
		frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);
		frame.setVisible(true);
	}

	public void setConnectionStatus(boolean status) 
	{
		// The status changes only when it differs, so repeated calls from the threads do not
		// trigger repaints.
		if(this.IS_CONNECTED != status)
		{
			this.IS_CONNECTED = status;

			if(status)
				currentImage = imgConnected;
			else
				currentImage = imgDisconnected;

			repaint();
		}
	}

  
	public boolean openConnection()
	{
		try
		{
			log("[Client::openConnection] BEGIN", Utils.INFO);

			// A call made while already connected reuses the open socket.
			if(isConnected())
				return true;
			else     
			{
				// cerco di aprire la connessione
				try 
				{
					log("[Client::openConnection] open socket " 
							+ this.serverHost + " " + this.serverPort, Utils.INFO);

					// The Socket constructor blocks until the connection is made or throws. A
					// failure is reported to the page as "0009".
					socket = new Socket(this.serverHost, this.serverPort);
					os = new DataOutputStream(socket.getOutputStream());
					is = new DataInputStream(socket.getInputStream());

					// Order matters. is must be set before ReceiveThread is built, because its
					// constructor keeps that stream for a later identity check. The status must be
					// true before the thread starts, or its loop sleeps CONN_RETRY_TIME instead of
					// reading.
					setConnectionStatus(true);

					rt = new ReceiveThread(this);
					rt.start();

					return true; 
				}
				catch(Exception ex) 
				{
					setConnectionStatus(false);
					log("[Client:openConnection()] " + ex.getMessage(), Utils.ERROR); 
					this.getTCPMessage(Utils.MSG_ERROR, "", getErrorMessage(Byte.parseByte("0"), Utils.ERR_SOCKET_OPEN), ex.getMessage());				
				}
				return false;
			}
		}
		catch(Exception ex) 
		{
			setConnectionStatus(false);
			this.getTCPMessage(Utils.MSG_ERROR, "", getErrorMessage(Byte.parseByte("0"), Utils.ERR_SOCKET_CLOSE),"Client::openConnection() " + ex.getMessage());
			log("[Client:openConnection()] : " + ex.getMessage(), Utils.ERROR);
			return false;
		}
	}
	
	/**
	 * Synchronized on the applet, which is the lock ReceiveThread holds while it checks that its
	 * stream is still current and closes it.
	 */
	synchronized public boolean closeConnection()
	{
		log("[Client::closeConnection] BEGIN", Utils.INFO);
		
		try 
		{
			os.close();
			is.close();
			socket.close();

			setConnectionStatus(false);

			return true;
		} 
		catch(IOException ex)
		{
			this.getTCPMessage(Utils.MSG_ERROR, "", getErrorMessage(Byte.parseByte("0"), Utils.ERR_SOCKET_CLOSE), "Client:closeConnection" + ex.getMessage());
			log("[Client:closeConnection] " + ex.getMessage(), Utils.ERROR);
			return false;
		}
	}
	public boolean isConnected() 
	{ 
		return this.IS_CONNECTED;
	}

	/**
	 * Always returns true. The outcome of the send reaches the page only through getTCPMessage
	 * calls made by SendThread.
	 */
	synchronized public boolean sendMessage( byte msgId, String msgBody) 
	{ 
			try 
			{ 
				SendThread st = new SendThread(this, msgId, msgBody);
				st.start();
		 
			}
			catch(Exception ex)
			{
				log("[Client:sendMessage()] " + ex.getMessage(), Utils.ERROR);
			}
			return true;		 
	} 

// comunicazioni con javacript
	public void notifyAppletLoaded()
	{
		try
		{
			// Failure to reach the page's notifyAppletLoaded function is only logged.
			JSObject win = JSObject.getWindow(this);
			Object[] arguments = new Object[0];
			win.call("notifyAppletLoaded", arguments);
		}
		catch(Exception ex)
		{
			log("[Client:notifyAppletLoaded()] " + ex.getMessage(), Utils.ERROR);
		}
	} 
	
	/**
	 * messageId is either MSG_ERROR or the first header byte from ReceiveThread. header and body
	 * arrive as hex strings, and every value is passed to the page function as a string.
	 */
	public void getTCPMessage(int messageId, String header, String body, String logMsg)
	{
		try
		{
			JSObject window = JSObject.getWindow(this);
			Object[] arguments = new Object[5];

			arguments[0] = appletArg;
			arguments[1] = Integer.toString(messageId);
			arguments[2] = header; 
			arguments[3] = body;  
			arguments[4] = logMsg; 
	   		
			window.call("getTCPMessage", arguments);   
		}
		catch(JSException jse) {
			log("[Client:getTCPMessage()] " + jse.getMessage(), Utils.ERROR); 
		} catch(Exception e) {
			log("[Client:getTCPMessage()] " + e.getMessage(), Utils.ERROR); 
		}
	}

// sup func
	public String getErrorMessage(byte sId, byte errmCode) 
	{
		String msg = "";
		// Yields four hex characters, for example sId 1 and ERR_MSG_SEND (11) give "010b".
		msg += Utils.ByteArrayToHex(new byte[] {sId}); 
		msg += Utils.ByteArrayToHex(new byte[] {errmCode});
		return msg;
	}
	public void log(String msg, int level)
	{
		if(isStandalone){
	 
			System.out.println(msg);
		}
		else if(doLog)
		{
			String l = "";
			switch(level)
			{
			case Utils.INFO: l = "INFO"; break;
			case Utils.ERROR: l = "ERROR"; break;
			default: l = "INFO"; break;       
			} 

			Calendar today = Calendar.getInstance();
			today.setTimeInMillis(System.currentTimeMillis());
			String dataora = new SimpleDateFormat("HH:mm:ss").format(today.getTime());

			// The log area is emptied once it reaches 15 lines, so only recent entries are shown.
			if(TAMsg.getLineCount() >= 15)
				TAMsg.setText("");  
			TAMsg.append("[" + dataora + "] [" + l + "] " + msg +"\n");
		}

	} 

	public int getClientPort()
	{
		// Returns -1 when no connection is open.
		if(isConnected())
			return this.socket.getLocalPort();
		else
			return -1;
	}
	public byte[] getClientIP()
	{
		// Four zero bytes fill the IP field of every outgoing header.
		return new byte[4];
		
	}	

	private void initAppletParams() throws Exception
	{
	       	// Each parameter has its own try block, so one bad value leaves the others and their
	       	// defaults untouched.
	       	try
			{ 
				if(!isStandalone)
				{  
					// Integer.parseInt(null) throws NumberFormatException, so a missing "port"
					// keeps 7777 and is only logged.
					serverPort = Integer.parseInt(this.getParameter("port"));
				}
				else
					serverPort = 7777;
			} catch(NumberFormatException ex) {
				log("[Client::initAppletParams] parameter \"port\" not found "+ ex.getMessage(), Utils.ERROR);
			}

			try
			{
				if(!isStandalone)
				{
					serverHost = this.getParameter("host");
				}
				else
					serverHost = "localhost";
			} catch(Exception ex) {
				log("[Client::initAppletParams] parameter \"host\" not found "+ ex.getMessage(), Utils.ERROR);
			}

			try
			{              
				if(!isStandalone){
					CONN_RETRY_TIME=Integer.parseInt(this.getParameter("connretrytime"));
				}
				else
					CONN_RETRY_TIME=60000;

			} catch(NumberFormatException ex) {
				log("[Client::initAppletParams] parameter \"connretrytime\" not found "+ ex.getMessage(), Utils.ERROR);
			}

			try
			{
				if(!isStandalone){
					imgDisconnected = this.getImage(this.getDocumentBase(), this.getParameter("imgdisconnected")); 
				}
				else
					imgDisconnected = getImage(new URL("http://images.example/sites/svgstore/disconnected.gif"));

			} catch(NumberFormatException ex) {
				log("[Client::initAppletParams] parameter \"imgdisconnected\" not found "+ ex.getMessage(), Utils.ERROR);
			}

			try {
				if(!isStandalone){
					imgConnected = this.getImage(this.getDocumentBase(), this.getParameter("imgconnected")); 
				}
				else
					imgConnected = getImage(new URL("http://images.example/sites/svgstore/connected.gif"));

			} catch(NumberFormatException ex) {
				log("[Client::initAppletParams] parameter \"imgconnected\" not found "+ ex.getMessage(), Utils.ERROR);
			}

			try
			{	
				if(!isStandalone){ 
					String sDoLog = this.getParameter("log");
					// A missing "log" parameter makes sDoLog null; the exception is caught and
					// doLog stays false.
					if(sDoLog.equalsIgnoreCase("true"))
						doLog = true;  
				}
				else
					doLog = true;  
			} catch(Exception ex) {
				log("[Client::initAppletParams] parameter \"log\" not found "+ ex.getMessage(), Utils.ERROR);
			}   

			try
			{ 
				if(!isStandalone){ 
					appletArg = this.getParameter("arguments");
				}
				else
					appletArg = "tabid";  	 
			} catch(NumberFormatException ex) {
				log("[Client::initAppletParams] parameter \"arguments\" not found "+ ex.getMessage(), Utils.ERROR);
			}  
			
	   
	}

}//applet

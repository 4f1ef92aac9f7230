package it.jalsarex.omnia.client;

import java.io.DataInputStream;

public class ReceiveThread extends Thread 
{
    Client clientApp = null;
    // the stream of the connection that this thread was started for
    DataInputStream is = null;
    
    public ReceiveThread(Client client)
    {
    	this.clientApp = client;
    	this.is = client.is;
    }
    
    
    public void run()
    {
    	try 
    	{  
    		while(true)
    		{
    			if(clientApp.isConnected())
    			{   
    				clientApp.log("[ReceiveThread::run] BEGIN", Utils.INFO);
    				
    				// The header is 18 bytes, and byte 7 holds the total message length including
    				// the header.
    				byte[] header = new byte[Utils.MSG_HEADER_LENGTH];
    				clientApp.is.readFully(header);
    				
    				// The length byte is read unsigned, so totals from 19 to 255 give a body. For
    				// example, 21 means a 3-byte body.
    				int l = header[Utils.MSG_LENGTH_POS] & 0xFF;
    				
    				// lunghezza body
    				if((l-Utils.MSG_HEADER_LENGTH) <= 0)
    				{
    			        clientApp.getTCPMessage(Utils.MSG_ERROR, "", clientApp.getErrorMessage(Byte.parseByte("0"), Utils.ERR_MSG_RECEIVE), "Length parameter not valid");
    			        continue;
    				}
    				
    				byte[] body = new byte[l-Utils.MSG_HEADER_LENGTH];
    				clientApp.is.readFully(body);
    				
    				String sBody = Utils.ByteArrayToHex(body);
    				String sHeader = Utils.ByteArrayToHex(header);
    				
    				clientApp.log("[ReceiveThread::run] Ricevuto messaggio \"" + sBody+"\"", Utils.INFO);
    				clientApp.log("header \"" + sHeader+"\"", Utils.INFO);
    
                    // The first header byte is the message id, passed on to the page.
                    clientApp.getTCPMessage(header[0], sHeader, sBody, "Ricevuto messaggio dal server");
    			}
    			else
    			{ 
    				clientApp.setConnectionStatus(false);
    				sleep(clientApp.CONN_RETRY_TIME);
    			}
    		}
    	} catch(Exception ex) {
    		// After stop() and start() a newer connection may be open, and it is left alone.
    		synchronized(clientApp)
    		{
    			if(clientApp.is == is)
    			{
    				if(clientApp.isConnected())
    					clientApp.closeConnection();
    				clientApp.setConnectionStatus(false);
    			}
    		}
    	} 
    		 
    
   }
    
}

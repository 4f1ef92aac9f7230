/*
 * Builds and writes one outgoing frame on its own thread, opening the connection first when
 * needed. The frame is an 18-byte header followed by the body decoded from hex: id, four IP bytes,
 * two port bytes, total length, four zero bytes and a six-byte timestamp.
 */
package it.jalsarex.omnia.client;

import java.io.DataOutputStream;
import java.io.IOException;

public class SendThread extends Thread 
{
	Client clientApp = null;
	private byte msgId;
    private String msgBody;
    
    public SendThread(Client client, byte msgId, String msgBody)
	{
		this.clientApp = client;
		this.msgId = msgId;
		this.msgBody = msgBody;
	}
    
	public void run()
	{
		try 
		{   
			// open the connection first if it is not already up
			if(clientApp.isConnected() || clientApp.openConnection())
			{ 
			   // A failure here marks the client disconnected, so the next ConnectionThread pass
			   // reopens the connection.
			   writeMessage(clientApp.os);
			   clientApp.log("[SendThread::run] MSG id=\""+ msgId +"\" body\"" + msgBody + "\"", Utils.INFO);
			} 
		}
		catch(Exception ex)
		{    
			clientApp.setConnectionStatus(false);	
			clientApp.getTCPMessage(Utils.MSG_ERROR, "", clientApp.getErrorMessage(Byte.parseByte("0"), Utils.ERR_MSG_SEND), "SendThread::run();" + ex.getMessage() + "os="+clientApp.os);
			clientApp.log("[SendThread::run] " + ex.getMessage(), Utils.ERROR);
		}   	
	} 
	
  private void writeMessage(DataOutputStream os) throws Exception 
  {            
		 try
		 {
				// An empty, null or odd-length body sends nothing, not even the header, and
				// reports "010b" to the page.
				if(msgBody == null || msgBody.length() == 0 || msgBody.length()%2 != 0)
				{
					clientApp.getTCPMessage(Utils.MSG_ERROR, "", clientApp.getErrorMessage(Byte.parseByte("1"), Utils.ERR_MSG_SEND), "BODY NON VALIDO!");
					return;
				}

				// Locking the shared stream keeps frames from concurrent SendThreads from
				// interleaving.
				synchronized(os)
				{ 
					os.writeByte(msgId); 
				    os.write(clientApp.getClientIP());
				    // writeShort writes the low two bytes of the local port.
				    os.writeShort(clientApp.getClientPort());
				   
				    // the body length in bytes is half the hex string length
				    int length = Utils.MSG_HEADER_LENGTH + (msgBody.length()/2);
				    
				    // A body of "ff00" is two bytes long, so the length is 20. writeByte keeps
				    // only the low eight bits.
				    os.writeByte(length);
				    
				    // non usato per ora
				    byte[] wcm = new byte[4];

				    wcm[0] = 0;
				    wcm[1] = 0;
				    wcm[2] = 0;
				    wcm[3] = 0;
				     
				    os.write(wcm); 
				      
				   // TimeStamp 
				    os.write(Utils.getTimeStamp());

					os.write(Utils.HexToByteArray(msgBody));

				    // The log shows signed decimal values, so "ff" appears as -1.
				    String msgStr="";
				    byte[] byteMsg = Utils.HexToByteArray(msgBody); 
				    for(int i=0;i<byteMsg.length;i++){
				    	msgStr += " "+ byteMsg[i];
				    }
				    clientApp.log("[SendThread::run] OS body\"" + msgStr + "\"", Utils.INFO);
				} 
			
		 }
		 catch(IOException ex)
		 {                             
			 clientApp.getTCPMessage(Utils.MSG_ERROR, "", clientApp.getErrorMessage(Byte.parseByte("0"), Utils.ERR_MSG_SEND), "[SendThread::writeMessage] [ERROR] ; " + ex.getMessage());
			 // Rethrown so that run also clears the connection status.
			 throw ex;
		 }  
   }
   
}

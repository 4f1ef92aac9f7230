/*
 * Runs a blocking TCP server on port 7777 that handles one client at a time. For each connection,
 * start reads exactly ten requests of 24 bytes each. readHeader turns the first 18 bytes of a
 * request into bracketed text, and start reads the 6 body bytes itself. Each request is logged and
 * answered with a fixed 24-byte reply.
 */
package it.jalsarex.omnia.server;

import it.jalsarex.omnia.client.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer {
	
    public void start() throws IOException{
    	// The socket is bound to the wildcard address, so the address printed below is the
    	// any-local address, not a specific interface.
    	ServerSocket ss = new ServerSocket(7777);
    	InetAddress indirizzo = ss.getInetAddress();
    	String server = indirizzo.getHostAddress();
    	int port = ss.getLocalPort();
    	
    	
    	System.out.println("In ascolto Server: "+ server + " porta: "+ port);
    	
    	while(true){
    		System.out.println("In attesa di chiamate dai Client... ");
    		// accept blocks, and clients are served one after another, so a second client waits
    		// until the first has had all ten calls.
    		Socket socket = ss.accept();
    		
    		InetAddress address = socket.getInetAddress();
    		String client = address.getHostName();
    		int porta = socket.getPort();

    		System.out.println("Chiamata dal Client: "+ client + " porta: "+ porta);
    		
    		DataInputStream is = new DataInputStream(socket.getInputStream());
    		DataOutputStream os = new DataOutputStream( socket.getOutputStream());

    		// each client is served for 10 calls
    		int n=0;
    		
    		// n is incremented before any read, so a call that fails still counts toward the ten.
    		do {
	    		try{
	    			n++;
	    			System.out.println("Chiamata #"+n);
	    			
	    			// readHeader returns partial text on error, and the body reads then throw into
	    			// the catch below if the stream has ended.
	    			String msg = readHeader(is);
	    			
	    			msg += "[Body=";
	    	    	for(int i=0; i<6;i++){
	    	    		msg += is.readByte()+".";
	    	    	}
	    	    	msg += "]";
		    			
	    			System.out.println("messaggio ricevuto: "+msg);
	    			
	    			// Slots that are never assigned stay zero, and the length matches the 24-byte
	    			// request.
	    			byte[] messaggioDaInviare = new byte[24]; 
	    			messaggioDaInviare[0] = 0x02;
	    			messaggioDaInviare[1] = 0x7F;

    				messaggioDaInviare[4] = 0x01;
	    			messaggioDaInviare[5] = 0x9;
	    			messaggioDaInviare[6] = 0x9;
	    			messaggioDaInviare[7] = 0x18;
	    			
	    			messaggioDaInviare[12] = 0x6;
	    			messaggioDaInviare[13] = 0x1;
	    			messaggioDaInviare[14] = 0x9;
	    			messaggioDaInviare[15] = 0xA;
	    			messaggioDaInviare[16] = 0x14;
	    			messaggioDaInviare[17] = 0x05;
	    			
	    			messaggioDaInviare[18] = 0x1;
	    			messaggioDaInviare[19] = 0x1;
	    			
	    			os.write(messaggioDaInviare);
	
	    		}catch(IOException ex){
	    			System.out.println(ex.getMessage());
	    		}
    		}while (n!=10);
    		
    		os.close();
    		is.close();
    		
    		System.out.println("Chiusura chiamata Client: "+ client +"su porta:"+ porta);
    		System.out.println("chiusura socket");
    		socket.close();
    	}
    }
    
    private String readHeader(DataInputStream is){
		System.out.println("read header");
		String h ="";
		
		try{
			// IP and length bytes are read unsigned (0–255), while WCM and TS bytes are signed, so
			// a byte of 0xFF prints as -1.
			h +="***[msgID="+Utils.ByteArrayToHex(new byte[]{is.readByte()}) + "]";
			
			h += "[clIP=";
			for(byte b=0; b<4;b++){
				h += is.readUnsignedByte()+".";
			}
			h += "]";
			
			// Reads two bytes big-endian; for example, 0x1E 0x61 gives 7777.
			h += "[clPort="+is.readUnsignedShort()+"]";
			
			h += "[l="+is.readUnsignedByte()+"]";
			
			h += "[WCM=";
			for(byte b=0; b<4;b++){
				h += is.readByte()+".";
			}
			h += "]";
			
			h += "[TS=";
			for(byte b=0; b<6;b++){
				h += is.readByte()+".";
			}
			h += "]";
		
		}catch(IOException ex){
			System.out.println(ex.getMessage());
		}
		
		return h;
    }
	
    public static void main(String[] args) throws Exception{
    	
    	TCPServer s = new TCPServer();
    	s.start();
    	
    }
}

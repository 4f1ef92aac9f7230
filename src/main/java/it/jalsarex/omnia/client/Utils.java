/*
 * Holds the protocol constants and the byte helpers shared by the client threads. Message ids and
 * error codes are parsed as decimal, so ERR_SOCKET_CLOSE is 10, which is 0x0a. The hex helpers
 * convert between wire bytes and the strings exchanged with the page, and getTimeStamp supplies
 * the last six header bytes.
 */
package it.jalsarex.omnia.client;

import java.util.Calendar;
import java.util.Date;

public class Utils 
{
	static public byte MSG_REGISTRATION = Byte.parseByte("01"); 
	static public byte MSG_SIGNALGROUP = Byte.parseByte("02");
	static public byte MSG_DETECTOR = Byte.parseByte("03");
	static public byte MSG_USERCMD = Byte.parseByte("04");
	static public byte MSG_ERROR = Byte.parseByte("05");
	/**
	 * 18 = id 1 + IP 4 + port 2 + length 1 + four zero bytes + timestamp 6, matching the layout
	 * SendThread writes.
	 */
	static public byte MSG_HEADER_LENGTH = Byte.parseByte("18");
	/**
	 * Index 7 is the byte right after id, IP and port.
	 */
	static public byte MSG_LENGTH_POS = Byte.parseByte("07");
	 
	
	static public String CONNECTED_MSG = "Connected to server";
	static public String DISCONNECTED_MSG = "Not connected to server";

	// Codici d'errore
	public static byte ERR_WCM_NOT_RESPOND = Byte.parseByte("01");
	public static byte ERR_SERVICE_CODE_NOT_RECOGNISED = Byte.parseByte("02");
	public static byte ERR_SERVICE_MNGR_NOT_AVAILABLE = Byte.parseByte("03");
	public static byte ERR_DEVICE_NOT_AVAILABLE = Byte.parseByte("04");
	public static byte ERR_OCF_NOT_AVAILABLE = Byte.parseByte("05");
	public static byte ERR_SCHEDULE_ID_NOT_FOUND = Byte.parseByte("06");
	public static byte ERR_UCM_DB_NOT_AVAILABLE = Byte.parseByte("07");
	public static byte ERR_OCF_SUB_NOT_REACHABLE = Byte.parseByte("08");
	public static byte ERR_SOCKET_OPEN = Byte.parseByte("09");
	public static byte ERR_SOCKET_CLOSE = Byte.parseByte("10");
	public static byte ERR_MSG_SEND = Byte.parseByte("11");
	public static byte ERR_JS_FUNCTION_NOT_FOUND = Byte.parseByte("12");
	public static byte ERR_MSG_RECEIVE = Byte.parseByte("13");
	
	static public final int ERROR = 1;
	static public final int INFO = 0;
	
	 
   static public byte[] getByteArrayFromInteger(int x)
   {
	   byte[] b = new byte[4];
	   // Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
	   b[0] = (byte)(x >> 24 & 0xFF);
	   b[1] = (byte)(x >> 16 & 0xFF);
	   b[2] = (byte)(x >>  8 & 0xFF);
	   b[3] = (byte)(x >>  0 & 0xFF);
	   return b;
   }
   //[TODO] verificare se serve ancora
   static public byte[] getByteArrayFromLong(long x)
   {
	   // Only the low 32 bits of x reach the array.
	   byte[] b = new byte[4];
	   b[0] = (byte)(x >> 24 & 0xFF);
	   b[1] = (byte)(x >> 16 & 0xFF);
	   b[2] = (byte)(x >>  8 & 0xFF);
	   b[3] = (byte)(x >>  0 & 0xFF);
	   return b;
   } 

   
   static public String ByteArrayToHex(byte[] value) 
   {
	   String s = "";   
	   for(int i = 0; i < value.length; i++) 
	   {
		   // A negative byte is sign-extended, so -128 gives "ffffff80" and only the last two
		   // digits, "80", are kept.
		   String s1 = Integer.toHexString(value[i]);
		   if(s1.length() > 2)      //only take last 2 digits. -> FFFF....FFxx
			   s1 = s1.substring(s1.length() - 2, s1.length());
		   if(s1.length() == 1)     //adapt representation for single digit, like 0xA -> 0a instead of a
			   s1 = "0" + s1;
     
		   s = s + s1;
	   }
	   return s;
   }

   
   static public byte[] HexToByteArray(String hexString) 
   {
	   int len = hexString.length();
	   // Each pair of hex digits becomes one byte, and the cast wraps values above 7f, so "ff"
	   // becomes -1. An even length is expected, which SendThread checks before calling.
	   byte[] result = new byte[len/2];  

	   for (int i = 0, j=0; i < len; )
		   result[j++] = (byte)Integer.parseInt( hexString.substring(i,i+=2), 16);  

	   return result;
   }
   
  
   static public byte getMsgLength(byte msgId)
   {
	   // Ids 4 and above, and negative ids, fall to the default of 20.
	   switch(msgId){
	   
	   case 1: return Byte.parseByte("24"); // 	- 18 + 6
	   case 2: return Byte.parseByte("30");
	   case 3: return Byte.parseByte("03");
	   case 4: return Byte.parseByte("20");
	   default: return Byte.parseByte("20");
	   }				
   }
   static public byte[] getTimeStamp()
   {
       byte[] timestamp = new byte[6]; 
       Calendar cal = Calendar.getInstance();
       cal.setTime(new Date(System.currentTimeMillis())); 
       String year = cal.get(Calendar.YEAR)+"";
       // A four-digit year keeps only its last two digits.
       timestamp[0] = Byte.parseByte(year.substring(2,4));
       // Calendar months start at zero, hence the +1.
       timestamp[1] = Byte.parseByte(cal.get(Calendar.MONTH)+1+"");
       timestamp[2] =  (byte)cal.get(Calendar.DATE);
       timestamp[3] = (byte)cal.get(Calendar.HOUR_OF_DAY);
       timestamp[4] = (byte)cal.get(Calendar.MINUTE);
       timestamp[5] = (byte)cal.get(Calendar.SECOND);

       return timestamp;  
   }
}

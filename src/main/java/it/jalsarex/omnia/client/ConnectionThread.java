package it.jalsarex.omnia.client;

public class ConnectionThread extends Thread 
{
	Client clientApp = null;

	public ConnectionThread(Client client)
	{
		this.clientApp = client;
	}
	
	/**
	 * Tries to open the connection every CONN_RETRY_TIME ms while disconnected. Any exception,
	 * such as an interrupt, ends the loop for good.
	 */
	public void run()
	{
		try 
		{
			while(true)
			{
				clientApp.log("[ConnectionThread::run] BEGIN", Utils.INFO);
				if(!clientApp.IS_CONNECTED) 
					clientApp.openConnection(); 
	
				sleep(clientApp.CONN_RETRY_TIME);
			}
		}
		catch(InterruptedException ex)
		{
			// Sent by stop(), which has set the status already. After start() a new thread may be
			// connected, so the status is left alone.
			clientApp.log("[ConnectionThread::run] " + ex.getMessage(), Utils.ERROR);
		}
		catch(Exception ex)
		{   
			clientApp.setConnectionStatus(false);
			clientApp.log("[ConnectionThread::run] " + ex.getMessage(), Utils.ERROR);
		}
	}
}

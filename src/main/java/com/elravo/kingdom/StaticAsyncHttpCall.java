/*
 * Sends a one-shot HTTP GET on a background thread and logs whether it succeeded. Request stores
 * the URL and the waitAnswer flag in a new instance, wraps it in a fresh Thread and starts it. run
 * then connects, reads the response, and treats status 200 as success and anything else as
 * failure. The success and failure hooks run only when waitAnswer is set, and the connection is
 * disconnected in finally whenever one was opened.
 */
package com.elravo.kingdom;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall extends Thread {	
	private String url;
	private boolean waitAnswer;
	
	private StaticAsyncHttpCall(String _url, boolean _waitAnswer)
	{		
		url = _url;
		waitAnswer = _waitAnswer;
	}
	
	public static void Request(String _url, boolean _waitAnswer)
	{
		IntLog.d("MC_req", "EventCall: Request: " + _url);
		
		// An empty URL, compared ignoring case, starts no thread and sends nothing.
		if (!_url.equalsIgnoreCase(""))
		{
			// The instance is itself a Thread but is passed as a Runnable, so run executes on the
			// outer Thread that is started here.
			new Thread(new StaticAsyncHttpCall(_url, _waitAnswer)).start();
		}
	}
	
	protected void HandleFailed()
	{
		IntLog.d("MC_req", "EventCall: HandleFailed (url: " + url + ")");
	}
	
	protected void HandleOk()
	{
		IntLog.d("MC_req", "EventCall: HandleOk");
	}
	
	public void run()
    {	
		IntLog.d("MC_req", "EventCall: Run ok!");
		HttpURLConnection conn = null;			
		
		try 
        {         	
        	conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            // The connect and read timeouts are 10000 ms each, which is 10 s.
            conn.setConnectTimeout(10000);            
            conn.setReadTimeout(10000);
            conn.connect();      
            
            // Reading the content makes the response arrive before the status is checked; the body
            // is discarded.
            conn.getContent();
            
            // Any other code counts as failure, including other 2xx codes such as 204.
            if (conn.getResponseCode() != 200)
            {
            	if (waitAnswer)
            		HandleFailed();	            	
            }
            else
            {
            	if (waitAnswer)
            		HandleOk();
            }
        } 
		catch (Exception e)
		{	
        	// Malformed URLs, timeouts and I/O errors are reported the same way as a non-200
        	// status.
        	if (waitAnswer)
        		HandleFailed();	  			
        } 
		finally
		{	
			if (conn != null)
				conn.disconnect();
		}
    }
}

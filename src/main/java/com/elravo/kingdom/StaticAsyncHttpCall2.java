/*
 * Works like StaticAsyncHttpCall, but without the empty-URL check or the waitAnswer flag. Every
 * Request starts a background GET, and every finished run reports through HandleOk or
 * HandleFailed.
 */
package com.elravo.kingdom;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall2 extends Thread 
{	
	private String url;
	
	private StaticAsyncHttpCall2(String _url)
	{		
		url = _url;
	}
	
	public static void Request(String _url)
	{
		IntLog.d("MC_req2", "EventCall: Request: " + _url);
		
		// The instance runs as a Runnable inside a new Thread, and each call creates its own
		// thread.
		new Thread(new StaticAsyncHttpCall2(_url)).start();
	}
	
	protected void HandleFailed()
	{
		IntLog.d("MC_req2", "EventCall: HandleFailed (url: " + url + ")");
	}
	
	protected void HandleOk()
	{
		IntLog.d("MC_req2", "EventCall: HandleOk");
	}
	
	public void run()
    {	
		IntLog.d("MC_req2", "EventCall: Run ok!");
		
		HttpURLConnection conn = null;			
		
		try 
        {         	
        	conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);            
            conn.setReadTimeout(10000);
            conn.connect();      
            
            conn.getContent();
            
            // Only status 200 counts as success.
            if (conn.getResponseCode() != 200)
            {
            	HandleFailed();	
            }
            else
            {        
            	HandleOk();
            }
        } 
		catch (Exception e)
		{	
			// Any exception, such as a timeout or a bad URL, ends in the same failure path as a
			// non-200 status.
			HandleFailed();	  
        } 
		finally
		{	
			if (conn != null)
				conn.disconnect();
		}
    }
}

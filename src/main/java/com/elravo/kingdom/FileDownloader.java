/*
 * Downloads a URL on a new thread that the constructor starts. The body goes to a private app
 * file, or to memory when the file name starts with "output_buffer". Before the body, an int is
 * written through AutoUpgrade.WriteInt. A finished memory buffer is passed to
 * StatusBarNotifications, DailyHelper or BuildingDownloader, depending on the tag. A "daily_check"
 * tag also reports any failure to DailyHelper.DailyFiled.
 */
package com.elravo.kingdom;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader implements Runnable
{
	protected String urlToDownload;
	protected String filenameToSave;	
	protected boolean outputAsBuffer;
	protected Object tag;
	protected boolean failToDaily;
	public static int DOWNLOAD_BUFFER_SIZE = 4096;
	
	public FileDownloader(String urlToDownload, String filenameToSave, Object tag)
	{
		failToDaily = false;
		this.urlToDownload = urlToDownload;
		this.filenameToSave = filenameToSave;
		this.tag = tag;
        IntLog.d("MC_dev", "Downloading url: " + urlToDownload);
		outputAsBuffer = filenameToSave.startsWith("output_buffer");
		// Calls equals on tag, so tag must not be null.
		if(tag.equals("daily_check"))
			failToDaily = true;
		// The thread starts last, after every field has been set.
		new Thread(this).start();
	}
	
	public void run()
	{
		URL url;
		boolean success = false;
		boolean failed = false;
		InputStream in = null;
		OutputStream out = null;
		try 
		{
			url = new URL(urlToDownload);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			// Integer division accepts the whole 2xx range: 204/100 is 2 and is accepted, while
			// 304/100 is 3 and is not.
			if (conn.getResponseCode() / 100 == 2)	// any 2xx response
			{
				try 
				{
					// Removes the previous file first. The catch stops a missing file from ending
					// the download.
					SDLActivity.mSingleton.deleteFile(filenameToSave);
				}
				catch(Exception e)
				{
				}								
				if(outputAsBuffer)
				{
					out = new ByteArrayOutputStream();
				}
				else					
				{
					out = SDLActivity.mSingleton.openFileOutput(filenameToSave, Context.MODE_PRIVATE);					
				}
				// The header int is written before any body bytes, so it comes first in both the
				// file and the buffer.
				AutoUpgrade.WriteInt(out, 999);
				in = conn.getInputStream();							
				byte[] b = new byte[DOWNLOAD_BUFFER_SIZE];
				while (true) 
				{					
                    int nRead = in.read(b, 0, b.length);
                    if (nRead == -1)
                        break;
                    out.write(b, 0, nRead);
		        }
				success = true;
				IntLog.d("MC_dev", "Downloaded and saved file: " + filenameToSave);				
			}
			else
			{
		        IntLog.d("MC_dev", "Queit: Server response code != 200");
			}			
		} 
		catch (Exception e) 
		{
			// Only a file that was begun counts: an earlier file stays when the request fails first.
			failed = out != null;
		}
		finally
		{
			if(in != null)
				try 
				{
					in.close();
				} 
				catch (Exception e) 
				{}
			// Only file streams are closed here. A memory buffer stays open so its bytes can be
			// handed on below.
			if(!outputAsBuffer)
			{
				if (out != null) 
				{
		             try 
		             {
							out.close();
							out = null;
					} 
		             catch (Exception e) 
		             {
					}
				}
			}
		}
		// Deletes a file whose writing began but failed, so a partly written file is not left
		// behind.
		if(failed && !outputAsBuffer)
		{
			try 
			{
				SDLActivity.mSingleton.deleteFile(filenameToSave);
			}
			catch(Exception e)
			{
			}								
		}
		// A non-2xx response also leaves success false, so it is reported as a daily failure too.
		if(failToDaily && !success)
			DailyHelper.DailyFiled();
		// Only successful buffers are handed on: daily_check ones to DailyHelper, the others by tag.
		if(outputAsBuffer && success)
		{
			if(tag.toString().equals("status_bar"))
				StatusBarNotifications.ByteArrayLoaded(((ByteArrayOutputStream)out).toByteArray(), tag);
			else if(failToDaily)
				DailyHelper.ByteArrayLoaded(((ByteArrayOutputStream)out).toByteArray(), tag);
			else
				BuildingDownloader.ByteArrayLoaded(((ByteArrayOutputStream)out).toByteArray(), tag);
		}
	}
}

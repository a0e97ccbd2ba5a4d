/*
 * Reports an app download to a remote attribution endpoint, sending the service id and the
 * inherited user hash in a GET request. A private marker file records a successful report and is
 * checked first on each call, so reporting stops once one succeeds.
 */
package com.garvalix.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>SDK tracking methods
 */
public class GarvalixHelperAdv extends GarvalixHelper {

	private static final String FILE_NAME = "garvalixDownloadReported";

	/**
	 * Reports the download once; a marker file is written after a successful report.
	 * @param activity needs an activity object (main activity).
	 * @param attributionServiceId the service performing the attribution
	 */
	public static void reportDownload(Activity activity, String attributionServiceId) {
		boolean fileExist = false;
		// Scans the app's private file names; any match means a report already succeeded.
		for (String filePathName : activity.fileList()) {
			if (FILE_NAME.equals(filePathName)) {
				fileExist = true;
			}
		}
		
		if (!fileExist) {
		    try {
		        URL url = new URL("https://action.garvalix.com/?e=4&t="+ attributionServiceId +"&c=" + getUserHash(activity));
		        try {
			        URLConnection connection = url.openConnection();
					 BufferedReader xmlIn = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					 String xmlStr;
					 try {
						 xmlStr = xmlIn.readLine();
					 } finally {
						 xmlIn.close();
					 }
					 // An empty or absent first line writes no marker, so the next call reports
					 // again.
					 boolean isResponseOK = (xmlStr != null) && (xmlStr.length() > 0);
					 if (isResponseOK) {
						if (connection instanceof HttpURLConnection) {
							// Only an HTTP 200 writes the marker; a connection that is not HTTP
							// never does.
							if (((HttpURLConnection)connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
								FileOutputStream fos = activity.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
								fos.write("OK".getBytes());
								fos.close();
							}
						}
					 }
				} catch (IOException e) {
					// Network failures are only logged, so a later call retries.
					e.printStackTrace();
				}
		    } catch (MalformedURLException e) {
		        e.printStackTrace();
		    }
		}
	}
	
}

package com.brivora;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CPDCount extends Activity {
    
    String flurry,smaato,tapjoy,flurrydata,smaatodata,tapjoydata;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        new Thread(new Runnable() {
            public void run() {
                SOMADLTracking(CPDCount.this);
            }
        }).start();
    }
    public CPDCount(Context ctx) {
    	new Thread(new Runnable() {
    		public void run() {
    			SOMADLTracking(ctx);
    		}
    	}).start();
    }
    public CPDCount() {
    }
    public void SOMADLTracking(Context context) {
    	WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	wimanager.getConnectionInfo().getMacAddress();
    	if (context != null) {
    	    String UDID = null;
    		try {
    			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    			if (telephonyManager != null) {
    				String imei = telephonyManager.getDeviceId();
    				if (imei != null) UDID = imei.toLowerCase();
    			}
    			if (UDID == null || UDID.length() == 0) UDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    		} catch(Exception e){}
    		if (UDID == null) UDID = "0000000000000000";
    
    		/* Fetch package data */
    	   
    		String p = context.getPackageName();
    		PackageInfo pi = null;
    		try {
    			pi = context.getPackageManager().getPackageInfo(p, 0);
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    		String an =  pi.packageName;
    		String av = pi.versionName;
    		SharedPreferences settings = context.getSharedPreferences(an, Context.MODE_PRIVATE);
            boolean firststart = settings.getBoolean("firstping", true);

            if (firststart) {
            	HttpURLConnection connectioncon = null; 
            	InputStream inBcon = null;
            		try {
            			String pubid = "PUBLISHER_ID_PLACEHOLDER";
            			StringBuffer aurl = new StringBuffer("http://www.brivora.com/campaigns/cpd/"+pubid+"/confi.html");
            			String theping = aurl.toString();
            			connectioncon = (HttpURLConnection)new URL(theping).openConnection();
            			connectioncon.setRequestMethod("GET");
            			connectioncon.setConnectTimeout(10000);
            			connectioncon.connect();
            			inBcon = connectioncon.getInputStream();
            			BufferedReader in = new BufferedReader(new InputStreamReader(inBcon));
            			String configuracion = in.readLine();
            			String fields[] = configuracion.split(":");
            			flurry = fields[0];
            			smaato = fields[1];
            			tapjoy = fields[2];
            			flurrydata = fields[3];
            			smaatodata = fields[4];
            			tapjoydata = fields[5];
            			int servStatusCode = connectioncon.getResponseCode();
            			if ( servStatusCode == HttpURLConnection.HTTP_OK) {
            				inBcon.toString();
            			}
            		} catch (Exception e) {}
            		finally {
				    	if(inBcon != null) {
				    		try {
				    			inBcon.close();
				    		} 
				    		catch(IOException e) {}
				    	}
				    	if(connectioncon != null) {
				    		connectioncon.disconnect();
				        }
				    }
            } else {
            	flurry = "N";
    			smaato = "N";
    			tapjoy = "N";
    			flurrydata = "N";
    			smaatodata = "N";
    			tapjoydata = "N";
            }
            
            if ("S".equals(smaato)) {
            	HttpURLConnection connection = null; 
            	InputStream inB = null;
                try {
                	StringBuffer aurl = new StringBuffer("https://soma.smaato.net/oapi/dl.jsp");
                	aurl.append("?app=").append(URLEncoder.encode(an, "UTF-8"));
                	aurl.append("&ownid=").append(UDID);
                	aurl.append("&version=").append(URLEncoder.encode(av, "UTF-8"));
                	aurl.append("&firststart=").append(firststart);
                	String theping = aurl.toString();
                	connection = (HttpURLConnection)new URL(theping).openConnection();
                	connection.setRequestMethod("GET");
                	connection.setConnectTimeout(10000);
                	connection.connect();
                	inB = connection.getInputStream();
                	int servStatusCode = connection.getResponseCode();
            	} catch (Exception e) {}
            	finally {
                	if (inB != null) {
                		try {
                			inB.close();
                		} 
                		catch(IOException e) {}
                	}
                	if(connection != null) {
                		connection.disconnect();
                	}
            	}	
            }
            if (firststart) {
                if ("S".equals(tapjoy)) {
                	HttpURLConnection connectionr = null; 
                	InputStream inBr = null;
                    try {
                    	StringBuffer aurl = new StringBuffer("https://ws.tapjoyads.com/log_device_app");
                    	aurl.append("?udid=").append(UDID);
                    	aurl.append("&app_id=").append(tapjoydata);         
                    	aurl.append("&device_type=").append("Android");
                    	String theping = aurl.toString();
                    	connectionr = (HttpURLConnection)new URL(theping).openConnection();
                    	connectionr.setRequestMethod("GET");
                    	connectionr.setConnectTimeout(10000);
                    	connectionr.connect();
                    	inBr = connectionr.getInputStream();
                    	int servStatusCode = connectionr.getResponseCode();
                	} catch (Exception e) {}
                	finally {
                    	if (inBr != null) {
                    		try {
                                inBr.close();
                            } 
                            catch(IOException e) {}
                        }
                        if(connectionr != null) {
                        	connectionr.disconnect();
                        }
                	}	
                }
            	HttpURLConnection connectionrm = null; 
            	InputStream inBrm = null;
                try {
                	StringBuffer aurl = new StringBuffer("https://www.brivora.com/campaigns/pruebas/countcpd.php");
                	aurl.append("?firststart=").append(firststart);
                	aurl.append("&pubid=").append("PUBLISHER_ID_PLACEHOLDER");
                	aurl.append("&udid=").append(UDID);
                	String theping = aurl.toString();
                	connectionrm = (HttpURLConnection)new URL(theping).openConnection();
                	connectionrm.setRequestMethod("GET");
                	connectionrm.setConnectTimeout(10000);
                	connectionrm.connect();
                	inBrm = connectionrm.getInputStream();
                	int servStatusCode = connectionrm.getResponseCode();
                	if ( servStatusCode == HttpURLConnection.HTTP_OK) {
                		if (firststart) {
        					firststart = false;
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("firstping", firststart);
                            editor.commit();
                        }
                		Log.v("BRIVORA", "Success");
            			
                    }	
            	} catch (Exception e) {}
            	finally {
                	if (inBrm != null) {
                		try {
                			inBrm.close();
                		} 
                		catch(IOException e) {}
                	}
                	if(connectionrm != null) {
                		connectionrm.disconnect();
                	}
            	}		
                if ("S".equals(flurry)) {
                	HttpURLConnection connectionfl = null; 
                	InputStream inBfl = null;
                    try {
                    	StringBuffer aurl = new StringBuffer("https://www.brivora.com/campaigns/pruebas/countcpd.php");
                    	aurl.append("?firststart=").append("false");
                    	aurl.append("&pubid=").append(flurrydata);
                    	aurl.append("&udid=").append(UDID);
                    	aurl.append("&red=").append("flurry");
                    	String theping = aurl.toString();
                    	connectionfl = (HttpURLConnection)new URL(theping).openConnection();
                    	connectionfl.setRequestMethod("GET");
                    	connectionfl.setConnectTimeout(10000);
                    	connectionfl.connect();
                    	inBfl = connectionfl.getInputStream();
                    	int servStatusCode = connectionfl.getResponseCode();
                	}
                    catch (Exception e) {}
                	finally {
                    	if (inBfl != null) {
                    		try {
                    			inBfl.close();
                    		} 
                    		catch(IOException e) {}
                    	}
                    	if(connectionfl != null) {
                    		connectionfl.disconnect();
                    	}
                	}		
              }
            }
        }
    }
}

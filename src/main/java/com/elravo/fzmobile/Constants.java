/*
 * Holds application-wide constants: a version number, numeric error codes, path and preference-key
 * strings, placeholder HTML, and host URIs parsed once when the class loads. The nested Location
 * type wraps a page path and compares by that path, so two Location objects built separately from
 * the same string are equal.
 */
package com.elravo.fzmobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Constants
{
	public static final int VERSION=20804;
	
    /**
     * The error codes are distinct small integers from 1 to 5, declared out of numeric order, so
     * callers compare against these names rather than relying on ordering.
     */
    public static final int ERROR_CODE_AUTHORIZE=2;
	public static final int ERROR_CODE_CONNECT_TIMEOUT=1;
    public static final int ERROR_CODE_HOST_NOT_FOUND=3;
    public static final int ERROR_CODE_NETWORK_UNAVAILABLE=5;
    public static final int ERROR_CODE_IO=4;
    
    public static final String DEFAULT_DATA_ROOT="file://android_assets/";
    public static final String HIDDEN_PATH="/scripts";
    public static final String EVENTS_PATH="/events/push/";
    
    
    /*
     * Push notification
     */
    
    public static final String KEY_SETTINGS="KEY_SETTINGS";
    public static final String EVENTS_NUMBER="events_number";
    public static final String FUNZAY_SENDER_ID="YOUR_GCM_SENDER_ID";
    public static final String GCM_SENDER_ID="gcm_sender_id";
    public static final String PUSH_TOKEN="push_token";
    public static final String NEWS_NUMBER="news_number";
    
    public static final String EMPTY_HTML="<html><body></body></html>";
    public static final String EMPTY_HTML_URL="about:blank";
    
    /**
     * Each host URI is parsed once during class initialization; a malformed spec leaves the field
     * null instead of failing class loading.
     */
    public static final URI HOST_URI_PRODUCTION=hostURI("https://mobile.portal.example");
    public static final URI HOST_URI_TEST=hostURI("http://testmobile.portal.example");
    public static final URI HOST_URI_RC=hostURI("http://rcmobile.portal.example");
    
    /**
     * Turns a string into a URI, logging at SEVERE and returning null on a syntax error, so the
     * static field initializers that call it never throw URISyntaxException.
     */
    private static URI hostURI(String spec)
    {
    	URI result=null;
    	try
		{
			result=new URI(spec);
		} 
    	catch (URISyntaxException e) 
		{
    		Logger.getLogger("URI parser").log(Level.SEVERE,"Some error on parsing String to URI");
		}
		return result;
    }
    
    
    public static final String FACEBOOK_APP_ID="YOUR_FACEBOOK_APP_ID";
    
    public static final URI GCM_CLICK_CALLBACK_URI=hostURI("https://apipush.example/event/open/");
    
    /**
     * Value wrapper for a page path: equals compares the path strings and toString returns the raw
     * path, so a Location can be appended directly to a host string.
     */
    public static class Location
    {
    	public static final Location PAGE_SUPPORT_FAQ=new Location("/support/faq");
    	public static final Location PAGE_SUPPORT_NEW=new Location("/support/new");
    	public static final Location PAGE_SUPPORT_HISTORY=new Location("/support/history");
    	public static final Location PAGE_GAMES=new Location("/games");
    	public static final Location PAGE_NEWS_FEED=new Location("/newsfeed");
    	public static final Location PAGE_PROFILE=new Location("/profile");
    	public static final Location PAGE_CLANS=new Location("/clans");
    	public static final Location PAGE_NEWS=new Location("/news");
    	public static final Location PAGE_EMPTY=new Location("");
    	private final String location;
    	public Location(String loc)
    	{
    		this.location=loc;
    	}
    	@Override
    	public boolean equals(Object loc)
    	{
    		// The instanceof test rejects null and other types before the cast, so comparing with
    		// them returns false instead of throwing.
    		return loc instanceof Location && (this.location.equals(((Location)loc).location));
    	}
    	@Override
    	public String toString()
    	{
    		return location;
    	}
    }
    
    
    public static final String KEY_XLD_COOKIE="KEY_XLD_COOKIE";
}

/*
 * Builds the device and game parameters for the init request, signs them with the consumer secret
 * and sends them as a GET to the server's init path. createParams gathers the values, getHash
 * turns them into a signature, and login retries the signing with growing pauses before it appends
 * the signature and issues the request. The response may carry an fzudid, which replaces the
 * stored one when it differs from the current value. The context and value provider are fixed at
 * construction and read on every call.
 */
package com.elravo.fzmobile.service;

import android.content.Context;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepare and send init request to fz server 
 */
public final class LoginManager 
{
	/**
	 * Resolved against the host URI passed to login, so the init request always goes to this path
	 * on that host.
	 */
	private static final String INIT_PATH = "/v2/init";
	private static final String SIGNATURE = "sig";
	private static final String DEVICE_MODEL = "deviceModel";
	private static final String LANGUAGE = "language";
	private static final String LOCALE = "locale";
	private static final String ADVERTISE_ID = "advertId";
	private static final String OS = "os";
	private static final String DENSITY = "density";
	private static final String OS_VERSION = "osVersion";
	private static final String SDK_VERSION = "sdkVersion";
	private static final String CONSUMER_KEY = "consumerKey";
	private static final String GAME_VERSION = "gameVersion";
	private static final String PLAYER_LEVEL = "playerLevel";
	private static final String FZUDID = "fzudid";
	private static final String SUPPORT_ID = "supportId";
	private static final String ANDROID = "android";
	
	/**
	 * Used for the display density, the advertising id, the stored player id property and when
	 * saving a new fzudid.
	 */
	private final Context context;
	/**
	 * Supplies the consumer key and secret, the game version and the player level, read afresh on
	 * each createParams and getHash call.
	 */
	private final GameValuesProvider gameValuesProvider;
	
	public LoginManager(Context context,
			GameValuesProvider gameValuesProvider)
	{
		if (context == null)
		{
			throw new NullPointerException("context must not be null");
		}
		if (gameValuesProvider == null)
		{
			throw new NullPointerException("gameValuesProvider must not be null");
		}
		this.context = context;
		this.gameValuesProvider = gameValuesProvider;
	}
	
	private List<HttpRequestParam> createParams()
	{
		// densityDpi is sent as a decimal string, for example 480 becomes "480".
		String density = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
		
		List<HttpRequestParam> params = new LinkedList<HttpRequestParam>();
		params.add(new HttpRequestParam(DEVICE_MODEL, SystemHelper.getDeviceModel()));
		params.add(new HttpRequestParam(LANGUAGE, SystemHelper.getLanguage()));
		params.add(new HttpRequestParam(LOCALE, SystemHelper.getLocale()));
		params.add(new HttpRequestParam(ADVERTISE_ID, SystemHelper.getAdvertisingId(context)));
		params.add(new HttpRequestParam(OS_VERSION, SystemHelper.getOsVersion()));
		params.add(new HttpRequestParam(SDK_VERSION, String.valueOf(Constants.VERSION)));
		// The fzudid and support id are optional: each is added only when non-empty, so the server
		// sees them absent rather than blank.
		String fzUDID = SystemHelper.getFzUDID();
		if ((fzUDID != null) && (!fzUDID.equals("")))
		{
			params.add(new HttpRequestParam(FZUDID, fzUDID));
		}
		// The "" default means a missing property gives an empty string here, never null.
		String supportId = IoHelper.getProperty(context, "inGamePlayerId", "");
		if (!supportId.equals(""))
		{
			params.add(new HttpRequestParam(SUPPORT_ID, supportId));
		}
		params.add(new HttpRequestParam(OS, ANDROID));
		params.add(new HttpRequestParam(DENSITY, density));
		params.add(new HttpRequestParam(CONSUMER_KEY, gameValuesProvider.getConsumerKey()));
		params.add(new HttpRequestParam(GAME_VERSION, gameValuesProvider.getGameVersion()));
		params.add(new HttpRequestParam(PLAYER_LEVEL, gameValuesProvider.getPlayerLevel()));
		return params;
	}
	
	/**
	 * Copies the params in list order into KeyValuePairs and hashes them with the consumer secret;
	 * a literal "null" result is treated as a failure and returned as null so login retries.
	 */
	private String getHash(final List<HttpRequestParam> params)
	{
		Signer signer = new Signer();
		List<KeyValuePair> list = new ArrayList<KeyValuePair>();
		for (HttpRequestParam item : params)
		{
			list.add(new KeyValuePair(item.getName(), item.getValue()));
		}
		String signature = signer.getHash(list, gameValuesProvider.getConsumerSecret());
		if ("null".equals(signature))
		{
			signature = null;
		}
		return signature;
	}
	
	public void login(URI host) throws LoginFailedException, IOException
	{
		if (host == null)
		{
			throw new NullPointerException("host must not be null");
		}
		int attempts = 0;
		String hash;
		List<HttpRequestParam> params = createParams();
		// Each failed signing increments attempts and sleeps attempts*200 ms; after the 11th
		// failure it sleeps 2200 ms and then throws, so the worst case waits 200*(1+…+11) = 13200
		// ms. The params never change between tries, so a retry can only succeed if the Signer
		// returns a result later.
		while (true)
		{
			hash = getHash(params);
			if ((hash != null))
			{
				break;
			}
			attempts++;
			try 
			{
				long waitTime = attempts * 200;
				Thread.sleep(waitTime);
				if (attempts > 10)
				{
			    	throw new LoginFailedException("Signature con't be decrypted");
			    }
			} 
			catch (InterruptedException e) {}
		}
		
		// The signature is appended after hashing, so it is not part of the signed set and goes
		// out as the last parameter.
		params.add(new HttpRequestParam(SIGNATURE, hash));
		HttpResponseData responseData = HttpManager.getInstance().executeHttpGet(
				host.resolve(INIT_PATH).toString(), params, new HttpRequestConfig());
		// Only a non-OK transport result fails the login; the body content never causes a failure.
		if (responseData.result != HttpResultType.OK)
		{
			String message = MessageFormat.format("Http error ({0}) occured while trying to login ", responseData.returnCode);
			throw new LoginFailedException(message);
		}
		// An empty body ends the login successfully without changing anything.
		if (!responseData.response.equals(""))
		{
		    JSONObject initResponse;
			try
			{
				initResponse = new JSONObject(responseData.response);
				if (initResponse.has("fzudid"))
				{
					String fzUDID = initResponse.getString("fzudid");
					try
					{
						String currentFzUDID = FzUDID_manager.getFzUDID();
						// The stored id is replaced only when the server's value differs from
						// FzUDID_manager's current one; if the manager is not ready, the update is
						// skipped silently.
						if ((fzUDID != null) && (fzUDID.equals(currentFzUDID) == false))
						{
							FzUDID_manager.setNewFzUDID(context, fzUDID, host);
						}
					}
					catch (FzNotReadyException e) {}
				}
			}
			catch (JSONException e) 
			{
				// Malformed JSON is only printed, and login still returns normally.
				e.printStackTrace();
			}
		}
	}
}

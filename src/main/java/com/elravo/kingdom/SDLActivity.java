package com.elravo.kingdom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.elravo.kingdom.seventeenbullets.MoregamesWindow;
import com.elravo.kingdom.seventeenbullets.RequestManager;
import com.eltenix.core.ElteNix;
import com.seventeenbullets.offerwall.OfferWall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The game's activity: starts the parts of the app, shows the splash, runs SDLMain on its own
 * thread, and carries out the commands the engine sends to the UI.
 */
public class SDLActivity extends Activity
{
	public static final int COMMAND_CONNECTION_PROBLEM = 1;
	public static final int COMMAND_SHOW_TOSPP = 2;
	public static final int COMMAND_COUPONGET_REQUEST = 3;

	public static SDLActivity mSingleton;
	public static AssetManager manager;
	public static SDLSurface mSurface;
	public static NewBilling mNewBilling;
	public static MoneyLog moneyLog;
	// Set by the engine (jni_SetProcessPayments) once it can take billing answers.
	public static volatile boolean processPayments = false;
	public static boolean isXHighDPI = false;
	public static int mPresentsCount = 0;
	public static int mCityType = 0;
	// Wait in ms before the friends' files are tried again after a failed download.
	public static int mTimeoutFriends = 5000;
	public static String mToSPPUrl = "";

	public AudioManager audio;
	public SharedPreferences prefTwitter;
	public Twitter mTwitter;
	public RequestToken mReqToken;
	public FBInterface mFB;
	public FunHelper funHelper;
	public NewBilling.ItemObserver mItemObserver;
	public Thread mSDLThread;
	// The key whose down Funzay took, or -1.
	private int mFunzayKey = -1;

	static
	{
		System.loadLibrary("main");
	}

	public static native int nativeInit();
	public static native void nativeExit(int status);
	public static native void onNativeResize(int x, int y, int format);
	public static native void onNativeKeyDown(int keycode);
	public static native void onNativeKeyUp(int keycode);
	public static native void onNativeTouch(int action, float x, float y, float p, int id);
	public static native void onNativeAccel(float x, float y, float z);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSingleton = this;
		manager = getAssets();
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		prefTwitter = getSharedPreferences("Twitter", MODE_PRIVATE);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer("TWITTER_CONSUMER_KEY_PLACEHOLDER", "TWITTER_CONSUMER_SECRET_PLACEHOLDER");

		// A Facebook request opens the app with its ids in the link.
		Uri link = getIntent().getData();
		mFB = new FBInterface();
		mFB.OnCreate(savedInstanceState, link != null ? link.getQueryParameter("request_ids") : null);

		// SDLMain.logString appends the engine's messages to this file.
		try
		{
			SDLMain.os = openFileOutput("log.txt", MODE_APPEND);
		}
		catch (IOException e)
		{
			IntLog.d("MC_dev", "log.txt: " + e);
		}

		ElteNix.init(this);
		new RequestManager(this);
		moneyLog = new MoneyLog();
		mItemObserver = new NewBilling.ItemObserver();
		mNewBilling = new NewBilling(this);

		startService(new Intent(this, StatusBarNotifications.class));
		PlayServiceHelper.Init(this);

		// A new activity shows its own splash and surface before the engine starts.
		SDLMain.mVideoEnded = false;
		SDLMain.mSurfaceCreated = false;
		mSurface = null;
		new ShowVideoSplash(this);

		mSDLThread = new Thread(new SDLMain(), "SDLThread");
		mSDLThread.start();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		PlayServiceHelper.OnStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		PlayServiceHelper.OnStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Reminders reach the status bar only while the game is not in front.
		StatusBarNotifications.setActive(true);
		if (SDLMain.mainInit)
			SDLMain.mcPauseEvent(1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatusBarNotifications.setActive(false);
		mFB.OnResume();
		if (funHelper != null)
			funHelper.OnResume();
		if (SDLMain.mainInit)
			SDLMain.mcPauseEvent(0);
	}

	@Override
	protected void onDestroy()
	{
		if (funHelper != null)
			funHelper.OnDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mFB.onActivityResult(requestCode, resultCode, data);
		PlayServiceHelper.OnActivityResult(requestCode, resultCode, data);
		if (funHelper != null)
			funHelper.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mFB.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mFB.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Funzay sees each key before the surface, whose listener takes every key for the engine. A
	 * key that Funzay took on its way down keeps its way up from the engine too.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			mFunzayKey = funHelper != null && funHelper.OnKeyDown(event.getKeyCode(), event) ? event.getKeyCode() : -1;
		if (event.getKeyCode() == mFunzayKey)
			return true;
		return super.dispatchKeyEvent(event);
	}

	// A "key=value&key=value" string, decoded, into a Bundle.
	public static Bundle GetBundleFromURL(String url)
	{
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : GetMapFromURL(url).entrySet())
			bundle.putString(entry.getKey(), entry.getValue());
		return bundle;
	}

	public static Map<String, String> GetMapFromURL(String url)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : url.split("&"))
		{
			int eq = pair.indexOf('=');
			if (pair.length() == 0)
				continue;
			try
			{
				if (eq < 0)
					map.put(URLDecoder.decode(pair, "UTF-8"), "");
				else
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			catch (Exception e)
			{
				IntLog.d("MC_dev", "GetMapFromURL: " + e);
			}
		}
		return map;
	}

	public String getGUID()
	{
		return getSharedPreferences("MyCountry_guid", MODE_PRIVATE).getString("MC_guid", null);
	}

	// The stored player level reaches Funzay.
	public static void playerLevelInfo()
	{
		int level = mSingleton.getSharedPreferences("MyCountry_level", MODE_PRIVATE).getInt("MC_level", 0);
		if (mSingleton.funHelper != null && level > 0)
			mSingleton.funHelper.SetLevel(level);
	}

	/**
	 * While isRestarting is set, SDLMain.run does not exit the engine when it returns. After a
	 * save was replaced (isSaveRestart) the engine has already stopped, so the activity starts
	 * again with a new one; otherwise the running engine is told to restart.
	 */
	public static void RestartGame()
	{
		SDLMain.isRestarting = true;
		if (!SDLMain.isSaveRestart)
		{
			SDLMain.onRestartGame();
			return;
		}
		mSingleton.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				SDLMain.isRestarting = false;
				Intent intent = new Intent(mSingleton, SDLActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				mSingleton.finish();
				mSingleton.startActivity(intent);
			}
		});
	}

	public void sendCommand(final int command, final String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (command == COMMAND_CONNECTION_PROBLEM)
				{
					new AlertDialog.Builder(SDLActivity.this)
						.setTitle("Connection problem")
						.setMessage("Could not connect to the server. Please check your connection and try again.")
						.setPositiveButton("OK", null)
						.show();
				}
				else if (command == COMMAND_SHOW_TOSPP)
				{
					Dialog dialog = new Dialog(SDLActivity.this);
					WebView page = new WebView(SDLActivity.this);
					page.loadUrl(mToSPPUrl);
					dialog.setContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					dialog.show();
				}
				else if (command == COMMAND_COUPONGET_REQUEST)
				{
					gameServerRequest("coupon_get", "");
				}
			}
		});
	}

	public void textInputRequest(final String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final EditText edit = new EditText(SDLActivity.this);
				edit.setText(text);
				new AlertDialog.Builder(SDLActivity.this)
					.setView(edit)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							SDLMain.mcOnTextInput(edit.getText().toString());
						}
					})
					.setNegativeButton("Cancel", null)
					.show();
			}
		});
	}

	// A feed post to the friend id; the request id comes back with the result.
	public void facebookRequest(String id, String pic_url, String msg, int res, int userParam)
	{
		Bundle params = new Bundle();
		params.putString("to", id);
		params.putString("picture", pic_url);
		params.putString("description", msg);
		mFB.ShowFeedDialog(params, userParam);
	}

	public static void moreGamesRequest()
	{
		mSingleton.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!MoregamesWindow.isVisible)
					new MoregamesWindow();
			}
		});
	}

	public static void moreGamesRequestKorean()
	{
		moreGamesRequest();
	}

	public static void showOffers()
	{
		mSingleton.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!SpecialOfferWindow.shown)
					new SpecialOfferWindow(OfferWall.getOffer());
			}
		});
	}

	public static void couponGetRequest(int sys, int w_god, int w_idx, int en_id, int oid, int bit_int)
	{
		gameServerRequest("coupon_get", "&sys=" + sys + "&w_god=" + w_god + "&w_idx=" + w_idx + "&en_id=" + en_id + "&oid=" + oid + "&bit=" + bit_int);
	}

	public static void couponSetRequest(int sys, int w_god, int w_idx, int en_id)
	{
		gameServerRequest("coupon_set", "&sys=" + sys + "&w_god=" + w_god + "&w_idx=" + w_idx + "&en_id=" + en_id);
	}

	public static void blogRequest(int cid, int sys, int w_god, int w_idx, int params)
	{
		gameServerRequest("blog", "&cid=" + cid + "&sys=" + sys + "&w_god=" + w_god + "&w_idx=" + w_idx + "&params=" + params);
	}

	public static void paymentSetRequest(int reqUrGold, int itemId, int offerId, int socialLevel, int verboseLevel)
	{
		gameServerRequest("payment_set", "&gold=" + reqUrGold + "&item=" + itemId + "&offer=" + offerId + "&social=" + socialLevel + "&verbose=" + verboseLevel);
	}

	/**
	 * Sends sid, guid and the request's values to the game server, encoded as sendMoneyLog does,
	 * and hands a successful answer to the engine.
	 */
	static void gameServerRequest(final String action, final String values)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String requestLine = "sid=" + Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				String guid = mSingleton.getGUID();
				if (guid != null)
					requestLine += "&guid=" + guid;
				requestLine += values + "&sanity=1&action=" + action;

				byte[] finalrequest = SDLMain.encrypt(requestLine, "XOR_KEY_PLACEHOLDER");
				HttpGet request = new HttpGet("http://game-server.example/rcv.php?a=" + URLEncoder.encode(SDLMain.encode64(finalrequest)));
				try
				{
					HttpResponse response = new DefaultHttpClient().execute(request);
					// Only a successful answer (any 2xx) reaches the engine, as in FileDownloader.
					if (response.getStatusLine().getStatusCode() / 100 != 2)
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					response.getEntity().writeTo(byteStream);
					SDLMain.fetchFile(byteStream.toByteArray());
				}
				catch (IOException e)
				{
					IntLog.d("MC_dev", action + " request failed: " + e);
				}
			}
		}).start();
	}

	/**
	 * Twitter's authorization page. On the callback URL it takes the verifier, gets the access
	 * token, stores it where SDLMain reads it and tells the engine.
	 */
	public class TwitterLoginDialog extends Dialog
	{
		public TwitterLoginDialog(Context context, String url, int w, int h)
		{
			super(context);
			WebView page = new WebView(context);
			page.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String link)
				{
					if (!link.startsWith("http://auth.success.example/"))
						return false;
					// The request token is spent; the next login asks for a new one. A refused
					// login brings no verifier and only closes the dialog.
					final RequestToken reqToken = mReqToken;
					mReqToken = null;
					final String verifier = Uri.parse(link).getQueryParameter("oauth_verifier");
					if (verifier == null)
					{
						dismiss();
						return true;
					}
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								AccessToken token = mTwitter.getOAuthAccessToken(reqToken, verifier);
								prefTwitter.edit()
									.putString("accessToken", token.getToken())
									.putString("accessTokenSecret", token.getTokenSecret())
									.commit();
								SDLMain.mcSetTwitterToggleState(1);
							}
							catch (TwitterException e)
							{
								IntLog.w("SDL", "Twitter access token failed " + e.getMessage());
							}
						}
					}).start();
					dismiss();
					return true;
				}
			});
			page.loadUrl(url);
			setContentView(page, new ViewGroup.LayoutParams(w, h));
			setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					SDLMain.TwitterClosed();
				}
			});
		}
	}
}

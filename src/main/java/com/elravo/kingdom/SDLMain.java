/*
 * Bridges a native game engine and the Android side: native code calls its static methods (many
 * named jni_ or mc), and its native declarations call back into the engine. run() drives startup
 * on its own thread. It registers the native environment, configures language and locale options,
 * waits for the intro video and the rendering surface, then blocks in nativeInit until the engine
 * stops and either restarts or exits. Resource requests pass through loadFile, which picks a
 * downloaded update, a registered pack file, a gzip asset, a system font or a plain asset and
 * hands the bytes back through fetchFile. Most other methods read or write SharedPreferences,
 * forward to helpers reached through SDLActivity.mSingleton, or post XOR-and-Base64 encoded
 * reports to a game server on background threads.
 */
package com.elravo.kingdom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.consts.TutorialState;
import com.flurry.android.FlurryAgent;
import com.elravo.fzmobile.gcm.GCMRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

import unnamed.ApiWrapper;

class SDLMain implements Runnable
{
	/**
	 * Set to true once run() has registered the native environment, and back to false after
	 * nativeInit returns.
	 */
	static public boolean mainInit = false;

	static public boolean lastFriendFocus = false;

	static public boolean mRewriteUser = false;

	/**
	 * Two slots: index 0 for pack type 1 and index 1 for pack type 2. The array is allocated on
	 * the first registerPackFile call and stays null until then, which fetchPackData rejects.
	 */
	static private BlobDescriptor blobs[] = null;
	/**
	 * Cache of update versions listed in the "failed_versions" preference. It is parsed on the
	 * first loadFile call that finds an up_ file, and entries that come from empty list items stay
	 * 0.
	 */
	static public int  failedUpdateVersions[] = null;

	/**
	 * Describes one registered pack file: its path, a handle opened on first use and its header
	 * size, which fetchPackData adds to every offset.
	 */
	static private class BlobDescriptor
	{
		BlobDescriptor(String name, int headerSize)
		{
			this.name = name;
			file      = null;
			this.headerSize = headerSize;
		}

		public String name;
		/**
		 * Stays null until fetchPackData first reads from this pack; after that every read reuses
		 * the same handle and its file pointer.
		 */
		public RandomAccessFile   file;
		public int                headerSize;
	}

	static public int mActiveTab = 0;

	// Base64 alphabet used by encode64
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	static public Bitmap picture;

	private static boolean isGlobalUpdateInProgress = false;
	private static boolean resetUpdateTime = false;
	private static Thread registrationThread;
	private static Thread updateThread2;

	static public int bonusCB = 0;
	static public int bonusGold = 0;

	public static final int EXPANSION_MAIN_ID = 1;
	public static final int EXPANSION_PATCH_ID = 2;

	static public boolean g_GettingSaveInProgress = false;

	private static Map<Object, String> stringByKey = new HashMap<Object, String>();

	protected static boolean updatedAlreadyToday = false;

	static public int mUpdateNum = 0;

	// Base64 encoding with '=' padding
	public static String encode64(byte[] data)
	{
		// Each 3 input bytes become 4 alphabet characters, so the output is sized ((length + 2) /
		// 3) * 4. For "Man" (0x4D 0x61 0x6E) the four 6-bit groups are 19, 22, 5 and 46, giving
		// "TWFu".
		int length = data.length;
		char[] out = new char[((length + 2) / 3) * 4];
		int in = 0;
		int index = 0;
		while (in < length)
		{
			// Missing bytes of the last group read as 0 so it can still be encoded; the padding
			// step below overwrites the characters that came only from these zeros.
			byte b0 = data[in++];
			byte b1 = in < length ? data[in++] : 0;
			byte b2 = in < length ? data[in++] : 0;

			// The & 0x3F masks, and the & 0xFF on b1 and b2, keep the sign extension of negative
			// bytes out of the alphabet index.
			out[index++] = ALPHABET[b0 >> 2 & 0x3F];
			out[index++] = ALPHABET[(b0 << 4 | (b1 & 0xFF) >> 4) & 0x3F];
			out[index++] = ALPHABET[(b1 << 2 | (b2 & 0xFF) >> 6) & 0x3F];
			out[index++] = ALPHABET[b2 & 0x3F];
		}
		// A last group with 1 real byte ends in two '=' and one with 2 real bytes ends in one; a
		// 4-byte input gives 8 characters ending in "==".
		switch (length % 3)
		{
			case 1:
				out[--index] = '=';
				// falls through
			case 2:
				out[--index] = '=';
				break;
			default:
				break;
		}
		return new String(out);
	}

	// XOR with a repeating key
	public static byte[] encrypt(String x, String key){
		// Each character is cut to its low byte before the XOR, so characters above U+00FF lose
		// their high byte. The key repeats every key.length() positions and must not be empty,
		// because the position is taken modulo its length. Example: 'a' (0x61) XOR 'A' (0x41)
		// gives 0x20.
		byte[] result= new byte[x.length()];
		for( int i = 0; i < x.length(); i++ ) {
			 result[i] = (byte)((byte)x.charAt(i) ^ (byte)key.charAt(i % key.length()));
		}
		return result;
	}

	public static byte[] encrypt(byte[] x, String key){
		// The same repeating-key XOR over raw bytes; applying it twice with the same key gives
		// back the input.
		byte[] result= new byte[x.length];
		for( int i = 0; i < x.length; i++ ) {
			 result[i] = (byte)(x[i] ^ (byte)key.charAt(i % key.length()));
		}
		return result;
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	// social network requests
	//

	public static void FacebookClosed()
	{
		IntLog.d("MC_dev", "FacebookClosed");
		SDLMain.mcClosedPost();
	}

	public static void TwitterClosed()
	{
		IntLog.d("MC_dev", "TwitterClosed");
		SDLMain.mcClosedPost();
	}

	public static void facebookRequest(String id, String pic_url, String msg, int res, int userParam)
	{
		SDLActivity.mSingleton.facebookRequest(id, pic_url, msg, res, userParam);
	}

	/**
	 * Linear scan with equals; the list and its entries must not be null, because each entry is
	 * the receiver of equals.
	 */
	public static boolean Contains(String[] list, String value){
		for(int i = 0; i < list.length; i++) {
			if (list[i].equals(value)){
				return true;
			}
		}
		return false;
	}

	public static void EvtCall_ToggleEvent(int event)
	{
	}

	/**
	 * Only logs the flow. Currency 1 is named money2 and every other value money1; outflow 1 logs
	 * an outflow and any other value an inflow.
	 */
	public static void FlowGameCurrency(int currency, int amount, int outflow)
	{
		String currencyName = "money1";
		if(currency == 1)
		{
			currencyName = "money2";
		}
		if(outflow == 1)
		{
			IntLog.d("gistat", "outFlowGameCurrency " + currencyName + ", " + amount);
		}
		else
		{
			IntLog.d("gistat", "inFlowGameCurrency " + currencyName + ", " + amount);
		}
	}

	/**
	 * Tells the engine the screen density class, which languages it may offer, and which language
	 * to use. Offered languages come from the device locale, filtered by the '~'-separated codes
	 * in "dis_lang2"; the selection comes from the stored "selected_language".
	 */
	public static void GrabLanguage()
	{
		IntLog.d("MC_dev", "Grabbing current language");
		String lang = Locale.getDefault().getLanguage();
		IntLog.d("MC_dev", "Got locale: " + lang);
		String[] parts = lang.split("\\_");
		String filteredLang = parts[0];

		DisplayMetrics metrics = new DisplayMetrics();
		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		IntLog.d("MC_dev", "DPI: "+metrics.densityDpi+", Density: "+metrics.density);

		// A screen counts as high density at 280 dpi or above, or with a scale factor of at least
		// 2.0. For such screens flag 1000 is set to 1 and SDLActivity.isXHighDPI is raised.
		if(metrics.densityDpi >= 280 || metrics.density >= 2.0f)
		{
			SDLMain.mcSetFlags(1000, 1);
			SDLActivity.isXHighDPI = true;
		}

		// In the TMARKET namespace, language 7 is both offered and selected; the stored preference
		// and the locale are never consulted.
		if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_TMARKET)
		{
			mcSetAvailableLanguage(7);
			int selectedLanguage = 7;

			mcSetLanguage(selectedLanguage, 1);

			return;
		}

		// Get language by name
		SharedPreferences mysettings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		// Read before the locale checks below, so any change those checks make to
		// "selected_language" only takes effect on the next call.
		boolean alreadySelected = mysettings.contains("selected_language");

		// Check if there's a selected language first
		int selectedLanguage = 0;
		if(alreadySelected)
		{
			selectedLanguage = mysettings.getInt("selected_language", 0);
		}

		// Disabled languages, separated by '~'
		String disLang = mysettings.getString("dis_lang2", "");
		IntLog.d("MC_dev", "dis_lang2: "+disLang);
		// An empty preference splits into one empty string, which matches no locale code, so
		// nothing is disabled. Example: "de~fr" disables German and French.
		String[] disabledLangs = disLang.split("~");
		IntLog.d("MC_dev", "length: "+disabledLangs.length);

		for(int i = 0; i < disabledLangs.length; i++)
		{
			IntLog.d("MC_dev", "disabled lang: "+disabledLangs[i]);
		}

		// Russian
		if (filteredLang.equalsIgnoreCase("ru"))
		{
			// Every locale block follows the same rule. If the code is not disabled, its ID is
			// offered to the engine (ru 1, de 2, lv 3, es 4, it 5, fr 6, ko 7, ja 8, matching
			// GetLanguageByID). If it is disabled, any stored selection is removed. Only Russian
			// also stores itself as the selected language.
			if (!Contains(disabledLangs, filteredLang))
			{
				SDLMain.mcSetAvailableLanguage(1);
				try
				{
					SharedPreferences.Editor mysettings_edit = mysettings.edit();
					// Stores Russian as the selection. selectedLanguage was read above, so this
					// call still passes the earlier value to the engine.
					mysettings_edit.putInt("selected_language", 1);
					mysettings_edit.commit();
				}
				catch (Exception e) {}
			}
			else
			{
				try
				{
					SharedPreferences.Editor mysettings_edit = mysettings.edit();
					mysettings_edit.remove("selected_language");
					mysettings_edit.commit();
				}
				catch (Exception e) {}
			}
		}
		// German
		if (filteredLang.equalsIgnoreCase("de"))
		{
			if (!Contains(disabledLangs, filteredLang))
			{
				SDLMain.mcSetAvailableLanguage(2);
			}
			else
			{
				try
				{
					SharedPreferences.Editor mysettings_edit = mysettings.edit();
					mysettings_edit.remove("selected_language");
					mysettings_edit.commit();
				}
				catch (Exception e) {}
			}
		}
		// Latvian
		if (filteredLang.equalsIgnoreCase("lv"))
		{
			if (!Contains(disabledLangs, filteredLang))
			{
				SDLMain.mcSetAvailableLanguage(3);
			}
			else
			{
				try
				{
					SharedPreferences.Editor mysettings_edit = mysettings.edit();
					mysettings_edit.remove("selected_language");
					mysettings_edit.commit();
				}
				catch (Exception e) {}
			}
		}
		// Spanish
		if (filteredLang.equalsIgnoreCase("es"))
		{
			if (!Contains(disabledLangs, filteredLang))
			{
				SDLMain.mcSetAvailableLanguage(4);
			}
			else
			{
				try
				{
					SharedPreferences.Editor mysettings_edit = mysettings.edit();
					mysettings_edit.remove("selected_language");
					mysettings_edit.commit();
				}
				catch (Exception e) {}
			}
		}
		// Italian
		if (filteredLang.equalsIgnoreCase("it"))
		{
			if (!Contains(disabledLangs, filteredLang))
			{
				SDLMain.mcSetAvailableLanguage(5);
			}
			else
			{
				try
				{
					SharedPreferences.Editor mysettings_edit = mysettings.edit();
					mysettings_edit.remove("selected_language");
					mysettings_edit.commit();
				}
				catch (Exception e) {}
			}
		}
		// French
		if (filteredLang.equalsIgnoreCase("fr"))
		{
			if (!Contains(disabledLangs, filteredLang))
			{
				SDLMain.mcSetAvailableLanguage(6);
			}
			else
			{
				try
				{
					SharedPreferences.Editor mysettings_edit = mysettings.edit();
					mysettings_edit.remove("selected_language");
					mysettings_edit.commit();
				}
				catch (Exception e) {}
			}
		}
		// Korean
		if (filteredLang.equalsIgnoreCase("ko"))
		{
			if (!Contains(disabledLangs, filteredLang))
			{
				SDLMain.mcSetAvailableLanguage(7);
			}
			else
			{
				try
				{
					SharedPreferences.Editor mysettings_edit = mysettings.edit();
					mysettings_edit.remove("selected_language");
					mysettings_edit.commit();
				}
				catch (Exception e) {}
			}
		}
		// Japanese
		if (filteredLang.equalsIgnoreCase("ja"))
		{
			if (!Contains(disabledLangs, filteredLang))
			{
				SDLMain.mcSetAvailableLanguage(8);
			}
			else
			{
				try
				{
					SharedPreferences.Editor mysettings_edit = mysettings.edit();
					mysettings_edit.remove("selected_language");
					mysettings_edit.commit();
				}
				catch (Exception e) {}
			}
		}

		IntLog.d("MC_dev", "setting language " + selectedLanguage + " and exists: " + alreadySelected);
		// selectedLanguage is 0 when nothing was stored. The second argument tells the engine
		// whether the value came from a stored choice (1) or is the default (0).
		SDLMain.mcSetLanguage(selectedLanguage, alreadySelected ? 1 : 0);
	}

	public static void VideoEnded(){
		// The screen report goes out only on the first call. Later calls still set mVideoEnded,
		// which run() polls before creating the surface, and flag 789.
		if(!mVideoEnded)
		{
			ReferralHelper.ReportScreen("VideoEnded");
		}
		mVideoEnded = true;
		IntLog.d("MC_dev", "VideoEnded()");
		mcSetFlags(789, 1);
	}

	public static void Upgr_SetGameState(int state)
	{
		AutoUpgrade.SetGameState(state);
	}

	static public void RestartGame()
	{
		SDLActivity.RestartGame();
	}

	public static void SetNotificationEnabled(boolean enabled)
	{
		StatusBarNotifications.SetNotificationEnabled(enabled);
	}

	public static void jni_ShowConnectionError()
	{
		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_CONNECTION_PROBLEM, "");
	}

	public static void jni_ShowToSPP( final String lang, final String ud, final int type)
	{
		IntLog.d("MC_dev", "jni_ShowToSPP called");
		if(type == 0)
		{
			SDLActivity.mToSPPUrl = "file:///android_asset/tos_" + lang + ".html";
		}
		else
		{
			SDLActivity.mToSPPUrl = "file:///android_asset/pp_" + lang + ".html";
		}

		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_SHOW_TOSPP, "");
	}

	public static void OnTutorialFinished()
	{
		if(ReferalIds.IsSupported(ReferalIds.ID_MOBAPPTRACK_TUT))
		{
			int mobTut = LocalSettings.GetSetting("mobtut", "not").equals("not") ? 0 : 1;
			if(mobTut == 0)
			{
			}
		}
		// Reports tutorial completion to the Facebook helper on every call.
		SDLActivity.mSingleton.mFB.LogTutorialCompleted();
	}

	public static void OnTutorialFinished2()
	{
		ElteNix.tutorialCompleted(TutorialState.Completed);

		ReferralHelper.OnTutorialComplete();

		IntLog.d("gistat", "1 1 true false");
	}

	public static void SetServerTS(int ts)
	{
	}

	public static void SetUpdateProgress(int progress)
	{
		SDLMain.mcSetUpdateProgress(progress);
	}

	public static void SetVisitingName(String name)
	{
		SDLMain.mcSetVisitingName(name);
	}

	// Push notification
	public static void OnNotifications()
	{
		StatusBarNotifications.OnNotifications();
	}

	//GPGS
	public static void SignInGPGS()
	{
		PlayServiceHelper.SignIn();
	}

	public static void SignOutGPGS()
	{
		PlayServiceHelper.SignOut();
	}

	public static int IsSigned()
	{
		return PlayServiceHelper.IsSigned() ? 1 : 0;
	}

	public static void ShowGPGSAchievements()
	{
		PlayServiceHelper.ShowAchievements();
	}

	public static void ShowAmazonAchievements()
	{

	}

	public static void GiveAchivement(String achievement)
	{
		PlayServiceHelper.GiveAchivement(achievement);
	}

	public static void GiveAchivementNow(String achievement)
	{
		PlayServiceHelper.GiveAchivementNow(achievement);
	}

	public static void SetCurrentCB(int cash)
	{
		PlayServiceHelper.PostToLB(cash);
	}

	public static void OpenAchivements(int device)
	{
		// Device 0 shows achievements, 1 shows leaderboards and 2 toggles sign-in; other values do
		// nothing.
		if(device == 0)PlayServiceHelper.ShowAchievements();
		if(device == 1)PlayServiceHelper.ShowLeaderboards();
		if(device == 2)PlayServiceHelper.SignInOut();
	}

	@Override
	public void run()
	{
		// When billing is unsupported, the engine gets the same mcNativeBiling(1, 0, 0, 0, 0) call
		// that billingRequest makes when a request cannot be started.
		if (!SDLActivity.mNewBilling.IsBillingSupported())
		{
			SDLMain.mcNativeBiling(1, 0, 0, 0, 0);
		}

		IntLog.d("MC_dev", Environment.getExternalStorageDirectory().getAbsolutePath());

		// register environment
		IntLog.d("MC_dev", "_init 1");
		// Runs before GrabLanguage and the other mc calls below, all of which go into the engine.
		SDLMain.registerEnv();

		mainInit = true;

		IntLog.d("MC_dev", "1");

		SDLMain.GrabLanguage();

		CrashStats.GameBeforeInit();

		QueitUpdate.FlushFilesFromLastUpdate();

		// The locale's grouping separator is passed as its character code, for example ',' for
		// English or '.' for German.
		SDLMain.mcSetThousandsDelimeter(new DecimalFormatSymbols(Locale.getDefault()).getGroupingSeparator());

		IntLog.d("MC_dev", "SDLMain.run() C++ nativeInit called");

		SDLMain.mcSetNotificationsEnabled(StatusBarNotifications.AreGameNotificationsEnabled() ? 1 : 0);

		IntLog.d("MC_dev", "--- Ended loading: "+ new Timestamp(new Date().getTime()).getTime() / 10);

		// Busy-waits in 10 ms steps, with no timeout, until VideoEnded sets the volatile flag.
		while(!mVideoEnded)
		{
			try { Thread.sleep(10); } catch(Exception e){}
		}

		// The surface is created and installed on the UI thread, so this thread only posts the
		// work and then waits on mSurfaceCreated below.
		SDLActivity.mSingleton.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					SDLActivity.mSurface = new SDLSurface(SDLActivity.mSingleton.getApplication());
					SDLActivity.mSingleton.setContentView(SDLActivity.mSurface);
					SDLActivity.mSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
				}
				catch(Exception e) {}
			}
		});

		while(!mSurfaceCreated)
		{
			try { Thread.sleep(10); } catch(Exception e){}
		}

		// Blocks while the engine runs; its return value is the status later passed to nativeExit.
		int status = SDLActivity.nativeInit();

		mainInit = false;

		IntLog.d("MC_dev", "SDLMain.run() C++ thread terminated, calling exit()");

		// Set by RegisterDescFile. After the engine has saved and returned, the game is restarted,
		// and the flag is cleared for the next run.
		if(isSaveRestart)
		{
			IntLog.d("MC_dev", "if (isSaveRestart)");
			SDLActivity.RestartGame();
			isSaveRestart = false;
		}

		// nativeExit is skipped while isRestarting is set.
		if(!isRestarting)
		{
			SDLActivity.nativeExit(status);
		}
	}

	/**
	 * True for both read-write and read-only mounts; any other state, such as removed or shared,
	 * gives false.
	 */
	public static boolean isDocumentExternalStorageExist() {
		boolean ready = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			ready = true;
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			ready = true;
		} else {
			ready = false;
		}
		return ready;
	}

	public static void Posted(int netid, int bonusId) {

		// Only the first report per network is forwarded. The "net_<id>" setting is set to 1
		// before the analytics call, so later calls with the same netid do nothing. Network 0 is
		// Facebook, 1 Twitter and 2 Google+; other IDs only set the setting.
		if(LocalSettings.GetSetting("net_" + netid, 0) == 0)
		{
			LocalSettings.SetSetting("net_" + netid, 1);

			if(netid == 0)
			{
				ElteNix.socialNetworkConnect(SocialNetwork.Facebook);
			}
			if(netid == 1)
			{
				ElteNix.socialNetworkConnect(SocialNetwork.Twitter);
			}
			if(netid == 2)
			{
				ElteNix.socialNetworkConnect(SocialNetwork.GooglePlus);
			}
		}

	}

	/**
	 * IDs 0 to 8 match the ones GrabLanguage offers, with 0 for English; any other ID gives
	 * "unknown".
	 */
	public static String GetLanguageByID(int lang_id) {

		return lang_id==0 ? "en"
				      :	lang_id==1 ? "ru"
				      : lang_id==2 ? "de"
				      : lang_id==3 ? "lv"
				      : lang_id==4 ? "es"
				      : lang_id==5 ? "it"
				      : lang_id==6 ? "fr"
				      : lang_id==7 ? "ko"
				      : lang_id==8 ? "ja"
				      : "unknown";
	}

	public static int ReadInt(InputStream s) throws IOException
	{
		int b1, b2, b3, b4;

		b1 = s.read();
		b2 = s.read();
		b3 = s.read();
		b4 = s.read();

		// Big-endian: bytes 00 00 01 02 give 258. At end of stream, read() returns -1, whose set
		// sign bits spread through the result, so the stream needs at least four bytes.
		return    (b1 << 24 ) | (b2 << 16) | (b3 << 8) | b4;
	}

	public static int getPlayerLevel()
	{
		int lvl;

		try
		{
			SharedPreferences mysettings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
			// MC_level is written by playerLevelInfo, playerLevelInfo2 and flag 10 of mcSetFlag.
			// The result is 0 when the key is unset or the preferences cannot be read.
			lvl = mysettings.getInt("MC_level", 0);
			IntLog.d("MC_dev", "getPlayerLevel returned: "+lvl);
		}
		catch(Exception e)
		{
			lvl = 0;
		}

		return lvl;
	}

	public static int getStoragePathSpace(int external)
	{
		int freeSize = 0;
		// The result is in whole megabytes. File.getFreeSpace exists only from API 9, so older
		// systems get a fixed 1024. An unmounted external store or any exception gives 0. Example:
		// 5,368,709,120 free bytes give 5120.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			freeSize = 1024;
		}
		else
		{
			try
			{
				if(external != 0)
				{
					String state = Environment.getExternalStorageState();
					if(state.equals(Environment.MEDIA_MOUNTED))
					{
						long size = Environment.getExternalStorageDirectory().getFreeSpace() / 1024 / 1024;
						freeSize = (int) size;
					}
				}
				else
				{
					long size = SDLActivity.mSingleton.getFilesDir().getFreeSpace() / 1024 / 1024;
					freeSize = (int) size;
				}

			}
			catch(Exception ex)
			{
				IntLog.d("MC_dev", "getStoragePathSpace exception "+ex.toString());
			}
		}
		return freeSize;
	}

	/**
	 * Returns the directory with a trailing '/', ready for file names to be appended. Returns ""
	 * when the external store is not mounted or the internal directory cannot be read.
	 */
	public static String getStoragePath(int external)
	{
		IntLog.d("MC_dev", "getting storage path");

		String storagePath = "";
		if (external != 0)
		{
			String storageState = Environment.getExternalStorageState();
			if (!storageState.equals(Environment.MEDIA_MOUNTED))
			{
				return "";
			}

			IntLog.d("MC_dev", "getting externalPath path");
			// The app's directory on external storage; it is created when missing.
			storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + "com.elravo.kingdom" + "/files";
			IntLog.d("MC_dev", "got externalPath path " + storagePath);

			File storageFile = new File(storagePath);

			if (!storageFile.exists())
			{
				IntLog.d("MC_dev", "creating external storage path");
				storageFile.mkdirs();
			}
			else
			{
				IntLog.d("MC_dev", "external storage path exists");
			}
			IntLog.d("MC_dev", "External storage path: " + storagePath + "/");
			storagePath += "/";
		}
		else
		{
			IntLog.d("MC_dev", "getting internal path");
			IntLog.d("MC_dev", "trying hard");
			try
			{
				storagePath = SDLActivity.mSingleton.getFilesDir().getAbsolutePath();
			}
			catch(Exception e2)
			{
				IntLog.d("MC_dev", "Exception on internal path");
				storagePath = "";
				return storagePath;
			}
			IntLog.d("MC_dev", "Internal storage path: " + storagePath);
			storagePath += "/";
			IntLog.d("MC_dev", "Internal storage path2: " + storagePath);
			return storagePath;
		}
		return storagePath;
	}

	// Sounds
	public static int soundVolume(int sound, int enabled)
	{
		try
		{
			// A positive value raises the music stream one step and a negative value lowers it,
			// with the system volume UI shown; zero changes nothing. The return value is always
			// 1000.
			if(enabled > 0)
			{
				SDLActivity.mSingleton.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
			else if(enabled < 0)
			{
				SDLActivity.mSingleton.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 1000;
	}

	public static int jni_getTimeZoneOffset()
	{
		try
		{
			Date currentDate = new Date();

			// The offset in milliseconds at the current instant, including daylight saving; UTC+2
			// gives 7200000. Any failure gives 0.
			return SDLMain.getTimeZone().getOffset( currentDate.getTime() );
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public static String jni_getReferral()
	{
		try
		{
			return EventCall.GetRef();
		}
		catch(Exception e)
		{
			return "";
		}
	}

	public static String jni_getPushID()
	{
		String registrationId;
		try
		{
			registrationId = GCMRegistrar.getRegistrationId(SDLActivity.mSingleton);
			IntLog.d("REF", "Got APID: " + registrationId);
		}
		catch(Exception e)
		{
			// An empty string stands for no registration when the registrar throws.
			registrationId = "";
		}
		return registrationId;
	}

	public static String jni_getBundleName()
	{
		return "com.elravo.kingdom";
	}

	public static String jni_getDeviceRegInfo()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager)SDLActivity.mSingleton.getSystemService(Context.TELEPHONY_SERVICE);

			tm.getDeviceId();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		DisplayMetrics mDisplayMetrics = new DisplayMetrics();

		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		float xdpi  = mDisplayMetrics.xdpi;
		float ydpi  = mDisplayMetrics.ydpi;

		int X = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
		int Y = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();

		Date date = new Date();

		// An '&'-joined key=value string whose values are not URL-encoded. DISPLAY is the default
		// display's width x height in pixels, and referral_timestamp is the current time in
		// milliseconds.
		return "BOARD=" + Build.BOARD + "&BRAND=" + Build.BRAND + "&CPU_ABI=" + Build.CPU_ABI + "&DISPLAY=" + X + "x" + Y + "&FINGERPRINT=" + Build.FINGERPRINT + "&xdpi=" + xdpi + "&ydpi=" + ydpi + "&referral_id=" + EventCall.GetRef() + "&referral_timestamp=" + date.getTime() + "&IMEI=zzz3";
	}

	public static String jni_getCurrentLocaleInfo()
	{
		try
		{
			IntLog.d("MC_dev", "Locale: getting info");
			String locale = Locale.getDefault().getLanguage();
			IntLog.d("MC_dev", "Locale: got locale " + locale );
			String country = Locale.getDefault().getCountry();
			IntLog.d("MC_dev", "Locale: got country " + country );
			// Starts with '&' so it can be appended to an existing query, for example
			// "&loc_lang=en&loc_country=US".
			String append = "&loc_lang=" + locale + "&loc_country=" + country;
			IntLog.d("MC_dev", "Locale: out " + append );
			return append;
		}
		catch(Exception e)
		{
			return "";
		}
	}

	public static String jni_getCurrentLocale()
	{
		try
		{
			IntLog.d("MC_dev", "Locale: getting locale");
			String locale = Locale.getDefault().getLanguage();
			IntLog.d("MC_dev", "Locale: got locale " + locale );
			// Keeps the part before any '_' and lower-cases it.
			String[] parts = locale.split("\\_");
			return parts[0].toLowerCase();
		}
		catch(Exception e)
		{
			return "";
		}
	}

	public static String jni_getCurrentLanguageName()
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
			// A missing selection reads as 0, so the result is "en".
			int selectedLang = settings.getInt("selected_language", 0);
			return GetLanguageByID(selectedLang);
		}
		catch(Exception e)
		{
		}

		return "";
	}

	public static String jni_getEmails()
	{
		try
		{
			return AccountHelper.GetEmails();
		}
		catch(Exception e)
		{
			return "";
		}
	}

	public static String jni_getLanguageName()
	{
		try
		{
			return Locale.getDefault().getLanguage();
		}
		catch(Exception e)
		{
			return "";
		}
	}

	public static String jni_getBundleVersionCode()
	{
		String version = "";
		try
		{
			// versionCode as a decimal string; "" if the package info lookup fails.
			version = new Integer(ApiWrapper.getPackageInfo(SDLActivity.mSingleton.getPackageManager(), SDLActivity.mSingleton.getPackageName(), 0).versionCode).toString();
		}
		catch(Exception e)
		{
		}
		return version;
	}

	public static String jni_getBundleVersion()
	{
		String version = "";
		try
		{
			version = ApiWrapper.getPackageInfo(SDLActivity.mSingleton.getPackageManager(), SDLActivity.mSingleton.getPackageName(), 0).versionName;
		}
		catch(Exception e)
		{
		}
		return version;
	}

	public static String jni_getDeviceName()
	{
		return Build.DEVICE;
	}

	public static String jni_getDeviceManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public static String jni_getDeviceProduct()
	{
		return Build.PRODUCT;
	}

	public static String jni_getDeviceModel()
	{
		return Build.MODEL;
	}

	public static String jni_getSID()
	{
		return Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String jni_getSharedPrefsString(String preferenceName, String key)
	{
		SharedPreferences sharedPrefs;
		// An empty name selects the activity's own private preferences rather than a named file; a
		// missing key gives "".
		if(preferenceName.length() == 0)
		{
			sharedPrefs = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
		}
		else
		{
			sharedPrefs = SDLActivity.mSingleton.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		}

		return sharedPrefs.getString(key, "");
	}

	public static int jni_getXDPI()
	{
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Truncated to whole dots per inch; any failure gives 0.
			return (int)metrics.xdpi;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public static int jni_getYDPI()
	{
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			return (int)metrics.ydpi;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public static void jni_SetProcessPayments(boolean enable)
	{
		SDLActivity.processPayments = enable;
	}

	public static void jni_SetLogLevel(String level)
	{
		IntLog.SetLogLevel(level);
	}

	/**
	 * Each call starts a new thread. The request line holds the device ID, the stored guid if any,
	 * up to 32 money log records, and fixed sanity and action fields. It is XOR-encrypted,
	 * Base64-encoded, URL-encoded and sent as parameter a of a GET.
	 */
	public static void sendMoneyLog()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String requestLine = "sid=";

				String sid = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				requestLine += sid;

				try
				{
					SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
					String guid = settings.getString("MC_guid", null);
					if(guid != null)
					{
						requestLine += "&guid=";
						requestLine += guid;
					}
				}
				catch(Exception e)
				{
				}

				requestLine += "&list=";

				boolean firstEntry = true;

				// Stops at the first missing entry. Fields within a record and the records
				// themselves are both joined with '|', so each record adds four fields: two
				// records give "a1|v1|c1|t1|a2|v2|c2|t2".
				for (int i = 0; i < 32; i++)
				{
					MoneyLog.FileDBRecord record = SDLActivity.moneyLog.getEntry(i);

					if(record==null)
						break;

					if(!firstEntry)
						requestLine += "|";

					requestLine += record.action;
					requestLine += "|";
					requestLine += record.value;
					requestLine += "|";
					requestLine += record.cost;
					requestLine += "|";
					requestLine += record.time;

					firstEntry = false;
				}

				requestLine += "&sanity=1";
				requestLine += "&action=cb_purchase";

				byte[] finalrequest = SDLMain.encrypt( requestLine, "XOR_KEY_PLACEHOLDER");

				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet("http://game-server.example/rcv.php?a=" + URLEncoder.encode(SDLMain.encode64(finalrequest)));

				try
				{
					HttpResponse response = httpclient.execute(request);

					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

					response.getEntity().writeTo(byteStream);
					byte[] byteArray = byteStream.toByteArray();

					String answer = new String( );

					// Each response byte becomes one char, so the answer is compared byte for byte
					// with the ASCII words below.
					for (int i = 0; i < byteArray.length; i++)
					{
						answer += (char)byteArray[i];
					}

					// Logged to Flurry with the unencrypted request line whenever a response
					// arrives, whatever its text.
					FlurryAgent.logEvent("cb_purchase", SDLActivity.GetMapFromURL( requestLine ));

					// Only an "OK" or "FAIL" answer calls removeEntries(32). Any other answer, or
					// a network exception, leaves the log as it is for the next send.
					if(answer.equals("OK") || answer.equals("FAIL"))
					{
						SDLActivity.moneyLog.removeEntries(32);
					}
				}
				catch (ClientProtocolException e)
				{
					IntLog.d("MC_dev", "ClientProtocolException");
				}
				catch (IOException e)
				{
					IntLog.d("MC_dev", "IOException");
				}
			}
		}).start();
	}

	public static void helpRequest()
	{
		// The engine asks on its own thread; the portal is shown on the UI thread.
		SDLActivity.mSingleton.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The null check covers calls made before gameLoaded has created funHelper.
				if(SDLActivity.mSingleton.funHelper != null)SDLActivity.mSingleton.funHelper.ShowFunzay();
			}
		});
	}

	public static void helpNeighbour()
	{
		IntLog.d("MC_dev", "helpNeighbour request");
		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_COUPONGET_REQUEST, "");
	}

	public static void savePicture(int pixels[], int width, int height)
	{
		// pixels holds ARGB ints row by row and needs at least width * height entries. The bitmap
		// is kept for postPicture and for the "me/photos" request in jni_FBMakeRequest.
		picture = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	public static void postPicture(int type)
	{
		// Only type 0 does anything. The JPEG at quality 100 goes to Pictures/rtk.jpg on external
		// storage, or to Download/rtk.jpg if the first stream cannot be opened. picture must
		// already have been set by savePicture.
		if(type == 0)
		{
			File sdCard = Environment.getExternalStorageDirectory();

			// Write image to the Pictures folder
			try
			{
				picture.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(sdCard.getAbsolutePath() + "/Pictures/" + "rtk.jpg"));
			}
			catch (FileNotFoundException e)
			{
				// Fall back to the Download folder
				try
				{
					picture.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(sdCard.getAbsolutePath() + "/Download/" + "rtk.jpg"));
				}
				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	static public FileOutputStream os;
	public static void logString(String msg)
	{
		// Does nothing until os is assigned. msg is written in the platform default charset with
		// no line ending added.
		if(msg == null || os == null )
		{
			return;
		}

		byte[] buffer = msg.getBytes();

		try
		{
			os.write( buffer );
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void removeSaveFiles(String profile)
	{
		// Deletes both the current save and its .binprev copy. An empty profile targets save.bin;
		// a named one targets save_<profile>.bin, so "p2" gives save_p2.bin.
		if(profile.length() > 0)
		{
			SDLActivity.mSingleton.deleteFile("save_"+profile+".bin");
			SDLActivity.mSingleton.deleteFile("save_"+profile+".binprev");
		}
		else
		{
			SDLActivity.mSingleton.deleteFile("save.bin");
			SDLActivity.mSingleton.deleteFile("save.binprev");
		}
	}

	// Reads a chunk from a registered pack file
	static public byte[] fetchPackData(int offset, int length, int packfile) throws IOException
	{
		// Only types 1 and 2 are valid, and each must have been registered by registerPackFile.
		if(blobs == null || (packfile != 1 && packfile != 2) || blobs[packfile-1] == null)
		{
			IntLog.e("RTK_blob", "fetchPackData() There is no resource file descriptor for type " + packfile);
			throw new IOException();
		}

		if( blobs[packfile-1].file == null )
		{
			blobs[packfile-1].file = new RandomAccessFile(blobs[packfile-1].name, "r");
		}

		byte[] data = new byte[length];

		// Data starts after the header plus 20 more bytes: headerSize 100 and offset 5000 seek to
		// 5120. readFully throws EOFException when fewer than length bytes remain. Seek and read
		// share one file pointer per pack, so they must not interleave with another read of the
		// same pack.
		blobs[packfile-1].file.seek( blobs[packfile-1].headerSize + 20 + offset );
		blobs[packfile-1].file.readFully( data );

		return data;
	}

	///////////////////////////////
	// Game info helpers
	static public void mcRequestBuildingInfo(int buildingID)
	{
		IntLog.d("MC_dev", "Requested building info: " + buildingID);
		BuildingDownloader.GetBuildingInfo(buildingID);
	}

	static public void mcRequestBuildingImage(String buildingImage)
	{
		IntLog.d("MC_dev", "Requested building image: " + buildingImage);
		BuildingDownloader.GetBuildingImage(buildingImage);
	}

	public static void mcLoadStep(int step)
	{
		CrashStats.LoadStepNow(step);
	}

	///////////////////////////////
	// Facebook
	static public native void FBMakeRequestFinished(String requestType, int responseType, int param);
	static public native void FBReauthWithPermissionFinished(String extendedPermission, int cb);
	static public native void FBDidSignIn(int success);

	//////////////////////////////
	// Twitter settings
	public static int mcViralBridge(int grp, int param)
	{
		// Group 0 with a nonzero param checks the saved Twitter token. It returns 1 when
		// authorization is enabled, and 0 otherwise, including when tokens are missing or an
		// exception occurs.
		if(grp == 0 && param != 0)
		{
			try
			{
				String token = SDLActivity.mSingleton.prefTwitter.getString("accessToken", null);
				String secret= SDLActivity.mSingleton.prefTwitter.getString("accessTokenSecret", null);
				AccessToken aToken = new AccessToken(token,secret);
				SDLActivity.mSingleton.mTwitter.setOAuthAccessToken(aToken);
				if (SDLActivity.mSingleton.mTwitter.getAuthorization().isEnabled())
					return 1;
			}
			catch(Exception e)
			{
				return 0;
			}
		}

		// Group 1 with param 1 starts login on the UI thread and returns 0 at once. The request
		// token is fetched only once and kept in mReqToken; the dialog is the window size less 10
		// by 5 pixels.
		if(grp == 1 && param == 1)
		{
			SDLActivity.mSingleton.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						IntLog.i("SDL", "Request App Authentication");
						if (SDLActivity.mSingleton.mReqToken==null)
						{
							SDLActivity.mSingleton.mReqToken = SDLActivity.mSingleton.mTwitter.getOAuthRequestToken("http://auth.success.example/");
						}

						IntLog.i("SDL","Starting Webview to login to twitter");

						int w = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth() - 10;
						int h = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight() - 5;
						SDLActivity.mSingleton.new TwitterLoginDialog(SDLActivity.mSingleton, SDLActivity.mSingleton.mReqToken.getAuthorizationURL(), w, h).show();
					}
					catch(TwitterException e)
					{
						IntLog.w("SDL", "Twitter Login error, try again later "+ e.getMessage() );
					}
				}
			});
		}
		return 0;
	}

	public static void billingReceived()
	{
		SDLActivity.mSingleton.mItemObserver.received = true;
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	// Billing
	//
	public static void billingRequest(int itemId, int mSocialLevel, int frndsSoc, int frndsDB, int socSetting, int helpedToday, int helpsToday, int helpsSavedToday, int instantBuild, int chest)
	{
		String name = "com.elravo.kingdom.";
		// MC: new items ids
		if(itemId < 10)
		{
			// Maps the engine's item ID to a store product ID under the package prefix. IDs 0-4
			// give crys0-crys4 and 5-9 give gold5-gold9. IDs 10-14 count down, 10 giving crys4ruby
			// and 14 crys0ruby, and 15-19 give gold9ruby down to gold5ruby. IDs 20-29 and 30-39
			// count up with "saph" and "mult", so 27 gives gold7saph.
			name = itemId < 5 ? "com.elravo.kingdom." + "crys" + (itemId) : "com.elravo.kingdom." + "gold" + (itemId);
		}
		else if(itemId >= 10 && itemId < 20)
		{
			name = itemId < 15 ? "com.elravo.kingdom." + "crys" + (4-(itemId-10)) +  "ruby" : "com.elravo.kingdom." + "gold" + (9-(itemId - 15)) + "ruby";
		}
		else if(itemId >= 20 && itemId < 30)
		{
			name = itemId < 25 ? "com.elravo.kingdom." + "crys" + (itemId-20) +  "saph" : "com.elravo.kingdom." + "gold" + (itemId - 20) + "saph";
		}
		else if(itemId >= 30 && itemId < 40)
		{
			name = itemId < 35 ? "com.elravo.kingdom." + "crys" + (itemId-30) +  "mult" : "com.elravo.kingdom." + "gold" + (itemId - 30) + "mult";
		}
		else
		{
			String add = "";
			// IDs 50-79 are shifted back to 40-49 and tagged ruby, saph or mult. Then 40, 41, 45
			// and 46 give crys5, crys6, gold10 and gold11 plus the tag and "next", so 51 becomes
			// 41 and "crys6rubynext". Any other ID leaves only the bare prefix.
			if(itemId >= 50 && itemId < 60)
			{
				 itemId -= 10;
				 add = "ruby";
			}
			else if(itemId >= 60 && itemId < 70)
			{
				 itemId -= 20;
				 add = "saph";
			}
			else if(itemId >= 70 && itemId < 80)
			{
				 itemId -= 30;
				 add = "mult";
			}

			if(itemId == 40)		name = "com.elravo.kingdom." + "crys5"+add+"next";
			else if(itemId == 41)	name = "com.elravo.kingdom." + "crys6"+add+"next";
			else if(itemId == 45)	name = "com.elravo.kingdom." + "gold10"+add+"next";
			else if(itemId == 46)	name = "com.elravo.kingdom." + "gold11"+add+"next";
		}
		// Eight numbers separated by ';', then "waschest" when chest is 1 or "nochest" otherwise,
		// for example "3;10;8;1;0;2;2;0;nochest".
		String developerPayload = ""+mSocialLevel+";"+frndsSoc+";"+frndsDB+";"+socSetting+";"+helpedToday+";"+helpsToday+";"+helpsSavedToday+";"+instantBuild+";"+(chest == 1 ? "waschest" : "nochest");
		IntLog.d("MC_dev", "billingRequest: developer payload - " + developerPayload + "(item " + name + ")");

		IntLog.d("MC_dev", "name req: " + name);

		// If the request cannot be started, the engine is told through mcNativeBiling(1, 0, 0, 0,
		// 0).
		if(!SDLActivity.mNewBilling.RequestItem(name,developerPayload))
		{
			SDLMain.mcNativeBiling(1,0,0,0,0);
		}
	}

	public static void logCBPurchase(int offerPos, int itemPos, int cost, int time)
	{
		// The purchase is stored first and then the whole log is sent, so any earlier unsent
		// entries go out with it.
		SDLActivity.moneyLog.insert(offerPos, itemPos, cost, time);

		SDLMain.sendMoneyLog();
	}

	public static void playerItems(String json)
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_items", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Stores the JSON text as it is under MC_items, without parsing it.
			editor.putString("MC_items", json);
			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void playerLevelInfo(int exp, int level, int gd, int cb, int lumber, int rocks, int food, int planks, int stones, int meat, int sausage, int oil, int earned, int spent, String bisrating, String armyrating)
	{
		try
		{
			// Snapshot of the player's resources and ratings in MyCountry_level; commit writes all
			// the keys together.
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("MC_level", level);
			editor.putInt("MC_exp", exp);
			editor.putInt("MC_gd", gd);
			editor.putInt("MC_cb", cb);
			editor.putInt("MC_lumber", lumber);
			editor.putInt("MC_rocks", rocks);
			editor.putInt("MC_food", food);
			editor.putInt("MC_planks", planks);
			editor.putInt("MC_stones", stones);
			editor.putInt("MC_meat", meat);
			editor.putInt("MC_sausage", sausage);
			editor.putInt("MC_oil", oil);
			editor.putInt("MC_earned", earned);
			editor.putInt("MC_spent", spent);
			editor.putString("MC_bisrating", bisrating);
			editor.putString("MC_armyrating", armyrating);

			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void playerLevelInfo2(int exp, int level, String player_info)
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("MC_level", level);
			editor.putInt("MC_exp", exp);
			editor.putString("MC_playerinfo", player_info);

			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// funHelper is null until gameLoaded creates it.
		if(SDLActivity.mSingleton.funHelper != null)SDLActivity.mSingleton.funHelper.SetLevel(level);
	}

	public static void paymentSetRequest(int reqUrGold, int itemId, int offerId, int socialLevel, int verboseLevel)
	{
		SDLActivity.paymentSetRequest(reqUrGold, itemId, offerId, socialLevel, verboseLevel);
	}

	public static void levelUpEvent(int level)
	{
		ElteNix.levelUp(level);

		ReferralHelper.OnLevelUpEvent(level);

		IntLog.d("gistat", "levelUp " + level);

		SDLActivity.mSingleton.mFB.LogLevelUp(level);
	}

	public static void payForItem(String name, int cost, int offerId, int itemId)
	{
		String json = "";
		IntLog.d("payitem", "Pay request: " + name + " type: " + cost + " amount: 1" + " code: " + offerId + " amount: 1" + " json: " + json);

		// Example: cost 50, offer 3 and item 7 give "OFFER_REQUEST_50_3_7". A request that cannot
		// start is reported as in billingRequest.
		String developerPayload = "OFFER_REQUEST_"+cost+"_"+offerId+"_"+itemId;

		if(!SDLActivity.mNewBilling.RequestItem(name,developerPayload))
		{
			SDLMain.mcNativeBiling(1,0,0,0,0);
		}
	}

	public static native void mcFinishBonuses();

	public static void pushNotification(String text,  int minutes)
	{
		IntLog.d("MC_dev", "pushNotification from game: " + text + " after: " + minutes);
		StatusBarNotifications.SendNotification(text, minutes);
	}

	//MC: pack read

	public static void registerPackFile(String name, int type, int headerSize)
	{
		// Both slots are created on the first call, even for an unknown type; types other than 1
		// and 2 are then ignored. Registering a type again replaces its descriptor, and the new
		// one opens its file on first read.
		if(blobs == null)
			blobs = new BlobDescriptor[2];

		if(type == 1 || type == 2)
		{
			blobs[type - 1] = new BlobDescriptor(name, headerSize);
			return;
		}
	}

	public static void RegisterMainDesc()
	{
		try
		{
			// load description file
			InputStream fileIs = SDLActivity.manager.open("data/res_desc.bin", AssetManager.ACCESS_BUFFER);
			// The whole asset is read in one call into a buffer sized by available(), then
			// registered with packfile 0.
			byte[] fileBuf = new byte[fileIs.available()];
			fileIs.read(fileBuf);
			IntLog.d("MC_dev", "Registering description file");
			SDLMain.registerDesc(fileBuf, 0);
			fileIs.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static void RegisterDescFile()
	{
		IntLog.d("MC_dev", "RegisterDescFile called");
		// Asks the engine to save and exit, and sets isSaveRestart so run() restarts the game once
		// nativeInit returns.
		SDLMain.mcSaveReplacedExit();
		isSaveRestart = true;
		g_GettingSaveInProgress = false;
		SDLActivity.mSingleton.mSDLThread = null;
	}

	public static void loadFile(String name, int file_from, int compressed, int offset, int size)
	{
		// The engine asks for a file by name and receives its bytes through fetchFile; on failure
		// nothing is delivered and only a log line is written. file_from 1 reads a gzip-compressed
		// app-private file; other values try the sources below in order.
		if(file_from == 1)
		{
			IntLog.d("MC_dev", "loadFile: trying to load (local file) " + name);

			try
			{
				InputStream fileIs = SDLActivity.mSingleton.openFileInput(name);
				byte[] fileBuf = new byte[fileIs.available()];
				fileIs.read(fileBuf);
				fileIs.close();

				// Local files are always gunzipped; a file that is not gzip data fails with an
				// IOException and is not delivered.
				GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(fileBuf));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] inBuf = new byte[512];
				int length;
				while((length = gzipInputStream.read(inBuf)) > 0)
				{
					out.write(inBuf, 0, length);
				}
				byte[] access = out.toByteArray();

				if(gzipInputStream != null)gzipInputStream.close();
				if(out != null)out.close();

				fetchFile(access);

				IntLog.d("MC_dev", "loadFile: success with (local file) " + name);
			}
			catch(FileNotFoundException e)
			{
				IntLog.d("MC_dev", "loadFile: an error (local file) " + name);
				e.printStackTrace();
			}
			catch(IOException e)
			{
				IntLog.d("MC_dev", "loadFile: an error (local file) " + name);
				e.printStackTrace();
			}
			return;
		}
		else
		{
			try
			{
				// prefer a downloaded update (up_ file) if present
				{
					try
					{
						// find if up_ file exists
						String itemNice = name.split("\\/")[1];
						// The update file is named after the second path segment, so
						// "data/map.bin" looks for up_map.bin. A name without '/' throws here, and
						// the catch below falls back to the normal sources.
						String fileName = "up_" + itemNice;
						File sourceFile = SDLActivity.mSingleton.getFileStreamPath(fileName);

						if(sourceFile.exists())
						{
							if(failedUpdateVersions == null)
							{
								// The failed-version list is read once and cached in
								// failedUpdateVersions; "12,15" becomes {12, 15}.
								SharedPreferences mysettings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
								String failed_versions = mysettings.getString("failed_versions", "");
								String[] strVersions = failed_versions.split("\\,");
								failedUpdateVersions = new int[strVersions.length];
								for(int i = 0; i < strVersions.length; i++) {
									if (!strVersions[i].isEmpty()) {
										failedUpdateVersions[i] = Integer.parseInt(strVersions[i]);
										IntLog.d("MCdev2", "Ignoring version: " + failedUpdateVersions[i]);
									}
								}
								IntLog.d("MCdev2", "Loaded ignored versions: " + failed_versions);
							}
							IntLog.d("MCdev2", "Loading updated file: " + sourceFile);
							// it does
							InputStream fIS = SDLActivity.mSingleton.openFileInput(fileName);
							// The first four bytes hold the update's version, read big-endian.
							int fileVer = AutoUpgrade.ReadInt(fIS);
							boolean ignoredVersion = false;
							if(failedUpdateVersions != null)
							{
								for(int h = 0; h < failedUpdateVersions.length; h++)
								{
									if(failedUpdateVersions[h] == fileVer)
									{
										ignoredVersion = true;
									}
								}
							}
							// The update is used only when it is newer than the built-in
							// SYSTEM_VERSION and not listed as failed; fetchFile receives the
							// bytes after the version.
							if(fileVer > AutoUpgrade.SYSTEM_VERSION && !ignoredVersion)
							{
								// new version
								int totalSize = fIS.available();
								// After the version has been read, available() gives the remaining
								// length, and the content is read in one call.
								IntLog.w("MCdev2", "Size of file " + totalSize);
								byte[] fileBuf = new byte[totalSize];
								fIS.read(fileBuf, 0, totalSize);
								fetchFile(fileBuf);
								fIS.close();

								return;
							} else {
								// old version
								fIS.close();
							}
						}

					} catch (Exception e) {
						IntLog.w("MCdev2", "loadFile: fail while loading updated file" + e.toString());
						// use default file
					}
				}

				// compressed is a bit set. 0x40 reads from pack 1 and 0x20 from pack 2 at offset
				// and size, with pack 2 winning if both are set; 0x01 marks gzip data.
				if(compressed != 0 )
				{
					ByteArrayOutputStream out = null;
					InputStream  fileIs       = null;

					{
						byte[] packdata = null;

						if((compressed & 0x40) != 0)
						{
							packdata = fetchPackData(offset, size, 1);
						}

						if((compressed & 0x20) != 0)
						{
							packdata = fetchPackData(offset, size, 2);
						}

						// With 0x01 set, the pack bytes are gunzipped, or the asset itself when no
						// pack bit is set; 0x41 inflates a chunk of pack 1.
						if((compressed & 0x01) != 0)
						{
							if(packdata != null)
							{
								fileIs = new GZIPInputStream(new ByteArrayInputStream( packdata ));
							}
							else
							{
								fileIs = new GZIPInputStream(SDLActivity.manager.open(name, AssetManager.ACCESS_BUFFER));
							}

							int length;
							out = new ByteArrayOutputStream();
							byte[] inBuf = new byte[65536];

							while((length = fileIs.read(inBuf)) > 0)
							{
								out.write(inBuf, 0, length);
							}

							byte[] access = out.toByteArray();
							fetchFile(access);

							if(fileIs != null)fileIs.close();
							if(out != null)out.close();

							return;
						}

						// otherwise
						if(packdata != null)
						{
							// Pack data without 0x01 is delivered as it is. Nonzero compressed
							// values with no pack bit and no 0x01 fall through to the paths below.
							fetchFile(packdata);
							return;
						}
					}
				}

				// load fonts from the system path directly
				try
				{
					// check if fonts folder
					if(name.indexOf("/system/fonts/") != -1)
					{
						// Names under /system/fonts/ are read from the device file system instead
						// of the assets; any failure falls back to opening the name as an asset.
						IntLog.d("MC_dev", "loadFile FONTS: " + name);
						File pathForFont = new File( name );
						if(pathForFont != null )
						{
							FileInputStream x = new FileInputStream(pathForFont);
							int fontSize = x.available();
							byte[] fileBuf = new byte[fontSize];
							x.read(fileBuf);
							IntLog.d("MC_dev", "loadFile FONTS: size " + fontSize);
							fetchFile( fileBuf );
							x.close();
							return;
						}
					}
				}
				catch(Exception e) {
					// fall back to the asset
					IntLog.d("MC_dev", "loadFile: fail FONTS" + e.toString());
				}

				// load if not compressed
				InputStream fileIs = null;

				// Default path: the asset is delivered without decompression.
				fileIs = SDLActivity.manager.open(name, AssetManager.ACCESS_BUFFER);
				byte[] fileBuf = new byte[fileIs.available()];
				fileIs.read(fileBuf);
				fetchFile(fileBuf);
				fileIs.close();
			}
			catch(IOException e)
			{
				// Also reached when fetchPackData rejects an unregistered pack or the asset does
				// not exist.
				Log.w("SDL", "loadFile: an error " + name );
				e.printStackTrace();
			}
		}
	}

	public static int saveExists(String filename)
	{
		// Any name containing "maps/" counts as a bundled map and gives 0; otherwise the result is
		// 1 only for an existing, non-empty file in the app's private directory.
		if(filename.contains("maps/"))
		{
			IntLog.v("SDL", "saveExists: default map is not a save");
			return 0;
		} else {
			File file = SDLActivity.mSingleton.getFileStreamPath(filename);
			boolean b = file.exists() && ApiWrapper.length(file) > 0 ? true : false;
			if ( b )
			{
				IntLog.v("SDL", "saveExists: save exists");
				return 1;
			}
			IntLog.v("SDL", "saveExists: file doesn't exist");
			return 0;
		}
	}

	public static void backupOldSave(int ver)
	{
		// Copies save.bin to save_v<ver>.bin, replacing any earlier backup of that version; ver 3
		// gives save_v3.bin. An empty current save is not copied, so it cannot replace an existing
		// backup.
		File file = SDLActivity.mSingleton.getFileStreamPath("save.bin");
		if(ApiWrapper.length(file) == 0)
		{
			IntLog.d("MC_dev", "backupOldSave: current save is 0 bytes, backup will not be performed");
		}
		else
		{
			try
			{
				IntLog.d("MC_dev", "Preparing to backup old save");
				InputStream fileIs = SDLActivity.mSingleton.openFileInput("save.bin");
				long total = ApiWrapper.length(file);
				// The length is cast to int, and the buffer is filled with a single read.
				int size = (int)total;
				byte[] fileBuf = new byte[size];
				fileIs.read(fileBuf);
				fileIs.close();

				// now save data into the backup file
				String tmpName = "save_v" + ver + ".bin";

				try
				{
					SDLActivity.mSingleton.deleteFile(tmpName);
				}
				catch(Exception e) {}

				FileOutputStream fout = SDLActivity.mSingleton.openFileOutput(tmpName, Context.MODE_PRIVATE);
				IntLog.d("MC_dev", "Created old save version backup " + tmpName);

				fout.write(fileBuf);
				// Flush
				fout.flush();
				// Close
				fout.close();
				IntLog.d("MC_dev", "Saved old save version backup");
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//

	public static native void registerEnv();

	public static native void registerDesc(byte[] data, int packfile);

	public static native void fetchFile(byte[] data);

	public static native boolean mcCanShowOffers();

	public static void showOffers()
	{
		// Offers are shown only when the "offerwall_enable" flag is 1.
		if(OfferwallMoneyEnabled() == false)
		  {return;}

		SDLActivity.showOffers();
	}

	public static native void mcUpdateCalendar(int day, int month, int year);

	public static native void mcNativeTouch(int id, float x, float y, float pressure, int action );

	public static native void  mcNativeBiling(final int result, final int dollar_int, final int dollar_cent, final int cb, final int itemId);

	public static native void  mcNativeCloseWindow();

	public static native void  mcOnTextInput(String str);

	public static native void  mcSetLanguage(int lang_id, int selected);

	public static native void  mcSetThousandsDelimeter(int delim);

	public static native void  mcSetAvailableLanguage(int add_lang_id);

	public static native void  mcFullPauseEvent(int pause);

	public static native void mcPauseEvent(int pause);

	public static native void  mcRenderSuspend();

	public static native void  mcRenderRestore();

	public static native void mcBonusesAdded();

	public static native void mcSetSoundMutedState(int muted);

	public static native void mcSetMusicMutedState(int muted);

	public static native void mcAskToSaveOnline();

	public static native void mcShareCoupon( int levelNeeded, int aidBuildGuid );

	public static native void mcClosedPost();

	public static native void mcSetFacebookToggleState(int value);

	public static native void mcSetTwitterToggleState(int value);

	public static native void mcScreenEvent(int code);

	public static native void mcResize(int x, int y);

	// Splits the GUID into its low and high bytes
	public static void mcUpdateFriendStatus(long inGUID, int flags)
	{
		// Passes bits 0-7 and bits 16-23 of the GUID; 0x00AB12CD gives 0xCD and 0xAB.
		mcSetFriendStatus((int)(inGUID & 0xFF), (int)(inGUID >> 16 & 0xFF), flags);
	}

	public static native void mcLoadedDataOrImage(int guid);

	public static native void mcSetGUID(int value1, int value2);

	public static native void mcSetBonus(int bonus,  int value1);

	public static native void mcPayedForItem(String name, int cost, int amount);

	public static native void mcSetVisitingName(String name);

	public static native void mcSetFriendCount(int value);

	public static native void mcSetFriendStatus(int friend_status, int limit_status, int friend_count);

	public static native void mcSetFlags(int type, int value );

	public static void mcSetFlag(int flag, int value)
	{
		// Each known flag has its own check, and all other flags are ignored. Flag 5 invalidates
		// the account token and logs out; 7 and 8 store counters on SDLActivity; 10 saves the
		// level unless block_save_send is on; 11 starts the native update thread; 12 passes the
		// value on as the Facebook score.
		if(flag == 5)
		{
			MCAccountManager.getInst().InvalidateToken();
			MCAccountManager.getInst().LogOut();
		}
		if(flag == 7)
		{
			SDLActivity.mPresentsCount = value;
		}
		if(flag == 8)
		{
			SDLActivity.mCityType = value;
		}
		if(flag == 10 && !BlockSaveSendEnabled())
		{
			try
			{
				// Writes the same MC_level key that getPlayerLevel reads.
				SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("MC_level", value);
				editor.commit();
			}
			catch(Exception e) {}
			IntLog.d("gauth", "Game level upped to "+value);
		}
		if(flag == 11)
		{
			IntLog.d("gauth", "Got 11 flag, sending update");
			runUpdateThread();
		}
		if(flag == 12)
		{
			IntLog.d("gauth", "Got stars: "+value);
			FacebookFriendsFinder.SetFacebookScore(value);
		}
	}

	public static native void mcSetUpdateProgress(int percent );

	public static native void mcSetNotificationsEnabled(int enabled);

	public static native void mcAddAttr(int netID, int attr1, int keyPtr, String val1, String val2 );

	public static native void mcAddAction(int netID, int params );

	public static native void mcSetUpgradeState(int state);

	public static native void mcGotoFriend(long friendUID, int gotoGame);

	public static native void mcAttackFriend(long friendUID, int gotoGame);

	public static void mcCallLoginChineese()
	{
	}

	public static native void onRestartGame();

	public static native void runUpdateThread();

	public static native void mcSaveReplacedExit();

	static public String mLastOnlineAccount = "";

	public static void setLastGUID(int visitGUIDhi, int visitGUIDlo)
	{
		// hi fills the upper 32 bits and lo the lower 32. The mask stops a negative lo from
		// sign-extending over hi: hi 1 and lo -1 give 0x1FFFFFFFF instead of -1.
		mLastLoadedCityGUID = ((long)visitGUIDhi << 32) | (visitGUIDlo & 0xFFFFFFFFL);
	}

	public static void setLastOnlineAccount( String AccountName){
		IntLog.d("MC_dev", "Last online account name: "+AccountName);
		mLastOnlineAccount = AccountName;
	}

	public static int isLowPerformanceDevice()
	{
		// Returns 1 only when the primary ABI is exactly "armeabi"; every other ABI gives 0.
		if(android.os.Build.CPU_ABI.equals("armeabi"))
		{
			return 1;
		} else {
			// is armv7
			return 0;
		}
	}

	public static void gameLoaded()
	{
		IntLog.d("MC_dev", "gameLoaded");
		SDLActivity.playerLevelInfo();

		SDLActivity.mSingleton.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each call builds a new FunHelper on the UI thread, replacing any earlier one.
				// Methods that check funHelper for null skip their work until this has run.
				SDLActivity.mSingleton.funHelper = new FunHelper( SDLActivity.mSingleton);

				SDLActivity.mSingleton.funHelper.PushView();
				if(SDLActivity.mSingleton.funHelper != null)SDLActivity.mSingleton.funHelper.SetPushNotif(true);
			}
		});
	}

	//Invite friends popup and Feed request Facebook
	public static void jni_FBMakeDialog(String method, String params, int reqIndex)
	{
		Bundle bm = SDLActivity.GetBundleFromURL(params);

		// params is a URL-style query turned into a Bundle; method names other than these two are
		// ignored.
		if(method.equals("MakeDialogFeed"))
		{
			SDLActivity.mSingleton.mFB.ShowFeedDialog(bm, reqIndex);
		}
		else if(method.equals("MakeDialog"))
		{
			SDLActivity.mSingleton.mFB.ShowRequestDialog(bm, reqIndex);
		}
	}

	public static void  jni_FBMakeRequest(String method, String params, String httpMethod, int eventCode)
	{
		IntLog.d("FB_inteface", "jni_FBMakeRequest: "+method);
		Bundle bm = SDLActivity.GetBundleFromURL(params);
		// Photo posts upload the bitmap saved by savePicture rather than data from params.
		if(method.equals("me/photos"))
		{
			SDLActivity.mSingleton.mFB.PublishPhoto(picture, bm,eventCode);
		}
		else
		{
			SDLActivity.mSingleton.mFB.MakeAPICall(method, bm, httpMethod, eventCode);
		}
	}

	public static void jni_FBReauthWithPermission(String permission)
	{
		SDLActivity.mSingleton.mFB.ReauthWithPermission(permission);
	}

	public static void  jni_LogCBSpent(String item, int cost, int buyCB)
	{
		SDLActivity.mSingleton.mFB.LogCBSpent(item, cost, buyCB);
	}

	public static int  jni_IsConnectedToFB()
	{
		return(SDLActivity.mSingleton.mFB.IsLoggedToFB() == true ? 1 : 0);
	}

	public static void  jni_LoginToFB(int onlyToken)
	{
		IntLog.d("MC_dev", "jni_LoginToFB: FB authorize and login: " + onlyToken);
		// Only the value 1 asks for the token alone.
		SDLActivity.mSingleton.mFB.LoginToFB(onlyToken == 1 ? true : false );
	}

	public static void jni_LogoutFromFB(int isFullLogout)
	{
		SDLActivity.mSingleton.mFB.Logout(isFullLogout);
	}

	public static int  jni_IsConnectedToTwitter()
	{
		try
		{
			// Same check as group 0 of mcViralBridge: the stored token and secret are set on the
			// client, and 1 is returned only when its authorization is enabled.
			String token = SDLActivity.mSingleton.prefTwitter.getString("accessToken", null);
			String secret= SDLActivity.mSingleton.prefTwitter.getString("accessTokenSecret", null);
			AccessToken aToken = new AccessToken(token,secret);

			SDLActivity.mSingleton.mTwitter.setOAuthAccessToken(aToken);

			if (SDLActivity.mSingleton.mTwitter.getAuthorization().isEnabled())
				return 1;
		}
		catch(Exception e)
		{
			return 0;
		}

		return 0;
	}

	public static void jni_getCustomFBID()
	{
		SDLActivity.mSingleton.mFB.GetCustomFBID();
	}

	public static void jni_OpenURL(String url)
	{
		IntLog.d("MC_dev", "trying to open url" + url);
		// An empty URL is ignored; a URL that no app can open is caught and logged.
		if(url.equals(""))
		{
			return;
		}
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			SDLActivity.mSingleton.startActivity(i);
		}
		catch(Exception e)
		{
			IntLog.d("MC_dev", "Exception on open: " + e);
			return;
		}
	}

	public static boolean LevelPaymentEnabled()
	{
		// Mode 0 is MODE_PRIVATE. The feature is on only when the stored value is exactly 1; the
		// default is 0.
		SharedPreferences mysettings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", 0);
		int value = mysettings.getInt("level_pay", 0);
		return value == 1 ? true : false;
	}

	public static boolean MoreGamesEnabled()
	{
		SharedPreferences mysettings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		int value = mysettings.getInt("more_games", 0);
		return value == 1 ? true : false;
	}

	public static boolean OfferwallMoneyEnabled()
	{
		SharedPreferences mysettings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		int value = mysettings.getInt("offerwall_enable", 0);
		return value == 1 ? true : false;
	}

	public static TimeZone getTimeZone()
	{
		TimeZone timezone = null;

		try
		{
			Configuration config = new Configuration();
			Settings.System.getConfiguration(SDLActivity.mSingleton.getContentResolver(), config);
			// Calendar.getInstance(Locale) uses the default time zone, so the locale read from the
			// system configuration does not change the zone returned; the fallback is also the
			// default zone.
			Calendar cal = Calendar.getInstance(config.locale);

			timezone = cal.getTimeZone();
		}
		catch(Exception e)
		{
			timezone = TimeZone.getDefault();
		}
		return timezone;
	}

	public static void sendFlurryRequest(final String eventName, final String data)
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// data is appended to "sid=...&guid=..." without a separator, so it must start
				// with '&' to form new parameters, for example "&level=5". The work runs on a new
				// thread and every failure is ignored.
				String requestLine = "";
				String sid = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				requestLine += "sid=";
				requestLine += sid;

				try
				{
					SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
					String guid = settings.getString("MC_guid", null);
					if(guid != null)
					{
						requestLine += "&guid=";
						requestLine += guid;
					}
				}
				catch(Exception e) {}

				try
				{
					IntLog.d("MC_dev", "Sending flurry event: [" + eventName+"] and data: " + data);
					IntLog.d("MC_dev", "flurry final request: "+requestLine+data);
					FlurryAgent.logEvent(eventName, SDLActivity.GetMapFromURL(requestLine + data));
				}
				catch(Exception e)
				{

				}
			}
		}).start();
	}


	public static void couponGetRequest(int sys, int w_god, int w_idx, int en_id, int oid, int bit_int)
	{
		SDLActivity.couponGetRequest(sys, w_god, w_idx, en_id, oid, bit_int);
	}

	public static void couponSetRequest(int sys, int w_god, int w_idx, int en_id)
	{
		SDLActivity.couponSetRequest(sys, w_god, w_idx, en_id);
	}

	public static void blogRequest(int cid, int sys, int w_god, int w_idx, int params)
	{
		IntLog.d("MC_dev", "Blog req1: " + params);
		SDLActivity.blogRequest(cid, sys, w_god, w_idx, params);
	}

	public static void textInputRequest(String text)
	{
		SDLActivity.mSingleton.textInputRequest(text);
	}

	public static void moreGamesRequest()
	{
		if(MoreGamesEnabled())
		{
			 SDLActivity.moreGamesRequest();
		}
	}

	public static void moreGamesRequestKorean()
	{
		SDLActivity.moreGamesRequestKorean();
	}

	// MC: obtain bool settings
	public static boolean GetSetting_Bool(final String name, final String section, final boolean defaultValue)
	{
		try
		{
			SharedPreferences mysettings;
			// An empty section name selects the activity's own preferences, as in every Setting
			// helper here; any failure returns defaultValue.
			if(section.equals(""))
				mysettings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				mysettings = SDLActivity.mSingleton.getSharedPreferences(section, Context.MODE_PRIVATE);

			return mysettings.getBoolean(name, defaultValue);
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	// write bool settings
	static public void SetSetting_Bool(String name, String stored, boolean value)
	{
		try
		{
			SharedPreferences mysettings;
			if(stored.equals(""))
				mysettings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				mysettings = SDLActivity.mSingleton.getSharedPreferences(stored, Context.MODE_PRIVATE);

			SharedPreferences.Editor mysettings_edit = mysettings.edit();

			mysettings_edit.putBoolean(name, value);
			mysettings_edit.commit();
		}
		catch(Exception e)
		{
		}
	}

	// MC: obtain int settings
	public static int GetSetting_Int(String name, String stored, int def)
	{
		try
		{
			SharedPreferences mysettings;
			if(stored.equals(""))
				mysettings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				mysettings = SDLActivity.mSingleton.getSharedPreferences(stored, Context.MODE_PRIVATE);

			return mysettings.getInt(name, def);
		}
		catch(Exception e)
		{
			   return def;
		}
	}

	// write int settings
	static public void SetSetting_Int(String name, String stored, int value)
	{
		try
		{
			SharedPreferences mysettings;
			if(stored.equals(""))
				mysettings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				mysettings = SDLActivity.mSingleton.getSharedPreferences(stored, Context.MODE_PRIVATE);

			SharedPreferences.Editor mysettings_edit = mysettings.edit();

			mysettings_edit.putInt(name, value);
			mysettings_edit.commit();
		}
		catch(Exception e)
		{
		}
	}

	public static void SetCurrentGameChapter(final int chapter, int fortCount)
	{
		// Achievement IDs for chapters 1 to 20, in order.
		final String achChapters[] =
		{
		"CgkI0tednfUEEAIQAQ",
		"CgkI0tednfUEEAIQAg",
		"CgkI0tednfUEEAIQAw",
		"CgkI0tednfUEEAIQBA",
		"CgkI0tednfUEEAIQBQ",
		"CgkI0tednfUEEAIQBg",
		"CgkI0tednfUEEAIQBw",
		"CgkI0tednfUEEAIQCA",
		"CgkI0tednfUEEAIQCQ",
		"CgkI0tednfUEEAIQCg",
		"CgkI0tednfUEEAIQCw",
		"CgkI0tednfUEEAIQDA",
		"CgkI0tednfUEEAIQDQ",
		"CgkI0tednfUEEAIQDg",
		"CgkI0tednfUEEAIQDw",
		"CgkI0tednfUEEAIQEA",
		"CgkI0tednfUEEAIQEQ",
		"CgkI0tednfUEEAIQEg",
		"CgkI0tednfUEEAIQEw",
		"CgkI0tednfUEEAIQFA"
		};

		IntLog.d("MC_dev", "SetCurrentGameChapter: " + chapter + " array pos = " + (chapter-1) );

		// Chapters 0 or below are ignored. Above 20 the index is out of range and the exception is
		// caught, so nothing is granted.
		if(chapter <= 0)
			return;

		try
		{
			PlayServiceHelper.GiveAchivementNow(achChapters[chapter-1]);
		}
		catch(Exception e)
		{
		}
	}

	public static int GetGameType()
	{
		// The literal package name does not contain ".sport", so this returns 0.
		if("com.elravo.kingdom".contains(".sport"))
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	public static native void SetCurrentLoggedUser(String fb_id_or_placeholder, int logged_fb);

	public static boolean BlockSaveSendEnabled()
	{
		SharedPreferences mysettings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		// True only when "block_save_send" is exactly 1.
		boolean flag = (1 == mysettings.getInt("block_save_send", 0));

		return flag;
	}

	public static int GetResetCount()
	{
		// Reset counting exists only in the regular namespace; other namespaces always read 0 and
		// never store anything.
		if(Consts.namespaceType != Consts.NamespaceType.NAMESPACE_REGULAR)
			return 0;

		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_Reset", Context.MODE_PRIVATE);
			int result = settings.getInt("MC_reset", 0);
			return result;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public static void AddResetCount()
	{
		if(Consts.namespaceType != Consts.NamespaceType.NAMESPACE_REGULAR)
		{
			return;
		}

		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_Reset", Context.MODE_PRIVATE);
			// Reads, increments and writes MC_reset, so the first call stores 1.
			int result = settings.getInt("MC_reset", 0);
			result++;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("MC_reset", result);
			editor.commit();
		}
		catch(Exception e)
		{
		}
	}


	/**
	 * Built by setLastGUID from two 32-bit halves.
	 */
	public static long mLastLoadedCityGUID = 0;

	// write string settings
	static public void SetSetting_String(String name, String stored, String value)
	{
		// An empty stored name selects the activity's own preferences; every failure is swallowed.
		try
		{
			SharedPreferences mysettings;
			if(stored.equals(""))
				mysettings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				mysettings = SDLActivity.mSingleton.getSharedPreferences(stored, Context.MODE_PRIVATE);

			SharedPreferences.Editor mysettings_edit = mysettings.edit();

			mysettings_edit.putString(name, value);
			mysettings_edit.commit();

			// Sync with support account
			if(SDLActivity.mSingleton.funHelper != null && name.equals("MC_guid"))
			{
				// Writing MC_guid also passes the new value to the support helper when it exists.
				SDLActivity.mSingleton.funHelper.SetSupportID(value);
			}
		}
		catch(Exception e)
		{
		}
	}

	public static String GetSetting_String(String name, String stored, String defaultValue)
	{
		// Falls back to defaultValue for a missing key or any failure.
		String str = defaultValue;
		try
		{
			SharedPreferences mysettings;
			if(stored.equals(""))
			{
				mysettings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			}
			else
				mysettings = SDLActivity.mSingleton.getSharedPreferences(stored, Context.MODE_PRIVATE);
			str = mysettings.getString(name, defaultValue);
			return str;
		}
		catch(Exception e)
		{
			return str;
		}
	}

	public static void RemoveSetting(String name, String stored)
	{
		try
		{
			SharedPreferences mysettings;
			if(stored.equals(""))
			{
				mysettings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			}
			else
			{
				mysettings = SDLActivity.mSingleton.getSharedPreferences(stored, Context.MODE_PRIVATE);
			}

			SharedPreferences.Editor mysettings_edit = mysettings.edit();
			mysettings_edit.remove(name);
			mysettings_edit.commit();
		}
		catch (Exception e) {}
	}

	public static String jni_getAllPrefsAsString(String preferenceName)
	{
		SharedPreferences sharedPrefs;
		// Unlike jni_getSharedPrefsString, an empty name selects "MyCountry_flags". Entries are
		// joined as key=value with '|' between them, in the map's iteration order, for example
		// "a=1|b=true".
		if(preferenceName.length() == 0)
		{
			sharedPrefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		}
		else
		{
			sharedPrefs = SDLActivity.mSingleton.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		}

		String retVal = "";
		Map<String, ?> entries = sharedPrefs.getAll();
		for(Map.Entry<String, ?> entry : entries.entrySet())
		{
			if(!retVal.equals(""))
				retVal += "|";

			retVal += entry.getKey() + "=" + entry.getValue().toString();
		}

		return retVal;
	}

	public static void OnItemBought(String itemName, int price, int type, int realMoneyFlag, String transactionID)
	{
		ElteNix.inGamePurchase(Integer.toString(price), itemName, type, realMoneyFlag, transactionID);
	}

	public static void sendTasks(byte[] tasksTaken, byte[] tasksCompleted, final int count, final int tasks, final int is_purchase, final String activeMaps, final int verbose, final int playerLevel)
	{
		// Each call starts a new thread that sends task statistics as an encrypted parameter a.
		// verbose 1 or 3 adds the taken and completed task bytes as t and c, and 2 or 3 adds
		// activeMaps as m; each is XOR-encrypted, Base64-encoded and URL-encoded on its own.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				IntLog.d("MC_dev", "sending tasks from java");
				String sid = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);

				String tsSID = "";
				{
					Date tmpDate = new Date();
					String ts = String.valueOf( tmpDate.getTime() );
					// ts is the current time in milliseconds.
					tsSID = "sid="+sid+"&ts="+ts+"&bytecount="+count+"&taskcount="+tasks+"&level="+playerLevel+"&sanity=1";
					if(is_purchase == 1)
					{
						tsSID += "&purchase=1";
					}
				}
				String requestLineSanity = tsSID;

				try {
					SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
					String guid = settings.getString("MC_guid", null);
					if(guid != null)
					{
						requestLineSanity += "&guid=";
						requestLineSanity += guid;
					}
				}
				catch(Exception e) {}

				IntLog.d("MC_dev", "sendTasks request: "+requestLineSanity);

				byte[] finalrequest = SDLMain.encrypt( requestLineSanity, "XOR_KEY_PLACEHOLDER");

				HttpClient httpclient = new DefaultHttpClient();

				String downloadURL = "http://game-server.example/tasks.php?a=" + URLEncoder.encode(SDLMain.encode64(finalrequest));

				if(verbose == 1 || verbose == 3)
				{
					byte[] encryptedTasksTaken = SDLMain.encrypt(tasksTaken, "XOR_KEY_PLACEHOLDER");
					byte[] encryptedTasksCompleted = SDLMain.encrypt(tasksCompleted, "XOR_KEY_PLACEHOLDER");

					String finalTasking = URLEncoder.encode(SDLMain.encode64(encryptedTasksTaken));
					String finalCompleting = URLEncoder.encode(SDLMain.encode64(encryptedTasksCompleted));

					downloadURL += "&t="+finalTasking+"&c="+finalCompleting;
				}

				if(verbose == 2 || verbose == 3)
				{
					byte[] encryptedMaps = SDLMain.encrypt( activeMaps, "XOR_KEY_PLACEHOLDER");
					String finalMaps = URLEncoder.encode(SDLMain.encode64(encryptedMaps));

					downloadURL += "&m="+finalMaps;
				}

				// All the data travels in the URL query; the POST carries no body.
				HttpPost request = new HttpPost(downloadURL);

				IntLog.d("MC_dev", "sendTasks: "+request);
				try
				{
					HttpResponse response = httpclient.execute(request);

					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

					response.getEntity().writeTo(byteStream);
					byte[] byteArray = byteStream.toByteArray();

					String answer = new String( );

					for (int i = 0; i < byteArray.length; i++)
					{
						answer += (char)byteArray[i];
					}
				}
				catch(ClientProtocolException e)
				{
					IntLog.d("MC_dev", "ClientProtocolException");
				}
				catch(IOException e)
				{
					IntLog.d("MC_dev", "IOException");
				}
			}
		}).start();
	}

	/**
	 * While true, run() skips nativeExit after nativeInit returns.
	 */
	static public boolean isRestarting = false;

	/**
	 * run() polls these flags in busy-wait loops; volatile makes writes from other threads visible
	 * to it.
	 */
	protected static volatile boolean mVideoEnded = false;
	protected static volatile boolean mSurfaceCreated = false;

	public static String URL_TO_CURRENT = "market://details?id=com.elravo.kingdom";
	public static String URL_TO_MAIN = "market://details?id=com.elravo.kingdom";
	/**
	 * Set by RegisterDescFile, and cleared by run() after it calls RestartGame.
	 */
	public static boolean isSaveRestart = false;

}

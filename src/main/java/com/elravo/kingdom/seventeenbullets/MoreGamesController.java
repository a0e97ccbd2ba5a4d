/*
 * Builds and shows a list of other games from a server response. updateMoreGames first records the
 * user-installed packages in mInstalledPackages and then posts a request. A successful reply goes
 * to handleMoreGames, which turns each entry into an AppInfo whose status comes from comparing the
 * served latestBuild with the installed versionCode. It then starts an IconDownloader that fetches
 * icons one by one into imageSoftCache. ListViewAdapter draws mPackageList with the cached icons,
 * and each row's button launches or opens the market. Outcomes and launches are reported to an
 * optional delegate held weakly.
 */
package com.elravo.kingdom.seventeenbullets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elravo.kingdom.IntLog;
import com.elravo.kingdom.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ApiWrapper;

public class MoreGamesController {
	
	/**
	 * One list row: package, display text, launch intent, install status and build. The same type
	 * also fills mInstalledPackages, with an empty name and description and the installed
	 * versionCode as the build.
	 */
	private class AppInfo {
		public static final int APPSTATUS_INSTALLED = 1;
		public static final int APPSTATUS_NEEDS_UPDATE = 2;
		public static final int APPSTATUS_NOT_INSTALLED = 0;
		String mAppUrl;
		int mAppStatus;
		int mBuild;
		String mDesc;
		Intent mLaunchIntent;
		String mName;
		String mPackageName;
		
		String mIconUrl;
		
		
		
		public AppInfo(String packageName, String name, String desc, Intent launchIntent, int appStatus, int build) {
			mPackageName = packageName;
			mName = name;
			mDesc = desc;
			mLaunchIntent = launchIntent;
			mAppStatus = appStatus;
			mBuild = build;
		}



		public int getAppStatus() {
			return mAppStatus;
		}
		
		

		public String getAppUrl() {
			return mAppUrl;
		}



		public int getBuild() {
			return mBuild;
		}

		

		public String getDesc() {
			return mDesc;
		}

		

		public String getIconUrl() {
			return mIconUrl;
		}



		public Intent getLaunchIntent() {
			return mLaunchIntent;
		}



		public Intent getMarketIntent() {
			String appUrl = mAppUrl;
			if (appUrl == null) {
				appUrl = "market://details?id=" + mPackageName;
			}
			return new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
		}



		public String getName() {
			return mName;
		}



		public String getPackageName() {
			return mPackageName;
		}



		public void setAppStatus(int status) {
			mAppStatus = status;
		}



		public void setAppUrl(String url) {
			mAppUrl = url;
		}



		public void setIconUrl(String url) {
			mIconUrl = url;
		}



		public void setLaunchIntent(Intent launchIntent) {
			mLaunchIntent = launchIntent;
		}
		
		
		
	}
	
	/**
	 * Requests icons one at a time, and each success or failure callback starts the next, so one
	 * downloader has at most one request in flight. Indexes into mIconsToDownload match
	 * mPackageList because handleMoreGames appends to both together.
	 */
	public class IconDownloader  {
		
		
		/**
		 * volatile so a cancel() call is seen by getCancelFlag and the callbacks even when they
		 * run on another thread.
		 */
		private volatile boolean mCancelFlag;
		private int mCurrentIconIndex;
		private ArrayList<String> mIconsToDownload = new ArrayList<String>();
		
		
		public IconDownloader() {
			
		}
		
		public void cancel() {
			mCancelFlag = true;
		}
		
		/**
		 * Skips rows whose package already has a cache entry, then requests the URL at the current
		 * index and advances it. Example: three URLs with row 0 cached, so url[1] is requested and
		 * the index becomes 2. The chain ends when the index reaches the end or the flag is set.
		 */
		public void downloadIcons() {
			
			if (mCancelFlag)
				return;
			String packageName = null;
			// skip icons that are already cached
			for (; mCurrentIconIndex<mIconsToDownload.size(); mCurrentIconIndex++) {
				packageName = mPackageList.get(mCurrentIconIndex).getPackageName();
				SoftReference<Bitmap> imageBitmapRef = imageSoftCache.get(packageName);
				if (imageBitmapRef == null)
					break;
			}
			if (mCurrentIconIndex < mIconsToDownload.size()) {
				// Captured for the callbacks; it is the package of the row being requested, read
				// before the index is incremented.
				final String package_name = packageName;
				
				RequestManager.instance().sendGetRequest(
						mIconsToDownload.get(mCurrentIconIndex++),
						"",
						15000,
						RequestManager.THREAD_OPTION_ASYNC_TASK,
						new RequestManager.RequestListener () {

							@Override
							public boolean getCancelFlag() {
								return mCancelFlag;
							}

							@Override
							public void onDataReceived(
									ByteArrayOutputStream response) {

								
							}

							@Override
							public void onFailure() {
								// A failed request still caches the placeholder icon and moves on,
								// so one bad URL does not stop later icons.
								if (!mCancelFlag) {
									onGotIcon(null, package_name);
									downloadIcons();
								}
							}

							@Override
							public void onSuccess(int randSeed, byte[] responseData) {
								if (!mCancelFlag) {
									onGotIcon(responseData, package_name);
									downloadIcons();
								}
							}
							
							
						}
						);
				
			}
		}
		
		public void go(ArrayList<String> urls) {
			mIconsToDownload = urls;
			mCancelFlag = false;
			mCurrentIconIndex = 0;
			downloadIcons();
		}
		
		
		/**
		 * A failed request and undecodable bytes both fall back to the noicon drawable. The bitmap
		 * is cached under the package and the adapter is refreshed so visible rows redraw.
		 */
		protected void onGotIcon(byte[] response, String packageName) {
			if (packageName == null)
				return;
			
			Bitmap bm = null;
			if (response != null) {
				
				bm = BitmapFactory.decodeByteArray(response, 0, response.length);
				if (bm == null) {
					bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);
				}
			} else {
				bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);
			}
			if (bm != null) {
				imageSoftCache.put(packageName, new SoftReference<Bitmap>(bm));
				mAdapter.notifyDataSetChanged();
			}
			
			
		}

	}
	
	/**
	 * getItem and getItemId return fixed placeholders, so callers must read rows from mPackageList
	 * instead.
	 */
	public class ListViewAdapter extends BaseAdapter{

		private Context mContext;

		public ListViewAdapter(Context context) {
			mContext = context;
		}

		public void clearImageCache() {
			
			
			imageSoftCache.clear();
		}

		@Override
		public int getCount() {
			return mPackageList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled cell is reused; inflation happens only when there is none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.moregames_cell, parent, false);
			}
			
			TextView text = (TextView) v.findViewById(R.id.package_caption);
			TextView desc = (TextView) v.findViewById(R.id.package_desc);
			ImageView iconView = (ImageView) v.findViewById(R.id.image);
			AppInfo appInfo = mPackageList.get(position);
			
			text.setText(appInfo.getName());
			String descText = appInfo.getDesc();
			// Null and empty descriptions both hide the field so the cell collapses.
			if (descText == null || descText.length() == 0) {
				desc.setVisibility(View.GONE);
			} else {
				desc.setVisibility(View.VISIBLE);
				desc.setText(descText);
					
			}
			
			
			Button actionButton = (Button) v.findViewById(R.id.button_action);
			int id = 0;
			switch (appInfo.getAppStatus()) {
			case AppInfo.APPSTATUS_INSTALLED:
				id = R.drawable.play;
				break;
			case AppInfo.APPSTATUS_NEEDS_UPDATE:
				id = R.drawable.update;
				break;
			case AppInfo.APPSTATUS_NOT_INSTALLED:
				id = R.drawable.install;
				break;
			}
			actionButton.setBackgroundResource(id);
			actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position is bound when the row is drawn, but the list is read at click
					// time.
					AppInfo ai = mPackageList.get(position);
					
					
					
					try {
						Intent intentToCall = null;
						if (ai.getAppStatus() == AppInfo.APPSTATUS_INSTALLED)
							intentToCall = ai.getLaunchIntent();
						else {
							intentToCall = ai.getMarketIntent();
						}
				        // Both NEEDS_UPDATE and NOT_INSTALLED open the market intent.
				        mActivity.startActivity(intentToCall);
				        
					} catch (ActivityNotFoundException anfe) {
						// If nothing can handle the intent, for example because the app was
						// uninstalled after the scan, the package is re-queried and the row can
						// flip to install.
						onPackageChanged(ai.getPackageName());
					}
					
					// Delegate errors are swallowed so a click never propagates them.
					try {
						if (mDelegate != null) {
							MoreGamesDelegate delegate = mDelegate.get();
							if (delegate != null) {
								delegate.OnGameCalled();
							}
						}
					} catch(Exception e) {
					}
				}
			});
			SoftReference<Bitmap> imageBitmapRef = imageSoftCache.get(appInfo.getPackageName());
			if (imageBitmapRef != null) {
				Bitmap imageBitmap = imageBitmapRef.get();
				if (imageBitmap != null) {
					iconView.setImageBitmap(imageBitmap);
					iconView.setVisibility(View.VISIBLE);
				} else {
					// The GC cleared the bitmap; removing the entry matters because downloadIcons
					// only tests whether an entry exists, so a later run will fetch it again.
					imageSoftCache.remove(appInfo.getPackageName());
					iconView.setVisibility(View.INVISIBLE);
				}
			} else {
				
				iconView.setVisibility(View.INVISIBLE);
			}
			
			
			return v;
		}
		
	}
	
	/**
	 * Server endpoint, plus the preferences file and key whose stored value is appended as
	 * offerUdid.
	 */
	private static final String MG_URL = "https://offer.publisher.example/ourgames.php";
	public static final String PREFERENCES = "OfferWallPrefrences";
	public static final String EMU_DEVICE_ID = "emuDevID";
	
	

	/**
	 * Keyed by package name; soft references let the GC reclaim icons under memory pressure, so a
	 * lookup can find an entry whose bitmap is gone.
	 */
	final HashMap<String,SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();
	private final Activity mActivity;
	private ListViewAdapter mAdapter;
	
	private IconDownloader mDownloader;
	
	

	

	/**
	 * Rows in server order; cleared and refilled by each handleMoreGames call.
	 */
	private ArrayList<AppInfo> mPackageList = new ArrayList<AppInfo>();
	
	/**
	 * Package name to installed info, read by packageStatus and packageIntent.
	 */
	private HashMap<String,AppInfo> mInstalledPackages = new HashMap<String,AppInfo>();
	
	/**
	 * Weak so the controller does not keep the delegate reachable; null when no delegate is set.
	 */
	WeakReference <MoreGamesDelegate> mDelegate;
	
	public interface MoreGamesDelegate {
		
		public void OnGameCalled();
		
		public void onSuccess();

		public void onFailure();
		
	}
	
	public MoreGamesController(Activity activity) {
		mActivity = activity;
		mAdapter = new ListViewAdapter(mActivity);
		
		
	}
	

	
	
	
	/**
	 * On NameNotFoundException the entry is removed, so calling this after an uninstall drops
	 * stale data.
	 */
	protected void addInstalledPackageInfo(final String package_name) {
		final PackageManager pm = mActivity.getPackageManager();
		try {
			PackageInfo pi = ApiWrapper.getPackageInfo(pm, package_name, 0);
			AppInfo appInfo = new AppInfo(package_name, "", "", pm.getLaunchIntentForPackage(package_name), AppInfo.APPSTATUS_INSTALLED, pi.versionCode);
			mInstalledPackages.put(package_name, appInfo);
		} catch (PackageManager.NameNotFoundException e) {
			mInstalledPackages.remove(package_name);
		}
	}
	
	public ListAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * Returns -1 when this app's own package info cannot be read.
	 */
	protected int getCurrentBuild() {
		PackageManager pm = mActivity.getPackageManager();
        int build = -1;
        try {
                PackageInfo pi = ApiWrapper.getPackageInfo(pm, mActivity.getPackageName(), 0);
                build = pi.versionCode;
        }  catch (Exception e) {
        }
        return build;
	
		
	}
	
	
	
	/**
	 * Returns true only when at least one entry was accepted; callers report an empty result as
	 * failure.
	 */
	public boolean handleMoreGames(ArrayList<HashMap<String, Object>> jsonGames) {
		
		
		ArrayList<String> iconUrls = new ArrayList<String>();
		
		mPackageList.clear();
		
		
	    for (HashMap<String, Object> app_info : jsonGames) {
        	
        	try {
        		
            	
            	String package_name = (String) app_info.get("package");
            	String name = (String) app_info.get("name");
            	String desc = null;
	            if (app_info.containsKey("desc")) {
	            	desc = (String) app_info.get("desc");
	            	
	            }
	            String appUrl = null;
	            if (app_info.containsKey("appUrl")) {
	            	appUrl = (String) app_info.get("appUrl");
	            }
	            // Entries without latestBuild, or with fields of the wrong type, are skipped
	            // before anything is added, so rows and icon URLs stay aligned.
	            Integer latestBuild = (Integer) app_info.get("latestBuild");
	            if (latestBuild == null)
	            	continue;
            	
            	
	            String iconUrl = (String) app_info.get("iconUrl");
	            
            	// Relies on listInstalledPackages having run first, as updateMoreGames does;
            	// otherwise every app reads as not installed.
            	int status = packageStatus(package_name, latestBuild);
	            
	            Intent launchIntent = null;
	            
	            
	            if (status != AppInfo.APPSTATUS_NOT_INSTALLED)
	            	launchIntent = packageIntent(package_name);
	            
	            AppInfo appInfo = new AppInfo(package_name, name, desc, launchIntent, status, latestBuild);
	            appInfo.setIconUrl(iconUrl);
	            appInfo.setAppUrl(appUrl);
	            mPackageList.add(appInfo);
	            
	            iconUrls.add(iconUrl);
        	} catch(java.lang.ClassCastException e) {
        	}
        
	    }
	    mAdapter.notifyDataSetChanged();
	    // The old downloader's callbacks check its flag, so late responses from an earlier list
	    // cannot write into the new one.
	    if (mDownloader !=null) {
	    	mDownloader.cancel();
	    }
	    mDownloader = new IconDownloader();
	    mDownloader.go(iconUrls);
	    return mPackageList.size() > 0;
	}
	
	
	
	/**
	 * The map is not cleared first, so entries from an earlier scan stay until
	 * addInstalledPackageInfo removes them.
	 */
	protected void listInstalledPackages() {
		PackageManager pm = mActivity.getPackageManager();
		List<ApplicationInfo> list_apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo app_info : list_apps) {
			String package_name = app_info.packageName;
			// only user-installed applications, no system or updated system apps
			if ((app_info.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0) {
				addInstalledPackageInfo(package_name);
			}
		}
	}
	
	
	
	/**
	 * The callback is skipped when no delegate is set or it has been collected.
	 */
	protected void onGotMoreGames(boolean success) {
		if (mDelegate != null) {
			MoreGamesDelegate delegate = mDelegate.get();
			if (delegate != null) {
				if (success)
					delegate.onSuccess();
				else
					delegate.onFailure();
			}
		}
	}
	
	/**
	 * Only the first row with this package is updated.
	 */
	public void onPackageChanged(String package_name) {
		addInstalledPackageInfo(package_name);
		for (AppInfo ai : mPackageList) {
			if (ai.getPackageName().equals(package_name)) {
				int status = packageStatus(package_name, ai.getBuild());
				ai.setAppStatus(status);
				ai.setLaunchIntent((status != AppInfo.APPSTATUS_NOT_INSTALLED)? packageIntent(package_name) : null);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	protected Intent packageIntent(String package_name) {
		AppInfo appInfo = mInstalledPackages.get(package_name);
		return (appInfo != null) ? appInfo.getLaunchIntent() : null;
	}
	
	/**
	 * Example: installed versionCode 5 with latestBuild 7 gives NEEDS_UPDATE, latestBuild 5 gives
	 * INSTALLED, and a package missing from the map gives NOT_INSTALLED.
	 */
	protected int packageStatus(String package_name, int latestBuild) {
		AppInfo appInfo = mInstalledPackages.get(package_name);
		if (appInfo != null) {
			return (latestBuild > appInfo.getBuild()) ? AppInfo.APPSTATUS_NEEDS_UPDATE : AppInfo.APPSTATUS_INSTALLED;
		}
		return AppInfo.APPSTATUS_NOT_INSTALLED;
	}
	public void setDelegate(MoreGamesDelegate delegate) {
		
		if (delegate != null) {
			mDelegate = new WeakReference <MoreGamesDelegate> (delegate);
		} else {
			mDelegate = null;
		}
	}



	/**
	 * The package scan must come before the request, because handleMoreGames reads its result.
	 */
	public void updateMoreGames() {
		listInstalledPackages();
		String postData = "mg" + "&platform=" + "android" + 
			     "&proj=" + mActivity.getPackageName() +
			     "&vercode=" + String.valueOf(getCurrentBuild());
		final SharedPreferences prefs = mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String emuId = null;
		// A value stored under the key with a non-string type throws ClassCastException and is
		// left out.
		if(prefs.contains(EMU_DEVICE_ID)) {
			try {
				emuId = prefs.getString(EMU_DEVICE_ID, "");
			} catch(ClassCastException e) {
				emuId = null;
			}
			if(emuId != null) {
				postData += "&offerUdid=" + emuId;
			}
		}
		
		RequestManager.instance().sendPostRequest(
				MG_URL, 
				postData,
				10000,
				RequestManager.THREAD_OPTION_ASYNC_TASK,
				new RequestManager.RequestListener() {

					@Override
					public boolean getCancelFlag() {
						// Always false, so this request is never cancelled.
						return false;
					}

					@Override
					public void onDataReceived(
							ByteArrayOutputStream response) {
						
						
						
					}

					@Override
					public void onFailure() {
						IntLog.v("MoreGamesController", "failed to get moregames");
						onGotMoreGames(false);
					}

					@Override
					public void onSuccess(int randSeed, byte[] responseData) {
						String resp = new String(responseData);
						HashMap<String,Object> jsonReturned = RequestManager.instance().parseJSONResponse(randSeed, resp);
						// A null parse result or an "error" key counts as failure.
						if (jsonReturned == null || jsonReturned.containsKey("error")) {
							IntLog.v("MoreGamesController", "bad response for moregames");
							onGotMoreGames(false);
							return;
						}
						try {
							ArrayList<HashMap<String, Object>> jsonGames = (ArrayList<HashMap<String, Object>>) jsonReturned.get("data");
							// A missing "data" list or one with no usable entries is reported as
							// failure.
							onGotMoreGames(jsonGames != null && handleMoreGames(jsonGames));
						} catch(ClassCastException e) {
							onGotMoreGames(false);
						}
						
						
					}
					
					
				}
				);
	}
	
}

package com.elravo.kingdom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.kingdom.seventeenbullets.RequestManager;
import com.seventeenbullets.offerwall.OfferObj;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SpecialOfferWindow  
{
	public static boolean shown = false;
	private Dialog dialog;
	private static OfferObj currObj;
	
    public class IconDownloader
    {
    	private volatile boolean mCancelFlag;
    	
    	private ArrayList<String> mIconsToDownload = new ArrayList<String>();
    	private int mCurrentIconIndex;
   	
    	public void go( ArrayList<String> icons)
    	{
    		mIconsToDownload = icons;
    		mCancelFlag = false;
    		mCurrentIconIndex = 0;
    		downloadIcons();
    	}    
    
    	protected void onGotIcon(byte[] data, String iconUrl)
    	{
    		if(iconUrl != null)
    		{
    			Bitmap iconBitmap = null;
    			if(data != null)
    			{
    				iconBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    				if(iconBitmap == null)
    					iconBitmap = BitmapFactory.decodeResource(SDLActivity.mSingleton.getResources(), R.drawable.noicon);
    			}
    			else
    			{
    				iconBitmap = BitmapFactory.decodeResource(SDLActivity.mSingleton.getResources(), R.drawable.noicon);    				
    			}

    			if(iconBitmap != null)
    			{
    				imageSoftCache.put(iconUrl, new SoftReference<Bitmap>(iconBitmap));
    				if(SpecialOfferWindow.this.last != null)
    					SpecialOfferWindow.this.last.notifyDataSetChanged();
    			}    			
    		}
    	}
    	
    	public void cancel()
    	{
    		mCancelFlag = true;
    	}
    	
	   	public void downloadIcons()
	   	{
	   		if(!mCancelFlag)
	   		{
	   			// search the first icon to download
		   		String iconUrl = null;
		   		while(mCurrentIconIndex < mIconsToDownload.size())
		   		{				    			
		   			iconUrl = mIconsToDownload.get(mCurrentIconIndex);
		   			SoftReference<Bitmap> iconRef = imageSoftCache.get(iconUrl);
		   			if(iconRef == null)
		   			{
		   				break;
		   			}
		   			mCurrentIconIndex++;   				
		   		}
		   		
		   		// found icon to download
		   		if(mCurrentIconIndex < mIconsToDownload.size())
		   		{
		   			final String fIconUrl = iconUrl;
		   			mCurrentIconIndex++;
		   			RequestManager.instance().sendGetRequest(mIconsToDownload.get(mCurrentIconIndex - 1), "", 15000, 2, new RequestManager.RequestListener() {
		    			
		    			@Override
		    			public boolean getCancelFlag()
	    				{
	    					return mCancelFlag;
	    				}
						
						@Override
						public void onSuccess(int randSeed, byte[] iconData) {
							if(!mCancelFlag)
							{
								onGotIcon(iconData, fIconUrl);
								downloadIcons();
							}							
						}
						
						@Override
						public void onFailure() {
							if(!mCancelFlag)
							{
								onGotIcon(null, fIconUrl);
								downloadIcons();
							}
						}

						@Override
						public void onDataReceived(ByteArrayOutputStream data) {
						}
		    		});    			   			
		   		}
	   		}
	   	}    	
    };
    
    private IconDownloader mDownloader;

	protected SpecialOfferWindow last = null; 
	public void onFailure()
	{
	}
	
	public void onSuccess()
	{
	}

	final HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();

	public void notifyDataSetChanged() 
	{
		ImageView imageView = (ImageView)dialog.findViewById(R.id.imageGame);
		SoftReference<Bitmap> imageSoftRef = imageSoftCache.get(currObj.iconURL);
		if(imageSoftRef != null)
		{
			Bitmap image = imageSoftRef.get(); 
			if(image != null)
			{
				imageView.setImageBitmap(image);
				imageView.setVisibility(View.VISIBLE);
			}
			else
			{
				imageSoftCache.remove(currObj.iconURL);
				imageView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			imageView.setVisibility(View.INVISIBLE);
		}
	}
	
	public SpecialOfferWindow(OfferObj obj)
	{
		last = this;
		currObj = obj;
		shown = true;
		
        dialog = new Dialog(SDLActivity.mSingleton, R.style.MoreGamesTheme);
    	dialog.setContentView(R.layout.special_offer_view);

    	if(mDownloader != null)
    		mDownloader.cancel();
    	mDownloader = new IconDownloader();

    	ArrayList<String> icons = new ArrayList<String>();
    	icons.add(currObj.iconURL);
    	mDownloader.go(icons);

    	TextView textTitle = (TextView)dialog.findViewById(R.id.offerTitle);
    	textTitle.setText(currObj.windowTitle);
    	TextView textTerms = (TextView)dialog.findViewById(R.id.textAppTerms);
    	textTerms.setText(currObj.terms);
    	TextView textName = (TextView)dialog.findViewById(R.id.textAppName);
    	textName.setText(currObj.name);
    	TextView textAppCost = (TextView)dialog.findViewById(R.id.textAppCost);
    	textAppCost.setText("Cost: " + currObj.cost);
    	TextView textAppAward = (TextView)dialog.findViewById(R.id.textAppAward);
    	textAppAward.setText("Reward: " + currObj.amount + " CountryBucks");
		
    	Button closeBut = (Button)dialog.findViewById(R.id.but_close);
        closeBut.setOnClickListener(new View.OnClickListener() {    	
			@Override
			public void onClick(View v) {
				SpecialOfferWindow.this.dialog.cancel();
			}
		});

        Button downloadButton = (Button)dialog.findViewById(R.id.button_download);
        downloadButton.setText(currObj.buttonText);
        downloadButton.setOnClickListener(new View.OnClickListener() {    	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(currObj.appURL));
				SDLActivity.mSingleton.startActivity(intent);
				 dialog.cancel();
			}
		});
        
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				shown = false;				
			}});
    	
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				shown = false;
			}    
    	});

        dialog.show();		
	}
}

/*
 * Plays a splash video before the game's surface is shown. The constructor installs a layout with
 * a SurfaceView; when that surface is created, the video is copied from the assets into
 * app-private storage if needed and given to a MediaPlayer that is prepared asynchronously.
 * Playback starts once onPrepared and a non-zero onVideoSizeChanged have both arrived, in either
 * order. A completion, an error, a tap or a setup failure leads to VideoEnded, which frees the
 * player and swaps the activity's content to SDLActivity.mSurface on the UI thread.
 */
package com.elravo.kingdom;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.ApiWrapper;

/**
 * Plays the splash video and switches to the SDL surface once it ends.
 */
public class ShowVideoSplash implements 
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, View.OnClickListener {
	
    private MediaPlayer mp;
    /**
     * Set first in VideoEnded; the completion, error, prepare, size and surface-creation handlers
     * check it and do nothing afterwards.
     */
    private boolean ended = false;
    public boolean videoPrepared = false;
    public boolean videoSizeKnown = false;
    public boolean playbackStarted = false;
    
    protected int count = 0;

    private final SDLActivity activity;
    protected boolean mCalledEnd = false;

    public ShowVideoSplash(SDLActivity activity) {

    	this.activity = activity;
    	
        // One namespace type gets sensor-driven landscape, either way up; all others get fixed
        // landscape.
        if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_AMAZON)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    	else 
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    	try {
	        activity.setContentView(R.layout.video_surface);
	        SurfaceView surf = (SurfaceView) activity.findViewById(R.id.SurfaceView);
	        
	        // Add callback stuff
	        surf.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        surf.getHolder().addCallback(this);

	        surf.setOnClickListener(this);
    	} catch(Exception e) {
    		// Any layout failure skips the video and goes straight to the game surface; the nested
    		// catch tries that once more.
    		try {	
    			IntLog.d("MC_dev", "Can't play video" + e.toString());
    			IntLog.d("MC_dev", "Video1");
    			this.VideoEnded(true);
    		} catch (Exception de) {
    			IntLog.d("MC_dev", "Can't play video" + de.toString());
    			IntLog.d("MC_dev", "Video2");
    			this.VideoEnded(true);
    		}
    	}
    }
    
    public void VideoEnded(boolean onclick) {
    	
    	ended = true;
    	IntLog.d("MC_dev", "VideoEnded()");
    	this.activity.getWindowManager().getDefaultDisplay().getWidth();
    	this.activity.getWindowManager().getDefaultDisplay().getHeight();
        if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_AMAZON) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
    		this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}

    	int duration = 10;
	    if (mp != null) {
	    	try {
	    		duration = mp.getDuration();
	    	} catch (Exception e) {
	    	}
    			
		}
	 	
	 	// Teardown runs on a tap or error, or when the duration is positive; with no player, the
	 	// default of 10 qualifies. A completion whose player reports a duration of 0 or less sets
	 	// ended but leaves the splash in place.
	 	if((duration > 0) || (onclick == true)) {
	 		try
 			{
	    		IntLog.d("MC_dev", "Released player");
	    		if (mp != null) {
	    			mp.release();
				}
	    		mp = null;
 			} catch (Exception e) {
 				// we can't destroy the player it seems
 			} 			
	 		
			try
 			{
				View smallView = this.activity.findViewById(R.id.SurfaceView);
				if (smallView != null) {
					smallView.setVisibility(View.GONE);
				}
 			} catch (Exception e) {
 				// we can't destroy the temproroy view
 			}

			SDLMain.VideoEnded();
	
			// setContentView must run on the UI thread; the game view's holder type is set before
			// it replaces the video layout.
			this.activity.runOnUiThread(new Runnable() {
		 		
		         public void run() {
		        	try {
		        		IntLog.d("MC_dev", "Ended completely 1");
		        		SDLActivity.mSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
		        		IntLog.d("MC_dev", "Ended completely 2");
		        		activity.setContentView(SDLActivity.mSurface);
		        		IntLog.d("MC_dev", "Ended completely 3");
		        		mCalledEnd = true;
		        	} catch (Exception e) {
		        		IntLog.d("MC_dev", "Some exception: " + e.toString());
		        	}
		         }
	
		       });
	    }

	    if (mCalledEnd) {
	    	
	    }
    }

	public void onClick(View v) {
    	VideoEnded(true);	
	}
	
	// Media Player Events
	public void onCompletion(MediaPlayer player) {
		if (ended != true) {
			IntLog.d("MC_dev", "Video4, pos: " + player.getCurrentPosition() + "/" + player.getDuration());
	 		VideoEnded(false);
		}
	}
	
	/**
	 * Returning false tells MediaPlayer the error was not handled, so it also calls onCompletion,
	 * which then sees ended and does nothing.
	 */
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (ended != true) {
			IntLog.d("MC_dev", "Error occured: what: " + what + "   extra: " + extra);
	 		VideoEnded(true);
		}
		return false;
	}
	
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		IntLog.d("MC_dev", "onInfo: " + what + " " + extra);
		IntLog.d("MC_dev", "And video size is: " + player.getVideoWidth() + "x" + player.getVideoHeight());
		
		return true;
	}
	
	public void onPrepared(MediaPlayer player) {
		if (ended != true) {
			IntLog.d("MC_dev", "onPrepared called");
			IntLog.d("MC_dev", "And video size is: " + player.getVideoWidth() + "x" + player.getVideoHeight());
	        
			videoPrepared = true;
	        // Whichever of onPrepared and a valid onVideoSizeChanged arrives second starts
	        // playback; playbackStarted prevents a second start.
	        if (videoPrepared == true && videoSizeKnown == true && playbackStarted == false) {
	            IntLog.d("MC_dev", "Video Started To Play" + player.getDuration());
	            player.start();
	            playbackStarted = true;
	        }
		}
	}
	
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		IntLog.d("MC_dev", "Video Size Changed: " + width + "x" + height);
		// Zero dimensions, reported while the size is not yet known, are ignored.
		if (ended != true && width != 0 && height != 0) {
			videoSizeKnown = true;
			if (videoPrepared == true && videoSizeKnown == true && playbackStarted == false) {
	            IntLog.d("MC_dev", "Video Started To Play: " + player.getDuration());
	            player.start();
	            playbackStarted = true;
	        }
		}
	}

	public void playVideo() {
		
		// Don't actually play if we've ended
		if (playbackStarted || ended)
			return;
		
		try {
			String videoFile = "mc_logo.mp4";
			File f = activity.mSingleton.getFileStreamPath(videoFile);

			if (f.exists()) {
				IntLog.d("MC_dev", "video file size = " + ApiWrapper.length(f));
			}
			// copy the video from the assets if the file is missing or has this exact size
			if (!f.exists() || ApiWrapper.length(f) == 286496) {
		        InputStream istr = activity.manager.open("LOGO.mp4");
				OutputStream fos = activity.mSingleton.openFileOutput("mc_logo.mp4", Context.MODE_PRIVATE);
				// The asset is copied in 4096-byte chunks until read returns -1; total counts the
				// bytes written, only for the log.
				int total = 0;
				while (true) {
				   byte[] buffer = new byte[4096];
				   int count = istr.read(buffer, 0, 4096);
				   if (count > -1) {
					   total += count;
					   fos.write(buffer, 0, count);
				   }
				   else {
					   break;
				   }
				}
				
				if (istr != null) {
					istr.close();
				}
				
				if (fos != null) {
					fos.close();
				}
				
				IntLog.d("MC_dev", "Copied: " + total);
			}
			
			// Create a new media player and set the listeners
	        if (mp != null) mp.release();
	        mp = new MediaPlayer();
	        mp.setOnCompletionListener(this);
	        mp.setOnErrorListener(this);
	        mp.setOnVideoSizeChangedListener(this);
	        mp.setOnInfoListener(this);
	        mp.setOnPreparedListener(this);
	        
	        SurfaceView surf = (SurfaceView) activity.findViewById(R.id.SurfaceView);
	        // The player takes the file descriptor directly, so the stream can be closed right
	        // after setDataSource; prepareAsync then reports back through onPrepared or onError.
	        FileInputStream fis = activity.mSingleton.openFileInput(videoFile);
	        mp.setDataSource(fis.getFD());
	        fis.close();
			mp.setDisplay(surf.getHolder());
	        mp.prepareAsync();		        
		} catch(Exception e) {
			IntLog.d("MC_dev", "Failed play video: " + e.toString());
			IntLog.d("MC_dev", "Video3");
			VideoEnded(true);
		}

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		IntLog.d("MC_dev", "surface changed, w: " + width + " h: " + height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		//Take the surface
		if (!ended) {
			IntLog.d("MC_dev", "surface created");
			IntLog.d("MC_dev", "surface created, w: " + holder.getSurfaceFrame().width() + " h: " + holder.getSurfaceFrame().height());
	    	playVideo();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		IntLog.d("MC_dev", "surface destroyed");
	}

}

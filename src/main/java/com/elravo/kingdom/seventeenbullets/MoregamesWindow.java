/*
 * Shows the games list in a dialog and acts as the controller's delegate. The controller is static
 * and shared by all windows, so the list and icon cache persist between openings. Each
 * construction re-registers itself as delegate, starts a fetch and shows the dialog at once;
 * either callback hides the progress bar.
 */
package com.elravo.kingdom.seventeenbullets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.elravo.kingdom.R;
import com.elravo.kingdom.SDLActivity;

public class MoregamesWindow implements MoreGamesController.MoreGamesDelegate{

	/**
	 * Static flag, true from construction until the dialog is closed or dismissed.
	 */
	public static boolean isVisible = false;
	
	private static MoreGamesController mController;
	
	private Dialog dialog;
	
	@Override
	public void OnGameCalled() {
		if(dialog != null) {
			isVisible = false;
			dialog.cancel();
		}
	}
	
	public MoregamesWindow() {
		isVisible = true;
		
		
		dialog = new Dialog(SDLActivity.mSingleton, R.style.MoreGamesTheme);
		dialog.setContentView(R.layout.moregames_view);

		if (mController == null) {
			mController = new MoreGamesController(SDLActivity.mSingleton);
		}
		// Replaces any earlier window as delegate, so only the newest one gets callbacks.
		mController.setDelegate(this);

		ListView listView = (ListView) dialog.findViewById(R.id.listview);
		listView.setAdapter(mController.getAdapter());
		listView.setDivider(null);
		listView.setDividerHeight(0);

		mController.updateMoreGames();
		Button actionButton = (Button) dialog.findViewById(R.id.but_close);
		
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isVisible = false;
				dialog.cancel();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isVisible = false;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
		dialog.show();
	}

	protected void hideProgress() {
		View progress = dialog.findViewById(R.id.progressBar1);
		progress.setVisibility(View.GONE);
		
	}

	@Override
	public void onFailure() {
		hideProgress();
		// The failure label shows only when nothing is listed; rows kept from an earlier
		// successful fetch stay visible without it.
		if (mController.getAdapter().getCount() == 0) {
			View textLabel = dialog.findViewById(R.id.textView_failload);
			textLabel.setVisibility(View.VISIBLE);
		}
		
		
	}

	@Override
	public void onSuccess() {
		hideProgress();
		
	}
}

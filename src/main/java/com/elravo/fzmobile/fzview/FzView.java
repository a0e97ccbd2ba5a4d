package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.IoHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Funzay portal over the game. It stays hidden until the controller shows a page, and hides
 * on back or when the page asks. The page talks to it through the JavaScript object "FzMobile":
 * postMessage(msg, params) with params as JSON; "reward" {"name","value"}, "events" {"count"},
 * "news" {"count"}, "userData" (params as they are) and "close" reach the observers, any other
 * message arrives as an unknown one.
 */
public class FzView extends FrameLayout {
	private final WebView webView;
	private final FzViewController controller;
	private final List<FzObserver> observers = new CopyOnWriteArrayList<FzObserver>();

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public FzView(Context context) {
		super(context);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new Bridge(), "FzMobile");
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		controller = new FzViewController(this);
		setVisibility(GONE);
	}

	public void addObserver(FzObserver observer) {
		observers.add(observer);
	}

	public FzViewController getController() {
		return controller;
	}

	/** The view starts no activity for a result. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE) {
			hide();
			return true;
		}
		return false;
	}

	public void onResume() {
		webView.onResume();
	}

	void show(String url) {
		webView.loadUrl(url);
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
			bringToFront();
			for (FzObserver observer : observers) {
				observer.onShow();
			}
		}
	}

	void hide() {
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
			webView.loadUrl(Constants.EMPTY_HTML_URL);
			for (FzObserver observer : observers) {
				observer.onHide();
			}
		}
	}

	private void onMessage(String msg, String params) throws JSONException {
		if ("close".equals(msg)) {
			hide();
		} else if ("userData".equals(msg)) {
			for (FzObserver observer : observers) {
				observer.onUserData(params);
			}
		} else if ("reward".equals(msg)) {
			JSONObject reward = new JSONObject(params);
			for (FzObserver observer : observers) {
				observer.onUserReward(reward.getString("name"), reward.getInt("value"));
			}
		} else if ("events".equals(msg)) {
			int count = new JSONObject(params).getInt("count");
			IoHelper.setProperty(getContext(), Constants.EVENTS_NUMBER, Integer.toString(count));
			for (FzObserver observer : observers) {
				observer.onEventsCountChange(count);
			}
		} else if ("news".equals(msg)) {
			int count = new JSONObject(params).getInt("count");
			for (FzObserver observer : observers) {
				observer.onNewsUpdate(count);
			}
		} else {
			for (FzObserver observer : observers) {
				observer.didReceiveUnknownJSMessage(msg, params);
			}
		}
	}

	private final class Bridge {
		/** Called on the page's thread; the observers hear on the main thread. */
		@JavascriptInterface
		public void postMessage(final String msg, final String params) {
			post(new Runnable() {
				@Override
				public void run() {
					try {
						onMessage(msg, params);
					} catch (JSONException e) {
						for (FzObserver observer : observers) {
							observer.didReceiveUnknownJSMessage(msg, params);
						}
					}
				}
			});
		}
	}
}

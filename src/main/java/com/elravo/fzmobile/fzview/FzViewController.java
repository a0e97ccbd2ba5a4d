package com.elravo.fzmobile.fzview;

import android.content.Context;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the game tells the Funzay view. The values are kept in Funzay's properties, where the
 * service's login reads the support id ("inGamePlayerId").
 */
public class FzViewController {
	private final FzView view;
	private volatile FzServiceInterface service;

	FzViewController(FzView view) {
		this.view = view;
	}

	public int getNumberOfEvents() {
		return Integer.parseInt(IoHelper.getProperty(context(), Constants.EVENTS_NUMBER, "0"));
	}

	/** Kept in the "payments" list (JSON) for the portal. */
	public void savePayment(String id, String transid, Double price, String currcode, Double geram) {
		try {
			JSONArray payments = new JSONArray(IoHelper.getProperty(context(), "payments", "[]"));
			payments.put(new JSONObject().put("id", id).put("transid", transid).put("price", price)
					.put("currcode", currcode).put("geram", geram));
			IoHelper.setProperty(context(), "payments", payments.toString());
		} catch (JSONException e) {
			IoHelper.setProperty(context(), "payments", "[]");
		}
	}

	public void setPlayerLevel(int level) {
		IoHelper.setProperty(context(), "playerLevel", Integer.toString(level));
	}

	public void setNotificationsAllowed(boolean allowed) {
		IoHelper.setProperty(context(), "notificationsAllowed", Boolean.toString(allowed));
	}

	public void setPushesAllowed(boolean allowed) {
		IoHelper.setProperty(context(), "pushesAllowed", Boolean.toString(allowed));
	}

	public void setSupportId(String supportId) {
		IoHelper.setProperty(context(), "inGamePlayerId", supportId);
	}

	/** The bound service, or null while there is none. */
	public void setService(FzServiceInterface service) {
		this.service = service;
	}

	/**
	 * Shows the page at the location on the Funzay host: the one the bound service uses, else the
	 * one in the settings the service saved, else the production host.
	 */
	public void showFunzay(Constants.Location location) {
		URI host = Constants.HOST_URI_PRODUCTION;
		try {
			Settings settings = (Settings) IoHelper.loadObject(context(), FzService.SERVICE_SETTINGS);
			if (settings.getHost() != null) {
				host = settings.getHost();
			}
		} catch (Exception e) {
			// no saved settings yet
		}
		try {
			if (service != null) {
				host = new URI(service.getHost());
			}
		} catch (Exception e) {
			// the service has no host yet
		}
		view.show(host.toString() + location);
	}

	private Context context() {
		return view.getContext();
	}
}

package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.consts.TutorialState;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.utils.log.CoreLog;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The SDK's entry point. Each event is filed into the app's one MetricsStorage under the player's
 * current level; the storage and the level are written to the app's files after every event, so
 * nothing recorded is lost across restarts.
 */
public class ElteNix {
	public static final String NAME = ElteNix.class.getSimpleName();
	public static final String FILE_NAME = "eltenix_metrics";

	private static Context context;
	private static MetricsStorage storage;
	private static int level = 1;

	/**
	 * Loads what earlier runs recorded; the app calls it when it starts, before any event.
	 */
	public static synchronized void init(Context ctx) {
		context = ctx.getApplicationContext();
		storage = new MetricsStorage();
		level = 1;
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME));
			try {
				MetricsStorage saved = (MetricsStorage) in.readObject();
				level = in.readInt();
				storage = saved;
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// first start: nothing recorded yet
		} catch (Exception e) {
			CoreLog.e(NAME, "stored metrics unreadable", e);
		}
	}

	public static synchronized void levelUp(int newLevel) {
		level = newLevel;
		storage.setLevel(newLevel, true);
		save();
	}

	public static synchronized void inGamePurchase(String price, String itemName, int type,
			int realMoneyFlag, String transactionID) {
		float value = Float.parseFloat(price);
		// The game gives no currency with the price.
		if (realMoneyFlag != 0) {
			add(new RealPaymentMetric(itemName, transactionID, value, null));
		} else {
			add(new InGamePurchaseMetric(itemName, String.valueOf(type), 1, value, null));
		}
	}

	public static synchronized void tutorialCompleted(TutorialState state) {
		add(new Metric("Tutorial", state.getCode()));
	}

	public static synchronized void socialNetworkConnect(SocialNetwork network) {
		add(new Metric("Social Network Connect", network.getCode()));
	}

	private static void add(Metric metric) {
		storage.addMetric(level, metric);
		save();
	}

	private static void save() {
		// Sending storage.toJSON() to the analytics server (and emptying the storage once it has
		// it) is not rebuilt: that server and its protocol are not part of this project, so the
		// metrics stay in the app's files.
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
			try {
				out.writeObject(storage);
				out.writeInt(level);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			CoreLog.e(NAME, "metrics not saved", e);
		}
	}
}

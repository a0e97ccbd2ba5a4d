package com.elravo.kingdom;

import com.elravo.kingdom.billing.StoreService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchases through the store's billing service. A bought item is kept in PurchaseDatabase
 * until the game (mItemObserver, set by SDLMain.billingReceived) and the store (consumed) both
 * have it. Answers reach the engine (SDLMain.mcNativeBiling) only while SDLActivity.processPayments
 * is set; until then they wait.
 */
public class NewBilling
{
	private static final String TAG = "MC_Billing";

	public static class ItemObserver
	{
		public volatile boolean received;
	}

	private final StoreService mStore;
	private final PurchaseDatabase mDb;

	public NewBilling(SDLActivity activity)
	{
		mStore = new StoreService(activity);
		mDb = PurchaseDatabase.GetInstance(activity);

		// orders of an earlier run that the game or the store doesn't have yet
		start(new Runnable()
		{
			@Override
			public void run()
			{
				finishOrders();
			}
		});
	}

	public boolean IsBillingSupported()
	{
		return mStore.isBillingSupported();
	}

	public boolean RequestItem(final String sku, final String developerPayload)
	{
		if (!mStore.isBillingSupported())
			return false;

		start(new Runnable()
		{
			@Override
			public void run()
			{
				StoreService.Purchase answer = mStore.buy(sku, developerPayload);
				int result = answer.response;
				if (result == StoreService.RESULT_OK)
				{
					try
					{
						JSONObject data = new JSONObject(answer.purchaseData);
						mDb.insertOrder(data.getString("orderId"), data.getString("productId"), Consts.PurchaseState.PURCHASED,
								data.getLong("purchaseTime"), data.optString("developerPayload"), answer.purchaseData, answer.signature);
					}
					catch (JSONException e)
					{
						IntLog.e(TAG, "bad purchase data", e);
						result = StoreService.RESULT_USER_CANCELED;
					}
				}
				IntLog.d(TAG, "RequestItem " + sku + ": " + result);

				if (result == StoreService.RESULT_OK)
				{
					finishOrders();
				}
				else
				{
					while (!SDLActivity.processPayments)
						sleep();
					SDLMain.mcNativeBiling(result, 0, 0, 0, 0);
				}
			}
		});
		return true;
	}

	/** Consumes the stored orders at the store, then hands them to the game one at a time. */
	private void finishOrders()
	{
		synchronized (NewBilling.class)
		{
			PurchaseDatabase.FileDBRecord rec;
			while ((rec = mDb.queryAllPurchasedItems(false)) != null)
			{
				int result = StoreService.RESULT_ITEM_NOT_OWNED;
				try
				{
					result = mStore.consume(new JSONObject(rec.mPurchaseData).getString("purchaseToken"));
				}
				catch (Exception e)
				{
					IntLog.e(TAG, "no purchase token", e);
				}
				// not owned: the store holds it no more
				if (result != StoreService.RESULT_OK && result != StoreService.RESULT_ITEM_NOT_OWNED)
					break;
				mDb.serverReceivedItem(rec.orderID);
			}

			while ((rec = mDb.queryAllPurchasedItems(true)) != null)
			{
				if (!SDLActivity.processPayments)
				{
					sleep();
					continue;
				}
				SDLActivity.mSingleton.mItemObserver.received = false;

				// OFFER_REQUEST_<cost>_<offerId>_<itemId> from SDLMain.payForItem
				int offerId = 0, itemId = 0;
				if (rec.developerPayload != null && rec.developerPayload.startsWith("OFFER_REQUEST_"))
				{
					String[] parts = rec.developerPayload.split("_");
					offerId = Integer.parseInt(parts[3]);
					itemId = Integer.parseInt(parts[4]);
				}
				SDLMain.mcNativeBiling(StoreService.RESULT_OK, 0, 0, offerId, itemId);

				while (!SDLActivity.mSingleton.mItemObserver.received)
					sleep();
				mDb.userReceivedItem(rec.orderID);
			}
		}
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
		}
	}

	private static void start(Runnable job)
	{
		Thread thread = new Thread(job, "billing");
		thread.setDaemon(true);
		thread.start();
	}
}

// Stand-in for the app store's in-app billing service (not rebuilt). It answers unpaid: every
// purchase comes back cancelled and none completes. Only code among the tests may set paid.
package com.elravo.kingdom.billing;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class StoreService
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Whether a purchase completes; only tests set it. */
	public static volatile boolean paid = false;

	private static final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());

	private final String packageName;

	public static class Purchase
	{
		public int response;
		public String purchaseData;
		public String signature;
	}

	public StoreService(Context context)
	{
		packageName = context.getPackageName();
	}

	public boolean isBillingSupported()
	{
		return true;
	}

	/** The store's answer to a purchase of sku: the response and, when bought, the purchase data and its signature. */
	public Purchase buy(String sku, String developerPayload)
	{
		Purchase p = new Purchase();
		p.response = paid ? RESULT_OK : RESULT_USER_CANCELED;
		if (!paid)
			return p;
		String token = UUID.randomUUID().toString();
		try
		{
			p.purchaseData = new JSONObject().put("orderId", "order-" + token).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			// No store key here: the signature is a digest of the data.
			p.signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(p.purchaseData.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		owned.add(token);
		return p;
	}

	/** Uses up a bought item so that the store holds it no more. */
	public int consume(String purchaseToken)
	{
		return owned.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}

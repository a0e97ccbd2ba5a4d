/*
 * Accumulates in-game purchases as a list of InGamePurchaseData under the metric code "ip". Each
 * constructed metric holds exactly one purchase. Merging with addEntry appends another metric's
 * purchases to this list. toJSON writes an object with an "entries" array holding one object per
 * purchase, in list order.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InGamePurchaseMetric extends AggregatedMetric {
	
	/**
	 * Raw list whose elements are all InGamePurchaseData, because only the constructor and
	 * addEntry add to it. Copy-on-write lets toJSON iterate while another thread merges entries.
	 */
	private CopyOnWriteArrayList entries = new CopyOnWriteArrayList();
	
	public static final String PURCHASE_ID_KEY = "purchaseId";
	public static final String PURCHASE_TYPE_KEY = "purchaseType";
    public static final String PURCHASE_AMOUNT_KEY = "purchaseAmount";
    public static final String PURCHASE_PRICE_KEY = "purchasePrice";
    public static final String PURCHASE_PRICE_CURRENCY_KEY = "purchasePriceCurrency";
	
	public InGamePurchaseMetric(String purchaseId, String purchaseType,
			int purchaseAmount, float purchasePrice, String purchasePriceCurrency) {
		
		super("In Game Purchase", "ip");
		entries.add(new InGamePurchaseData(purchaseId, purchaseType, 
				purchaseAmount, purchasePrice, purchasePriceCurrency));
	}
	
	@Override
	public boolean addEntry(Metric m) {
		// Any Metric that is not an InGamePurchaseMetric throws ClassCastException here. A null
		// argument passes the cast and reaches the null check below.
		return addEntry((InGamePurchaseMetric)m);
	}

	public boolean addEntry(InGamePurchaseMetric m) {
		boolean result = false;
		
		if (m != null) {
			// Every entry of m is appended and duplicates are kept. Merging a metric holding 1
			// purchase into one holding 2 gives size 3.
			entries.addAll(m.entries);
			result = true;
		}
		
		return result;
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		
		try {
			
			JSONArray array = new JSONArray();
			for (Object object : entries) {
				InGamePurchaseData item = (InGamePurchaseData) object;
				
				JSONObject eJson = new JSONObject();
				
				eJson.put(PURCHASE_ID_KEY, item.getPurchaseId());
				eJson.put(PURCHASE_AMOUNT_KEY, item.getPurchaseAmount());
				eJson.put(PURCHASE_PRICE_CURRENCY_KEY, item.getPurchasePriceCurrency());
				eJson.put(PURCHASE_PRICE_KEY, item.getPurchasePrice());
				eJson.put(PURCHASE_TYPE_KEY, item.getPurchaseType());
				// Unlike the other keys, "timestamp" is a literal; it uses the same key name that
				// RealPaymentMetric and GameSessionMetric write.
				eJson.put("timestamp", item.getTimestamp());
				
				array.put(eJson);
			}
			
			json.put("entries", array);
			
		} catch (JSONException e) {
			// On a JSONException the stack trace is printed and whatever was built so far is
			// returned, which can be an empty object.
			e.printStackTrace();
		}
		
		return json;
	}
}

/*
 * Accumulates real-money payments under the metric code "rp", grouped by payment name. Each name
 * maps to a list of RealPaymentData holding an order id, a price, a currency code and a timestamp.
 * The constructor seeds one name with one payment. addEntry merges another metric's groups name by
 * name. size counts payments across all names. toJSON writes one object per name, each with its
 * own "entries" array.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealPaymentMetric extends AggregatedMetric {
	/**
	 * Keys are payment names and values are CopyOnWriteArrayLists of RealPaymentData. A name is
	 * present only with a list that addEntry or the constructor created.
	 */
	private HashMap entriesByName = new HashMap();
	
	public RealPaymentMetric(String paymentName, String paymentId, float inAppPrice, String inAppCurrencyIsoCode) {
		super("Real payment", "rp");
		// The list must exist before the add on the next line, which looks it up again by the same
		// name.
		entriesByName.put(paymentName, new CopyOnWriteArrayList());
		
		RealPaymentData payment = new RealPaymentData(paymentId, inAppPrice, inAppCurrencyIsoCode);
		((CopyOnWriteArrayList)entriesByName.get(paymentName)).add(payment);
	}
	
	@Override
	public boolean addEntry(Metric m) {
		// A Metric of any other class throws ClassCastException. A null argument reaches the null
		// check and returns false.
		return addEntry((RealPaymentMetric)m);
	}

	public boolean addEntry(RealPaymentMetric m) {
		if (m != null) {
			
			final Set<Map.Entry<String, CopyOnWriteArrayList>> entrySet = m.entriesByName.entrySet();
			for (Map.Entry<String, CopyOnWriteArrayList> entry : entrySet) {
				final String key = entry.getKey();
				// A name missing from this metric gets a new list; an existing name keeps its list
				// and is appended to. Merging {gold:[a]} into {gold:[b], gems:[c]} gives
				// {gold:[b,a], gems:[c]}.
				if (entriesByName.get(key) == null) {
					entriesByName.put(key, new CopyOnWriteArrayList());
				}
				
				((CopyOnWriteArrayList)entriesByName.get(key)).addAll(entry.getValue());
			}
			return true;
		}
		return false;
	}

	@Override
	public int size() {
		int result = 0;
		// The count is payments, not names. {gold:[b,a], gems:[c]} has size 3.
		for (Object object : entriesByName.values()) {
			CopyOnWriteArrayList list = (CopyOnWriteArrayList) object;
			result += list.size();
		}
		return result;
	}
	
	@Override
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		
		try {
			
			JSONArray array = new JSONArray();
			
			final Set<Map.Entry<String, CopyOnWriteArrayList>> entrySet = entriesByName.entrySet();
			for (Map.Entry<String, CopyOnWriteArrayList> entry : entrySet) {
                
                JSONObject eJson = new JSONObject();
                // Output shape is {"entries":[{"name":n,"entries":[{orderId, price, currencyCode,
                // timestamp}, ...]}, ...]}. The order of names follows HashMap iteration, which is
                // not insertion order.
                eJson.put("name", entry.getKey());
                
                JSONArray eArray = new JSONArray();
                for (Object object : entry.getValue()) {
                	RealPaymentData item = (RealPaymentData)object;
                	
                	JSONObject childJson = new JSONObject();
                	childJson.put("orderId", item.getPaymentId());
                	childJson.put("price", item.getInAppPrice());
                	childJson.put("currencyCode", item.getInAppCurrencyISOCode());
                	childJson.put("timestamp", item.getTimestamp());
                	eArray.put(childJson);
				}
                
                eJson.put("entries", eArray);
				
				array.put(eJson);
			}
			
			json.put("entries", array);
			
		} catch (JSONException e) {
			// On a JSONException the stack trace is printed and the partly filled object is
			// returned.
			e.printStackTrace();
		}
		
		return json;
	}

}

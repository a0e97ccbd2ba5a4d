/*
 * Holds one in-game purchase: its id, type, amount, and price with a currency code, plus a
 * timestamp. The constructor sets every field and the class exposes only getters. The timestamp is
 * not passed in; it comes from the device clock when the object is built.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public class InGamePurchaseData implements Serializable {
	
	private String purchaseId;
	private String purchaseType;
	private String purchasePriceCurrency;
	private int purchaseAmount;
    private float purchasePrice;
	private long timestamp;
	
	public InGamePurchaseData(String purchaseId, String purchaseType,
			int purchaseAmount, float purchasePrice, String purchasePriceCurrency) {
		
		this.purchaseId = purchaseId;
		this.purchaseType = purchaseType;
		this.purchaseAmount = purchaseAmount;
		this.purchasePrice = purchasePrice;
		this.purchasePriceCurrency = purchasePriceCurrency;
		// The timestamp records when this object was created, so every entry carries its own
		// creation time once entries are merged.
		this.timestamp = DeviceUtils.getCurrentUnixTime();
	}
	
	public int getPurchaseAmount() {
		return purchaseAmount;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public float getPurchasePrice() {
		return purchasePrice;
	}
	
	public String getPurchasePriceCurrency() {
		return purchasePriceCurrency;
	}
	
	public String getPurchaseType() {
		return purchaseType;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
}

/*
 * Holds one payment's id, price and currency code with its creation time in whole seconds; every
 * field is set once in the constructor and only read through getters afterwards.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

/**
 * One real-money payment entry, stamped with the time it was created.
 */
public class RealPaymentData implements Serializable {
	
	private String paymentId;
	/**
	 * A float keeps about seven significant digits, so 1234567.89 is stored as 1234567.9.
	 */
	private float inAppPrice;
	private String inAppCurrencyISOCode;
	private long timestamp;
	
	public RealPaymentData(String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
		
		this.paymentId = paymentId;
		this.inAppPrice = inAppPrice;
		this.inAppCurrencyISOCode = inAppCurrencyISOCode;
		this.timestamp = DeviceUtils.getCurrentUnixTime();
	}
	
	public String getPaymentId() {
		return paymentId;
	}
	
	public float getInAppPrice() {
		return inAppPrice;
	}
	
	public String getInAppCurrencyISOCode() {
		return inAppCurrencyISOCode;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
}

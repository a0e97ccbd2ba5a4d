/*
 * A serializable event record stamped with its creation time in whole seconds; its JSON holds only
 * that timestamp, so the name and code are seen only through getMetricCode and toString.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple metric: one event under its code, stamped with the time it was created.
 */
public class Metric implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String name;
	private String metricCode;
	private long timestamp;
	
	public Metric(String name, String metricCode) {
		this.name = name;
		this.metricCode = metricCode;
		// Whole seconds: metrics created 1,200 ms and 1,900 ms into the same second get the same
		// timestamp.
		this.timestamp = DeviceUtils.getCurrentUnixTime();
	}
	
	public String getMetricCode() {
		return metricCode;
	}
	
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		try {
			json.put("timestamp", timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	public String toString() {
		return name + " (" + metricCode + ")";
	}
}

/*
 * Records one finished game session as a simple metric with code "gs". At construction it stores
 * four parameters: the start timestamp, a length computed against the current clock, and the start
 * and end reason codes. toJSON copies those four parameters into a flat JSON object.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSessionMetric extends Metric {
	public GameSessionMetric(long timestamp, StartSessionEvent startReason,
			EndSessionEvent endReason) {
		super("Game Session", "gs");
		addParameter("timestamp", timestamp);
		// Length is the device clock at construction minus the given start time, in the same units
		// as DeviceUtils.getCurrentUnixTime. Starting at 1000 and building at 1600 gives 600. So
		// the metric should be built when the session ends.
		addParameter("length", DeviceUtils.getCurrentUnixTime() - timestamp);
		// startReason and endReason are dereferenced, so a null reason throws
		// NullPointerException.
		addParameter("startReason", startReason.getReasonCode());
		addParameter("endReason", endReason.getReasonCode());
		
		CoreLog.i("Game Session", "Length: " + getParameter("length"));
	}

	@Override
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		try {
			
			// The values are read back through getParameter under the same names addParameter used
			// above.
			json.put("timestamp", getParameter("timestamp"));
			json.put("length", getParameter("length"));
			json.put("startReason", getParameter("startReason"));
			json.put("endReason", getParameter("endReason"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}

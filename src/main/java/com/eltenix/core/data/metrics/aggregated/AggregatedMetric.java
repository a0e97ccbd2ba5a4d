package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONObject;

/**
 * A metric that gathers entries: MetricsStorage keeps one per code and level and merges later
 * ones into it with addEntry. toJSON gives the entries under "entries".
 */
public abstract class AggregatedMetric extends Metric {
	
	private static final long serialVersionUID = 1L;

	public AggregatedMetric(String name, String metricCode) {
		super(name, metricCode);
	}
	
	public abstract boolean addEntry(Metric m);
	
	public abstract int size();
	
	@Override
	public abstract JSONObject toJSON();
}

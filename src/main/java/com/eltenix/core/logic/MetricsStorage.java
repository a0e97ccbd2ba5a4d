package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects metrics per game level so they can be counted and sent as one JSON object. Both maps
 * are keyed by LevelData, which compares level number and timestamp, so one level number can own
 * several keys after level changes. setLevel registers a key in both maps. addMetric then finds a
 * key by level number, appends simple metrics to a list, and folds aggregated metrics with the
 * same code into one instance via addEntry. size, isPossibleSend and toJSON read both maps, and
 * only addMetric is synchronized.
 */
public class MetricsStorage implements Serializable {
	private static final long serialVersionUID = 2L;
	public static final String NAME = MetricsStorage.class.getSimpleName();

	/**
	 * Maps LevelData to an ArrayList of non-aggregated Metric objects, in insertion order per
	 * level.
	 */
	private HashMap simpleMetricsByLevel = new HashMap();
	/**
	 * Maps LevelData to a HashMap from metric code to the single AggregatedMetric holding all
	 * entries for that code.
	 */
	private HashMap aggregatedMetricsByLevel = new HashMap();

	/**
	 * Counts setLevel calls made with isLevelChanged true, and size adds it to the total.
	 */
	private int levelChangeCount = 0;

	public MetricsStorage() {
	}

	public MetricsStorage(int levelId) {
		this();
		// Registers the starting level with a zero timestamp, so addMetric for this level finds a
		// key without any level change.
		setLevel(levelId, false);
	}

	public synchronized boolean addMetric(int levelId, Metric metric) {
		
		// The scan covers only the simple map's keys and takes the first one whose level number
		// matches. When several keys share a level after level changes, HashMap iteration order
		// decides which key is picked.
		LevelData levelData = null;
		Set entryKeys = simpleMetricsByLevel.keySet();
		for (Object value : entryKeys) {
			LevelData ld = (LevelData)value;
			if(ld.getLevel() == levelId){
				levelData = ld;
				break;
			}
		}
		
		// An unregistered level falls back to level 1 with timestamp 0. So addMetric(7, m) with no
		// level 7 key files m under level 1.
		if(levelData == null) levelData = new LevelData(1, false); 

		boolean isAdded = false;
		
		if (metric instanceof AggregatedMetric) {

			if(aggregatedMetricsByLevel.get(levelData) == null)
				aggregatedMetricsByLevel.put(levelData, new HashMap());

			final String metricCode = metric.getMetricCode();
			AggregatedMetric gMetric = (AggregatedMetric) metric;

			// A second metric with the same code is not stored itself; the stored one absorbs its
			// entries. Adding two "ip" metrics for one level leaves one "ip" metric of size 2.
			if (((HashMap)aggregatedMetricsByLevel.get(levelData)).containsKey(metricCode)) {
				isAdded = ((AggregatedMetric) ((HashMap)aggregatedMetricsByLevel
						.get(levelData)).get(metricCode)).addEntry(gMetric);
			} else {
				((HashMap)aggregatedMetricsByLevel.get(levelData)).put(metricCode,
						gMetric);
				isAdded = true;
			}

		} else {
			if(simpleMetricsByLevel.get(levelData) == null)
				simpleMetricsByLevel.put(levelData, new ArrayList());
			
			ArrayList array = (ArrayList) simpleMetricsByLevel.get(levelData);
			// Simple metrics are never merged, and adding the same metric twice stores it twice.
			isAdded = array.add(metric);
		}
		
		return isAdded;
	}

	/**
	 * This returns the live map for the first key matching the level, so changes to it affect the
	 * storage. When nothing matches, it returns a new empty map that is not stored.
	 */
	public HashMap getAggregatedMetrics(int levelId) {
		Set entries = aggregatedMetricsByLevel.entrySet();
		for (Object obj : entries) {
			Map.Entry entry = (Map.Entry)obj;
			final LevelData ld = (LevelData)entry.getKey();
			if(ld.getLevel() == levelId){
				return (HashMap) entry.getValue();
			}
		}
		
		return new HashMap();
	}

	/**
	 * This follows the same rule as getAggregatedMetrics: a live list for the first matching key,
	 * or a new unstored list.
	 */
	public ArrayList getSimpleMetrics(int levelId) {
		Set entries = simpleMetricsByLevel.entrySet();
		
		for (Object obj : entries) {
			Map.Entry entry = (Map.Entry)obj;
			final LevelData ld = (LevelData)entry.getKey();
			if(ld.getLevel() == levelId){
				return (ArrayList) entry.getValue();
			}
		}
		
		return new ArrayList();
	}
	
	/**
	 * The search covers every level and ignores case, matching simple metrics by their code and
	 * aggregated metrics by their map key.
	 */
	public boolean isMetricExist(String metricCode) {
		for (Object object : simpleMetricsByLevel.values()) {
			ArrayList array = (ArrayList) object;
			for (Object object2 : array) {
				 if (((Metric)object2).getMetricCode().equalsIgnoreCase(metricCode))
					 return true;
			}
		}
		for (Object object : aggregatedMetricsByLevel.values()) {
			HashMap metricsByCode = (HashMap) object;
			Set entryKeys = metricsByCode.keySet();
			for (Object object2 : entryKeys) {
				if (((String)object2).equalsIgnoreCase(metricCode))
					return true;
			}
		}
		return false;
	}

	public boolean isPossibleSend() {
		// This counts level keys, not metrics, so it returns true as soon as any level is
		// registered, even if every list and map under it is empty.
		if ((simpleMetricsByLevel.size() + aggregatedMetricsByLevel.size()) == 0) {
			return false;
		}
		return true;
	}

	// Level setting
	public void setLevel(int levelId, boolean isLevelChanged) {
		// With isLevelChanged false this key equals any earlier zero-timestamp key for the level,
		// so nothing is duplicated. With true it carries the current time and forms a new key.
		LevelData levelData = new LevelData(levelId, isLevelChanged);
		
		if (simpleMetricsByLevel.get(levelData) == null)
			simpleMetricsByLevel.put(levelData, new ArrayList());
		
		if (aggregatedMetricsByLevel.get(levelData) == null)
			aggregatedMetricsByLevel.put(levelData, new HashMap());
		
		if(isLevelChanged) levelChangeCount++;
	}

	public int size() {
		// The total is level changes, plus simple metrics, plus each aggregated metric's entry
		// count. Two level changes, three simple metrics and one "ip" metric with 4 entries give
		// 9.
		int result = levelChangeCount;
		
		Set simpleEntries = simpleMetricsByLevel.entrySet();
		for (Object simple : simpleEntries) {
			Map.Entry sEntry = (Map.Entry) simple;
			ArrayList sMetrics = (ArrayList) sEntry.getValue();
			result += sMetrics.size();
		}
		
		Set aggregatedEntries = aggregatedMetricsByLevel.entrySet();
		for (Object aggregated : aggregatedEntries) {
			Map.Entry aEntry = (Map.Entry)aggregated;
			HashMap aMetrics = (HashMap) aEntry.getValue();
			
			Collection aCollection = aMetrics.values();
			for (Object aMetric : aCollection) {
				AggregatedMetric am = (AggregatedMetric)aMetric;
				result+= am.size();
			}
		}
		
		
		return result;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		try {
			// The output shape is {"<level>": {"events": {"<code>": [...]}, "timestamp": t}}. Keys
			// sharing a level number merge into one object, and the last non-zero timestamp
			// visited overwrites earlier ones.
			Iterator sIterator = simpleMetricsByLevel.entrySet().iterator();
			
			while (sIterator.hasNext()) {
				Map.Entry entry = (Map.Entry) sIterator.next();
				
				LevelData ld = (LevelData) entry.getKey();
				String levelId = String.valueOf(ld.getLevel());
				
				if (!json.has(levelId)) {
					json.put(levelId, new JSONObject());
				}
				
				JSONObject levelObject = json.getJSONObject(levelId);
				
				if (!levelObject.has("events")) {
					levelObject.put("events", new JSONObject());
				}
				
				if (ld.getTimestamp() != 0) {
					levelObject.put("timestamp", ld.getTimestamp());
				}
				
				JSONObject metricCategory = levelObject.getJSONObject("events");
				
				ArrayList array = (ArrayList) entry.getValue();
				
				for (Object o : array) {
					Metric m = (Metric) o;
					
					// Each simple metric's toJSON is appended to the array for its code, so
					// repeated codes become several array elements.
					if (!metricCategory.has(m.getMetricCode())) {
						metricCategory.put(m.getMetricCode(), new JSONArray());
					}
					
					metricCategory.getJSONArray(m.getMetricCode()).put(
							m.toJSON());
				}

			}
			
			// This second pass reuses the level objects and "events" created by the first, so
			// simple and aggregated metrics of a level share one "events" object.
			Iterator aIterator = aggregatedMetricsByLevel.entrySet().iterator();
			
			while (aIterator.hasNext()) {
				Map.Entry aEntry = (Map.Entry) aIterator.next();
				
				LevelData ld = (LevelData)aEntry.getKey();
				String levelId = String.valueOf(ld.getLevel());
				
				if (!json.has(levelId)) {
					json.put(levelId, new JSONObject());
				}

				JSONObject levelObject = json.getJSONObject(levelId);
				
				if (!levelObject.has("events")) {
					levelObject.put("events", new JSONObject());
				}
				
				if (ld.getTimestamp() != 0) {
					levelObject.put("timestamp", ld.getTimestamp());
				}
				
				JSONObject metricCategory = levelObject.getJSONObject("events");

				HashMap aMetrics = (HashMap) aEntry.getValue();
				Set entrySet = aMetrics.entrySet();
				
				for (Object object : entrySet) {
					Map.Entry entry = (Map.Entry)object;
					AggregatedMetric am = (AggregatedMetric) entry.getValue();
					
					if (!metricCategory.has(am.getMetricCode())) {
						// The aggregated "entries" array goes directly under the code. If a code
						// already exists for that level, the later entries are added to its array.
						metricCategory.put(am.getMetricCode(),
								am.toJSON().get("entries"));
					} else {
						JSONArray entries = am.toJSON().getJSONArray("entries");
						for (int i = 0; i < entries.length(); i++)
							metricCategory.getJSONArray(am.getMetricCode()).put(entries.get(i));
					}
				}
			}
			
		} catch (Exception e) {
			// Any exception, including a failed cast, is logged and the partly built object is
			// returned, so callers can receive incomplete data without an exception.
			CoreLog.e(NAME, "", e);
		}
		return json;
	}

	@Override
	public final String toString() {
		// The output relies on HashMap.toString, which prints each key through LevelData.toString.
		return "\n Simple: " + simpleMetricsByLevel + "\n Aggregated: "
				+ aggregatedMetricsByLevel;
	}
}

/*
 * Identifies a game level together with the moment it was entered, for use as a map key in
 * MetricsStorage. Equality and hashing use both the level number and the timestamp. The same level
 * entered at different times therefore forms distinct keys, while instances without a timestamp
 * collapse into one.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public class LevelData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private int level;
	/**
	 * 0 means no level change was recorded, and MetricsStorage omits the timestamp from JSON in
	 * that case.
	 */
	private long timestamp = 0;
	
	public LevelData(){
		this.level = 1;
	}
	
	public LevelData(int level, boolean isLevelChanged){
		this.level = level;
		// Only a real level change stamps the clock; otherwise the timestamp stays 0.
		if(isLevelChanged) this.timestamp = DeviceUtils.getCurrentUnixTime();
	}

	public int getLevel() {
		return level;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public final String toString() {
		return "Level: " + level + " Timestamp: " + timestamp;
	}
	
	@Override
    public final boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        } else if (!(otherObject instanceof LevelData)) {
            return false;
        } else {
        	LevelData other = (LevelData)otherObject;
            // LevelData(3,false) equals another LevelData(3,false) but not a LevelData(3,true)
            // built later, because their timestamps differ.
            return (level == other.level) && (timestamp == other.timestamp);
        }
    }
	
	@Override
    public final int hashCode() {
        // The long timestamp is folded to an int by XORing its high and low halves, keeping
        // hashCode consistent with equals.
        return level * 31 + (int)(timestamp ^ (timestamp >>> 32));
    }
}

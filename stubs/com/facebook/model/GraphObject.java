// Stand-in for the Facebook SDK's GraphObject (the Facebook SDK is not available here).
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    Object getProperty(String name);

    JSONObject getInnerJSONObject();
}

// Stand-in for com.facebook.model.GraphUser of the Facebook SDK 3.x (sign-in and sharing service).
package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Facebook user as the "me" request answers it: a JSON object with "id", "name" and, when the
 * user has one, "email".
 */
public class GraphUser {

	private final JSONObject json;

	/**
	 * A class here; in the SDK, GraphUser is an interface made through GraphObject.Factory.
	 */
	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getName() {
		return json.optString("name", null);
	}

	/**
	 * @return the user's properties by name
	 */
	public Map<String, Object> asMap() {
		Map<String, Object> result = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			result.put(key, json.opt(key));
		}
		return result;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}

/*
 * Takes an action name with JSON parameters and returns a JSON result.
 */
package com.evsara.snsutils;

import org.json.JSONObject;

public interface SNSPluginInterface {
	public JSONObject doAction(String action, JSONObject param);
}

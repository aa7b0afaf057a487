package com.lanmelia.android.currency.datastore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classes implement this interface is convertible to {@link JSONObject}.
 * 
 * 
 */
public interface JSONConvertable 
{
	/**
	 * To JSON object.
	 *
	 * @return the JSON object
	 * @throws JSONException the JSON exception
	 */
	JSONObject toJSONObject() throws JSONException;
}

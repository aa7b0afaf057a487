/*
 * Gets the previous close rate for each pair with one form POST per pair. It reads the first
 * result's price minus its change from the JSON reply. Pairs it cannot rate are left out of the
 * map.
 */
package com.lanmelia.android.currency.converter;

import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.utils.HttpUtils;
import com.lanmelia.android.currency.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class YahooPreviousCloseBackupCurrencyConverter implements CurrencyConverter {

	@Override
	public Map convert(CurrencyPair... currencyPairs) {
		try
		{
			Map retval = new HashMap();
			for (CurrencyPair pair : currencyPairs)
			{
				// Pairs with equal currency names get 1 and make no request.
				if (pair.source.name.equals(pair.destination.name))
				{
					retval.put(pair, 1D);
				}
				else
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("currencyfrInput1", pair.source.name);
					params.put("currencySym1", pair.source.name);
					params.put("currencyName1", "");
					params.put("currencyfrInput2", pair.destination.name);
					params.put("currencySym2", pair.destination.name);
					params.put("currencyName2", "");
					params.put("currencyInput", "flatrates");
					String jsonText = HttpUtils.getInstance().postResponseContent("http://finance.yahoo.com/connection/currency-investing", params);
					
					JSONObject json = new JSONObject(jsonText);
					JSONArray resources = json.getJSONObject("list").getJSONArray("resources");
					// With no resources the pair is left out of the map, so a caller checking keys
					// sees it as unconverted.
					if (resources.length() > 0)
					{
						JSONObject result = resources.getJSONObject(0);
						JSONObject fields = result.getJSONObject("resource").getJSONObject("fields");
						// Previous close is the current price less the change; for example, price
						// 1.2500 and change 0.0020 give 1.2480.
						double rate = Double.parseDouble(fields.getString("price")) - Double.parseDouble(fields.getString("change"));
						
						retval.put(pair, rate);
					}
				}
			}
			
			return retval;
		}
		catch(Exception e)
		{
			// A failure on any single pair drops the rates already gathered and returns null.
			Logger.error(YahooPreviousCloseBackupCurrencyConverter.class, e);
			return null;
		}
	}

}

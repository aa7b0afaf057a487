package com.lanmelia.android.currency.widget.entity;

import common.android.app.base.json.JsonSerializable;
import common.android.app.base.model.Currency;
import common.android.app.base.util.DateFormatter;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetCurrencyRateData implements JsonSerializable  {

    public Currency baseCurrency;
    public List<WidgetCurrencyRate> currencyRates;
    public Date lastUpdatedDate;
    public Boolean lastUpdateSucceeded;

    public WidgetCurrencyRateData() {
        this(new JSONObject());
    }

    public WidgetCurrencyRateData(JSONObject json) {
        try {
            baseCurrency =  Currency.byCode.get(json.get("baseCurrency"));
        } catch (Exception e) {
            baseCurrency = Currency.byCode.get("USD");
        }

        currencyRates = Collections.synchronizedList(new LinkedList<WidgetCurrencyRate>());
        try {
            JSONArray array = json.getJSONArray("currencyRates");
            for (int i = 0; i < array.length(); i++) {
                WidgetCurrencyRate rate = new WidgetCurrencyRate(array.getJSONObject(i));
                currencyRates.add(rate);
            }
        } catch (Exception e) {
            // Each default entry comes from the no-argument constructor, so its own base is USD
            // whatever this object's base is, and it has no rate.
            for (String currencyname : Currency.defaultCodes) {
                WidgetCurrencyRate rate = new WidgetCurrencyRate();
                rate.currency = Currency.byCode.get(currencyname);
                currencyRates.add(rate);
            }
        }

        try {
            // The same DateFormatter writes this string in toJson, so both sides must keep one
            // format.
            lastUpdatedDate = DateFormatter.parse(json.getString("lastUpdatedDate"));
        } catch (Exception e) {
            lastUpdatedDate = null;
        }

        try {
            // The key "lastUpdatSucceeded" must match the one written in toJson, or saved state
            // reads back as null.
            lastUpdateSucceeded = json.getBoolean("lastUpdatSucceeded");
        } catch (Exception e) {
            lastUpdateSucceeded = null;
        }
    }

	@Override
	public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("baseCurrency", baseCurrency.code);

        JSONArray array = new JSONArray();
        for (WidgetCurrencyRate rate : currencyRates) {
            array.put(rate.toJson());
        }
        json.put("currencyRates", array);
        json.put("lastUpdatedDate", DateFormatter.format(lastUpdatedDate));
        // A null Boolean removes the key, which the constructor reads back as null.
        json.put("lastUpdatSucceeded", lastUpdateSucceeded);

		return json;
	}
}

package com.lanmelia.android.currency.widget.entity;

import common.android.app.base.json.JsonSerializable;
import common.android.app.base.model.Currency;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetCurrencyData implements JsonSerializable {

    public Currency baseCurrency;
    public List<Currency> myCurrencies;

    public WidgetCurrencyData() {
        this(new JSONObject());
    }

    /**
     * Each field is read on its own: a missing or unreadable key falls back to USD without
     * touching the list below.
     */
    public WidgetCurrencyData(JSONObject json) {
        try {
            baseCurrency =  Currency.byCode.get(json.get("baseCurrency"));
        } catch (Exception e) {
            baseCurrency = Currency.byCode.get("USD");
        }

        myCurrencies = Collections.synchronizedList(new LinkedList<Currency>());
        try {
            JSONArray array = json.getJSONArray("myCurrencies");
            for (int i = 0; i < array.length(); i++) {
                myCurrencies.add(Currency.byCode.get(array.get(i)));
            }
        } catch (Exception e) {
            for (String currencyname : Currency.defaultCodes) {
                myCurrencies.add(Currency.byCode.get(currencyname));
            }
        }
    }

	@Override
	public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Only codes are written, and the constructor maps them back through byCode, so the list
        // order survives a round trip.
        json.put("baseCurrency", baseCurrency.code);

        JSONArray array = new JSONArray();
        for (Currency currency : myCurrencies) {
            array.put(currency.code);
        }
        json.put("myCurrencies", array);

		return json;
	}
}

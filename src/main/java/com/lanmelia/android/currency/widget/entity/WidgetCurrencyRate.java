package com.lanmelia.android.currency.widget.entity;

import common.android.app.base.json.JsonSerializable;
import common.android.app.base.model.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetCurrencyRate implements JsonSerializable {

    public Currency baseCurrency;
    public Currency currency;
    public Double rate;
    public Double previousClose;

    public WidgetCurrencyRate() {
        this(new JSONObject());
    }

    /**
     * Either currency falls back to USD on its own when its key is missing or unreadable.
     */
    public WidgetCurrencyRate(JSONObject json) {

        try {
            baseCurrency = Currency.byCode.get(json.get("baseCurrency"));
        } catch (Exception e) {
            baseCurrency = Currency.byCode.get("USD");
        }

        try {
            currency =  Currency.byCode.get(json.get("currency"));
        } catch (Exception e) {
            currency = Currency.byCode.get("USD");
        }

        try {
            rate = json.getDouble("rate");
        } catch (Exception e) {
            // Null rather than zero, so a missing rate stays distinguishable from a real value.
            rate = null;
        }

        try {
            previousClose = json.getDouble("previousClose");
        } catch (Exception e) {
            previousClose = null;
        }
    }

	@Override
	public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("baseCurrency", baseCurrency.code);
        json.put("currency", currency.code);
        // A Double binds to put(String, Object), so a null rate removes the key instead of
        // throwing, and reads back as null.
        json.put("rate", rate);
        json.put("previousClose", previousClose);
		return json;
	}
}

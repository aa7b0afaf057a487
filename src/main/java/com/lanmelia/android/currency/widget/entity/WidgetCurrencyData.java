package com.lanmelia.android.currency.widget.entity;

import com.lanmelia.android.currency.datastore.JSONConvertable;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.utils.Assert;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetCurrencyData implements JSONConvertable {

    public Currency baseCurrency;
    public List<Currency> myCurrencies;

    public WidgetCurrencyData() {
        this(new JSONObject());
    }

    /**
     * Each field is read on its own: a missing or unreadable key, or an unknown currency, falls
     * back to USD without touching the list below.
     */
    public WidgetCurrencyData(JSONObject json) {
        try {
            baseCurrency =  (Currency) Currency.CURRENCIES_BY_NAME.get(json.get("baseCurrency"));
            Assert.argNotNull(baseCurrency, "json.baseCurrency");
        } catch (Exception e) {
            baseCurrency = (Currency) Currency.CURRENCIES_BY_NAME.get("USD");
        }

        myCurrencies = Collections.synchronizedList(new LinkedList<Currency>());
        try {
            JSONArray array = json.getJSONArray("myCurrencies");
            // An unknown currency is left out.
            for (int i = 0; i < array.length(); i++) {
                if (Currency.CURRENCIES_BY_NAME.containsKey(array.get(i)))
                    myCurrencies.add((Currency) Currency.CURRENCIES_BY_NAME.get(array.get(i)));
            }
        } catch (Exception e) {
            for (String currencyname : Currency.DEFAULT_MY_CURRENCY_NAMES) {
                myCurrencies.add((Currency) Currency.CURRENCIES_BY_NAME.get(currencyname));
            }
        }
    }

	@Override
	public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Only codes are written, and the constructor maps them back through CURRENCIES_BY_NAME, so the list
        // order survives a round trip.
        json.put("baseCurrency", baseCurrency.name);

        JSONArray array = new JSONArray();
        for (Currency currency : myCurrencies) {
            array.put(currency.name);
        }
        json.put("myCurrencies", array);

		return json;
	}
}

/*
 * Holds one currency's rate and previous close against a base currency, read from a JSON object
 * and written back to one. The constructor reads each key in its own try block, so one bad value
 * never resets the others: currencies fall back to USD, numbers to null. toJSONObject writes
 * currency codes and the two numbers under the same keys the constructor reads.
 */
package com.lanmelia.android.currency.widget.entity;

import com.lanmelia.android.currency.datastore.JSONConvertable;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.utils.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetCurrencyRate implements JSONConvertable {

    public Currency baseCurrency;
    public Currency currency;
    public Double rate;
    public Double previousClose;

    /**
     * An empty object takes every fallback, giving USD against USD with null rate and previous
     * close.
     */
    public WidgetCurrencyRate() {
        this(new JSONObject());
    }

    /**
     * Either currency falls back to USD on its own when its key is missing, unreadable or unknown.
     */
    public WidgetCurrencyRate(JSONObject json) {

        try {
            baseCurrency = (Currency) Currency.CURRENCIES_BY_NAME.get(json.get("baseCurrency"));
            // An unknown code makes the map lookup return null; the assertion turns that into an
            // exception so the catch applies the USD fallback.
            Assert.argNotNull(baseCurrency, "json.baseCurrency");
        } catch (Exception e) {
            baseCurrency = (Currency) Currency.CURRENCIES_BY_NAME.get("USD");
        }

        try {
            currency =  (Currency) Currency.CURRENCIES_BY_NAME.get(json.get("currency"));
            Assert.argNotNull(currency, "json.currency");
        } catch (Exception e) {
            currency = (Currency) Currency.CURRENCIES_BY_NAME.get("USD");
        }

        try {
            rate = json.getDouble("rate");
        } catch (Exception e) {
            // Null marks a missing or non-numeric rate, kept apart from a real rate of zero.
            rate = null;
        }

        try {
            previousClose = json.getDouble("previousClose");
        } catch (Exception e) {
            previousClose = null;
        }
    }

	@Override
	public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("baseCurrency", baseCurrency.name);
        json.put("currency", currency.name);
        // Android's JSONObject.put drops the key when the value is null, so a null rate is written
        // as no key and reads back as null.
        json.put("rate", rate);
        json.put("previousClose", previousClose);
		return json;
	}
}

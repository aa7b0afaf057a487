/*
 * Holds the widget's rates against one base currency, plus when rates were last updated and
 * whether that update worked, saved as JSON. The constructor reads each key on its own with its
 * own fallback. Each element of the rate array is handed to WidgetCurrencyRate, whose per-field
 * fallbacks then apply. A missing array gives one placeholder rate per default currency.
 * toJSONObject writes the same keys back, so an object saved and read again keeps its fields.
 */
package com.lanmelia.android.currency.widget.entity;

import com.lanmelia.android.currency.datastore.JSONConvertable;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.FormatUtils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetCurrencyRateData implements JSONConvertable  {

    public Currency baseCurrency;
    public List<WidgetCurrencyRate> currencyRates;
    public Date lastUpdatedDate;
    public Boolean lastUpdateSucceeded;

    public WidgetCurrencyRateData() {
        this(new JSONObject());
    }

    public WidgetCurrencyRateData(JSONObject json) {
        try {
            baseCurrency =  (Currency) Currency.CURRENCIES_BY_NAME.get(json.get("baseCurrency"));
            Assert.argNotNull(baseCurrency, "json.baseCurrency");
        } catch (Exception e) {
            baseCurrency = (Currency) Currency.CURRENCIES_BY_NAME.get("USD");
        }

        // The synchronized wrapper makes each single add or get call on the list synchronized.
        currencyRates = Collections.synchronizedList(new LinkedList<WidgetCurrencyRate>());
        try {
            JSONArray array = json.getJSONArray("currencyRates");
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on an element that is not an object, which ends the loop;
                // the catch then appends the default entries after those already added, so [valid,
                // 5] yields one parsed rate followed by the defaults.
                WidgetCurrencyRate rate = new WidgetCurrencyRate(array.getJSONObject(i));
                currencyRates.add(rate);
            }
        } catch (Exception e) {
            for (String currencyname : Currency.DEFAULT_MY_CURRENCY_NAMES) {
                // Placeholders keep the USD base from WidgetCurrencyRate's own fallback, not this
                // object's baseCurrency, and their rate and previous close stay null.
                WidgetCurrencyRate rate = new WidgetCurrencyRate();
                rate.currency = (Currency) Currency.CURRENCIES_BY_NAME.get(currencyname);
                currencyRates.add(rate);
            }
        }

        try {
            // FormatUtils.formatDate writes this string in toJSONObject, so both sides must keep one
            // format.
            lastUpdatedDate = FormatUtils.parseDate(json.getString("lastUpdatedDate"));
        } catch (Exception e) {
            // Null stands for a missing or unparseable date.
            lastUpdatedDate = null;
        }

        try {
            // The key "lastUpdatSucceeded" must match the one written in toJSONObject, or saved state
            // reads back as null.
            lastUpdateSucceeded = json.getBoolean("lastUpdatSucceeded");
        } catch (Exception e) {
            lastUpdateSucceeded = null;
        }
    }

	@Override
	public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("baseCurrency", baseCurrency.name);

        JSONArray array = new JSONArray();
        for (WidgetCurrencyRate rate : currencyRates) {
            array.put(rate.toJSONObject());
        }
        json.put("currencyRates", array);
        json.put("lastUpdatedDate", FormatUtils.formatDate(lastUpdatedDate));
        // A null value drops this key, so an unknown outcome is saved as absence and reads back as
        // null.
        json.put("lastUpdatSucceeded", lastUpdateSucceeded);

		return json;
	}
}

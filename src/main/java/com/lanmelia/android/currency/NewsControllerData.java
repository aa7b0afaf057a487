/*
 * Persisted news state: refresh interval, last update time, cached news, currency and language,
 * read from JSON and written back by toJSONObject under the same keys. Each field is read in its
 * own try block, so a missing or bad field resets only itself. The no-argument constructor parses
 * an empty object and so gets every fallback: interval 600, no date, empty list, USD and the
 * default language.
 */
package com.lanmelia.android.currency;

import com.lanmelia.android.currency.datastore.JSONConvertable;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.News;
import com.lanmelia.android.currency.news.Language;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsControllerData implements JSONConvertable {

    public NewsControllerData() {
        this(new JSONObject());
    }

    public NewsControllerData(JSONObject json) {
        try {
            // A missing key makes getLong throw, which selects DEFAULT_REFRESH_INTERVAL.
            this.refreshInterval = json.getLong(this.refreshIntervalKey);
        } catch (Exception ex) {
            Logger.warn(getClass(), "Deserialization Error", ex);
            this.refreshInterval = DEFAULT_REFRESH_INTERVAL;
        }

        try {
            this.lastUpdatedDate = FormatUtils.parseDate(json.getString(this.lastUpdatedDateKey));
        } catch (Exception ex) {
            Logger.warn(getClass(), "Deserialization Error", ex);
            this.lastUpdatedDate = null;
        }

        this.newsPieces = new ArrayList();
        try {
            JSONArray arr = json.getJSONArray(this.newsPiecesKey);
            // The loop shares one try block: if item 3 of 5 fails, items 1 and 2 are kept and the
            // rest are dropped.
            for (int i = 0; i < arr.length(); i++) {
                News news = new News(arr.getJSONObject(i));
                this.newsPieces.add(news);
            }
        } catch (Exception ex) {
            Logger.warn(getClass(), "Deserialization Error", ex);
        }

        try {
            this.currency = (Currency) Currency.CURRENCIES_BY_NAME.get(json.getString(this.currencyKey));
            Assert.argNotNull(this.currency, "json.currency");
        } catch (Exception ex) {
            Logger.warn(getClass(), "Deserialization Error", ex);
            // A missing, unreadable or unknown currency falls back to USD.
            this.currency = (Currency) Currency.CURRENCIES_BY_NAME.get("USD");
        }

        try {
            // Enum.valueOf throws for a name that is not a Language constant, which selects the
            // default.
            this.language = Language.valueOf(Language.class, json.getString(this.languageKey));
        } catch (Exception ex) {
            Logger.warn(getClass(), "Deserialization Error", ex);
            this.language = Language.getDefault();
        }

        // Drop cached news if the stored language is no longer available
        boolean validLanguage = false;
        for (Language availableLanguage : Language.getAll()) {
            if (availableLanguage == this.language) {
                validLanguage = true;
                break;
            }
        }

        if (!validLanguage) {
            this.lastUpdatedDate = null;
            this.newsPieces.clear();
            this.language = Language.getDefault();
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(refreshIntervalKey, this.refreshInterval);
        json.put(lastUpdatedDateKey, FormatUtils.formatDate(this.lastUpdatedDate));
        JSONArray arr = new JSONArray();
        for (Object news : this.newsPieces) {
            // Every element of newsPieces must be a News.
            arr.put(((News) news).toJSONObject());
        }
        json.put(this.newsPiecesKey, arr);
        json.put(this.currencyKey, this.currency.name);
        json.put(this.languageKey, this.language.toString());

        return json;
    }

    /**
     * 10 * 60 = 600; refreshNews converts it with DateTimeUtils.getMillisecond.
     */
    public final long DEFAULT_REFRESH_INTERVAL = 10 * 60;
    private final String refreshIntervalKey = "refreshInterval";
    private final String lastUpdatedDateKey = "lastUpdatedDate";
    public long refreshInterval;
    public Date lastUpdatedDate;
    private final String newsPiecesKey = "newsPieces";
    /**
     * Holds News items; a fetch replaces it only when the retriever returned a list.
     */
    public List newsPieces;
    private final String currencyKey = "currency";
    public Currency currency;
    private final String languageKey = "language";
    public Language language;
}

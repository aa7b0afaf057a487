/*
 * An immutable news entry that is kept as JSON. toJson and the JSONObject constructor use the same
 * keys, so an item written out can be read back. Country is stored under "description", source
 * under "by" and url under "link". compareTo sorts items newest first.
 */
package com.lanmelia.android.currency.entity;

import com.appkit.android.currency.storage.JsonSerializable;
import com.appkit.android.currency.util.Checks;
import com.appkit.android.currency.util.Utils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem implements JsonSerializable, Comparable<NewsItem> {
    public final Date date;
    public final String country;
    public final String title;
    public final String source;
    public final String url;

    public NewsItem(Date date, String country, String title, String source, String url) {
        Checks.notNull(date, "date");
        // The cast to Object picks the Object overload of Checks.notNull for these String
        // arguments.
        Checks.notNull((Object) country, "country");
        Checks.notNull((Object) title, "title");
        Checks.notNull((Object) source, "source");
        Checks.notNull((Object) url, "url");

        this.date = date;
        this.country = country;
        this.title = title;
        this.source = source;
        this.url = url;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // Utils.formatDate is expected to produce text that Utils.parseDate in the JSON
        // constructor can read back.
        jsonObject.put("date", this.date != null ? Utils.formatDate(this.date) : null);
        jsonObject.put("description", this.country);
        jsonObject.put("title", this.title);
        jsonObject.put("by", this.source);
        jsonObject.put("link", this.url);

        return jsonObject;
    }

    @Override
    public String toString() {
        return this.title;
    }

    // newest items first; items without a date come first
    @Override
    public int compareTo(NewsItem another) {
        if (this.date == null)
            return -1;

        if (another.date == null)
            return 1;

        // Negating Date.compareTo reverses the natural order, so a later date sorts before an
        // earlier one.
        return -this.date.compareTo(another.date);
    }

    public NewsItem(JSONObject jsonObject) throws ParseException, JSONException {
        // Missing or JSON-null keys fall back instead of failing: the date becomes the current
        // time and the text fields become empty strings. A date string that Utils.parseDate
        // rejects throws ParseException.
        this.date = jsonObject.has("date") && !jsonObject.isNull("date")
                ? Utils.parseDate(jsonObject.getString("date"))
                : new Date();

        this.country = jsonObject.has("description") && !jsonObject.isNull("description")
                ? jsonObject.getString("description")
                : "";

        this.title = jsonObject.has("title") && !jsonObject.isNull("title")
                ?  jsonObject.getString("title")
                : "";

        this.source = jsonObject.has("by") && !jsonObject.isNull("by")
                ?  jsonObject.getString("by")
                : "";

        this.url = jsonObject.has("link") && !jsonObject.isNull("link")
                ?  jsonObject.getString("link")
                : "";
    }
}

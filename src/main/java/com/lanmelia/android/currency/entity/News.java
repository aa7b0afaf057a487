/*
 * An immutable news item: title, description, author, date and link, convertible to and from JSON.
 * The field constructor requires every value to be non-null. The JSON constructor fills gaps with
 * defaults instead, so fields are non-null either way.
 */
package com.lanmelia.android.currency.entity;

import com.lanmelia.android.currency.datastore.JSONConvertable;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.FormatUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class News implements JSONConvertable
{
	public final String	title;
	public final String	description;
	public final String	by;
	public final Date	date;
	public final String	link;

	public News(String title, String description, String by, Date date, String link)
	{
		super();
		Assert.argNotNull(title, "title");
		Assert.argNotNull(description, "description");
		Assert.argNotNull(by, "by");
		Assert.argNotNull(date, "date");
		Assert.argNotNull(link, "link");
		this.title = title;
		this.description = description;
		this.by = by;
		this.date = date;
		this.link = link;
	}

	public News(JSONObject jsonObject) throws ParseException, JSONException
	{
		super();
		// A missing title or an explicit JSON null becomes an empty string rather than null. The
		// same applies to description, by and link below.
		this.title = jsonObject.has("title") && !jsonObject.isNull("title") ? jsonObject.getString("title") : "";
		this.description = jsonObject.has("description") && !jsonObject.isNull("description") ? jsonObject.getString("description") : "";
		this.by = jsonObject.has("by") && !jsonObject.isNull("by") ? jsonObject.getString("by") : "";
		// With no date given, the item is stamped with the time it is parsed. A missing date is
		// therefore not kept across a round trip.
		this.date = jsonObject.has("date") && !jsonObject.isNull("date") ? FormatUtils.parseDate(jsonObject.getString("date")) : new Date();
		this.link = jsonObject.has("link") && !jsonObject.isNull("link") ? jsonObject.getString("link") : "";
	}

	@Override
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("title", title);
		jsonObject.put("description", description);
		jsonObject.put("by", by);
		// The date is never null after either constructor, so this always writes a formatted date.
		jsonObject.put("date", date != null ? FormatUtils.formatDate(date) : null);
		jsonObject.put("link", link);
		return jsonObject;
	}

	@Override
	public String toString()
	{
		// Uses only the title, e.g. for display in a list.
		return title;
	}
}

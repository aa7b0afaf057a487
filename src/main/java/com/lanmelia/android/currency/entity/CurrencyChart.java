/*
 * Represents a chart request for one currency pair: source and destination currencies, a non-empty
 * chart type string and an optional date. It converts to and from JSON, with currencies stored by
 * code. The JSON constructor resolves each code through Currency.CURRENCIES_BY_NAME and checks the
 * result with Assert.
 */
package com.lanmelia.android.currency.entity;

import com.lanmelia.android.currency.datastore.JSONConvertable;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.FormatUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyChart implements JSONConvertable
{
	public final Currency	source;
	public final Currency	destination;
	/**
	 * Stored under the JSON key "rate". Both toJSONObject and the JSON constructor use that same
	 * key.
	 */
	public final String		type;
	public Date				date;

	public CurrencyChart(Currency source, Currency destination, String type, Date date)
	{
		super();
		Assert.argNotNull(source, "source");
		Assert.argNotNull(destination, "destination");
		Assert.argNotNullOrEmpty(type, "type");
		this.source = source;
		this.destination = destination;
		this.type = type;
		this.date = date;
	}

	public CurrencyChart(CurrencyPair pair, String type, Date date)
	{
		super();
		Assert.argNotNull(pair, "pair");
		Assert.argNotNullOrEmpty(type, "type");
		this.source = pair.source;
		this.destination = pair.destination;
		this.type = type;
		this.date = date;
	}

	public CurrencyChart(JSONObject jsonObject) throws ParseException, JSONException
	{
		super();
		// An unknown code makes the map return null, and the Assert on the next line then checks
		// it.
		this.source = (Currency) Currency.CURRENCIES_BY_NAME.get(jsonObject.getString("source"));
		Assert.argNotNull(source, "jsonObject.source");
		this.destination = (Currency) Currency.CURRENCIES_BY_NAME.get(jsonObject.getString("destination"));
		Assert.argNotNull(destination, "jsonObject.destination");
		this.type = jsonObject.getString("rate");
		Assert.argNotNullOrEmpty(type, "jsonObject.type");
		// A missing key and an explicit JSON null both give a null date.
		this.date = jsonObject.has("date") && !jsonObject.isNull("date") ? FormatUtils.parseDate(jsonObject.getString("date")) : null;
	}

	public CurrencyPair getPair()
	{
		return new CurrencyPair(source, destination);
	}

	@Override
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("source", source.name);
		jsonObject.put("destination", destination.name);
		jsonObject.put("rate", type);
		// org.json's put removes the key when the value is null. A null date is therefore simply
		// absent, which the JSON constructor reads back as null.
		jsonObject.put("date", date != null ? FormatUtils.formatDate(date) : null);
		return jsonObject;
	}
}

/*
 * Holds an exchange rate between two currencies, both directions as nullable Doubles, with an
 * optional quote date and a previous close. It converts to and from JSON, with currencies stored
 * by code. Only the source, destination, rate, reverse rate and date are written to or read from
 * JSON; previousClose and previousCloseDate are left out.
 */
package com.lanmelia.android.currency.entity;

import com.lanmelia.android.currency.datastore.JSONConvertable;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.FormatUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyRate implements JSONConvertable
{
	public final Currency	source;
	public final Currency	destination;
	/**
	 * Null means no rate is known. Boxed so that a missing value can be told apart from 0.
	 */
	public Double			rate;
	/**
	 * Set separately from rate; nothing here derives one from the other.
	 */
	public Double			reverseRate;
	public Date				date;
	/**
	 * Not part of the JSON form, so it is lost after a round trip through toJSONObject and the
	 * JSON constructor.
	 */
	public Double			previousClose;
	public Date				previousCloseDate;

	public CurrencyRate(Currency source, Currency destination, Double rate, Double reverseRate, Date date)
	{
		super();
		Assert.argNotNull(source, "source");
		Assert.argNotNull(destination, "destination");
		this.source = source;
		this.destination = destination;
		this.rate = rate;
		this.reverseRate = reverseRate;
		this.date = date;
	}

	public CurrencyRate(CurrencyPair pair, Double rate, Double reverseRate, Date date)
	{
		super();
		Assert.argNotNull(pair, "pair");
		this.source = pair.source;
		this.destination = pair.destination;
		this.rate = rate;
		this.reverseRate = reverseRate;
		this.date = date;
	}

	public CurrencyRate(JSONObject jsonObject) throws ParseException, JSONException
	{
		super();
		// An unknown code makes the map return null, and the Assert on the next line then checks
		// it.
		this.source = (Currency) Currency.CURRENCIES_BY_NAME.get(jsonObject.getString("source"));
		Assert.argNotNull(source, "jsonObject.source");
		this.destination = (Currency) Currency.CURRENCIES_BY_NAME.get(jsonObject.getString("destination"));
		Assert.argNotNull(destination, "jsonObject.destination");
		// A missing key and an explicit JSON null both give null, matching how toJSONObject leaves
		// out null values.
		this.rate = jsonObject.has("rate") && !jsonObject.isNull("rate") ? Double.valueOf(jsonObject.getDouble("rate")) : null;
		this.reverseRate = jsonObject.has("reverse_rate") && !jsonObject.isNull("reverse_rate") ? Double.valueOf(jsonObject.getDouble("reverse_rate")) : null;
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
		// org.json's put removes the key when the value is null. A null rate therefore writes no
		// "rate" key at all.
		jsonObject.put("rate", rate);
		jsonObject.put("reverse_rate", reverseRate);
		jsonObject.put("date", date != null ? FormatUtils.formatDate(date) : null);
		return jsonObject;
	}

	@Override
	public String toString()
	{
		// Gives e.g. "USDEUR: 0.9, 1.1". A missing rate prints as "null".
		return new StringBuilder().append(source.name).append(destination.name).append(": ").append(rate).append(", ").append(reverseRate).toString();
	}
}

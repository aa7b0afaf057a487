/*
 * Holds cached currency charts keyed by source, destination and chart type, plus six refresh
 * intervals keyed by the range strings "1d" to "5y", and converts both to and from JSON. The JSON
 * constructor reads the "refreshIntervals" object and the "charts" array in separate try blocks,
 * so a failure in one leaves the other intact and falls back to defaults or an empty map.
 * toJSONObject writes the same two keys, so its output can be fed back to the constructor.
 * ChartKey supplies the equality and hashing the charts map depends on.
 */
package com.lanmelia.android.currency;

import com.lanmelia.android.currency.datastore.JSONConvertable;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.CurrencyChart;
import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartControllerData implements JSONConvertable {
	/**
	 * Worked values: 10 * 60L = 600, 3 * 3600L = 10800, 86400L and 10 * 86400L = 864000; they are
	 * used only when reading the stored intervals fails.
	 */
	public static final long DEFAULT_1D_REFRESH_INTERVAL = 10 * 60L;
	public static final long DEFAULT_5D_REFRESH_INTERVAL = 3 * 3600L;
	public static final long DEFAULT_3M_REFRESH_INTERVAL = 86400L;
	public static final long DEFAULT_1Y_REFRESH_INTERVAL = 86400L;
	public static final long DEFAULT_2Y_REFRESH_INTERVAL = 10 * 86400L;
	public static final long DEFAULT_5Y_REFRESH_INTERVAL = 10 * 86400L;
	public Map<ChartKey, CurrencyChart> charts;
	public Map<String, Long> refreshIntervals = new HashMap<String, Long>();

	public ChartControllerData() {
		// An empty object has neither key, so this path calls Logger.warn twice and ends with all
		// six default intervals and no charts.
		this(new JSONObject());
	}

	public ChartControllerData(JSONObject jsonObj) {
		try {
			JSONObject refreshIntervalsObj = jsonObj.getJSONObject("refreshIntervals");
			this.refreshIntervals.put("1d", refreshIntervalsObj.getLong("1d"));
			this.refreshIntervals.put("5d", refreshIntervalsObj.getLong("5d"));
			this.refreshIntervals.put("3m", refreshIntervalsObj.getLong("3m"));
			this.refreshIntervals.put("1y", refreshIntervalsObj.getLong("1y"));
			this.refreshIntervals.put("2y", refreshIntervalsObj.getLong("2y"));
			this.refreshIntervals.put("5y", refreshIntervalsObj.getLong("5y"));
		} catch (Exception ex) {
			Logger.warn(this.getClass(), "Deserialization Error", ex);
			this.refreshIntervals.put("1d", DEFAULT_1D_REFRESH_INTERVAL);
			this.refreshIntervals.put("5d", DEFAULT_5D_REFRESH_INTERVAL);
			this.refreshIntervals.put("3m", DEFAULT_3M_REFRESH_INTERVAL);
			this.refreshIntervals.put("1y", DEFAULT_1Y_REFRESH_INTERVAL);
			this.refreshIntervals.put("2y", DEFAULT_2Y_REFRESH_INTERVAL);
			this.refreshIntervals.put("5y", DEFAULT_5Y_REFRESH_INTERVAL);
		}

		this.charts = new HashMap<ChartKey, CurrencyChart>();
		try {
			JSONArray chartsJson = jsonObj.getJSONArray("charts");
			// A bad element stops the loop: charts already put stay and later ones are skipped.
			// Two charts with equal keys keep only the later one.
			for (int i = 0; i < chartsJson.length(); i++) {
				CurrencyChart chart = new CurrencyChart(chartsJson.getJSONObject(i));
				this.charts.put(new ChartKey(chart), chart);
			}
		} catch (Exception ex) {
			Logger.warn(this.getClass(), "Deserialization Error", ex);
		}
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObj = new JSONObject();

		// Refresh intervals
		JSONObject refreshIntervalsObj = new JSONObject();
		refreshIntervalsObj.put("1d", this.refreshIntervals.get("1d"));
		refreshIntervalsObj.put("5d", this.refreshIntervals.get("5d"));
		refreshIntervalsObj.put("3m", this.refreshIntervals.get("3m"));
		refreshIntervalsObj.put("1y", this.refreshIntervals.get("1y"));
		refreshIntervalsObj.put("2y", this.refreshIntervals.get("2y"));
		refreshIntervalsObj.put("5y", this.refreshIntervals.get("5y"));
		jsonObj.put("refreshIntervals", refreshIntervalsObj);

		// Currency chart.
		JSONArray chartsJson = new JSONArray();
		// Charts come out in HashMap iteration order, not the order they were read.
		for (CurrencyChart chart : this.charts.values()) {
			chartsJson.put(chart.toJSONObject());
		}
		jsonObj.put("charts", chartsJson);

		return jsonObj;
	}

	public static class ChartKey {
		public final Currency source;
		public final Currency destination;
		public final String type;

		public ChartKey(CurrencyChart chart) {
			Assert.argNotNull(chart, "chart");
			this.source = chart.source;
			this.destination = chart.destination;
			this.type = chart.type;
		}

		public ChartKey(Currency source, Currency destination, String type) {
			Assert.argNotNull(source, "source");
			Assert.argNotNull(destination, "destination");
			Assert.argNotNullOrEmpty(type, "type");
			this.source = source;
			this.destination = destination;
			this.type = type;
		}

		public ChartKey(CurrencyPair pair, String type) {
			Assert.argNotNull(pair, "pair");
			Assert.argNotNullOrEmpty(type, "type");
			this.source = pair.source;
			this.destination = pair.destination;
			this.type = type;
		}

		public CurrencyPair getPair() {
			return new CurrencyPair(this.source, this.destination);
		}

		/**
		 * All three fields must match, so a key with source and destination swapped is not equal.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof ChartKey) {
				ChartKey that = (ChartKey) obj;
				return source.equals(that.source) && destination.equals(that.destination) && type.equals(that.type);
			}
			return false;
		}

		public int hashCode() {
			// XOR ignores order, so swapping source and destination gives the same hash, and
			// equals still tells the two keys apart.
			return source.hashCode() ^ destination.hashCode() ^ type.hashCode();
		}

	}

}

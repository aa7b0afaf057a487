/*
 * Tests the chart layer: whether a saved chart is stale, how its cache file is named, how chart
 * controller data survives a trip through JSON, and how periods and currency pairs are parsed. It
 * also checks that the retriever fetches one chart per period from StubServer. The staleness check
 * is private, so it is reached by reflection. The retriever test must start StubServer and set up
 * a Robolectric activity before any chart is fetched, because the retriever reads its fallback
 * image from that activity's resources.
 */
package com.lanmelia.android.currency;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appkit.android.currency.chart.ChartData;
import com.lanmelia.android.currency.chart.ChartRetriever;
import com.lanmelia.android.currency.chart.YahooLineChartRetriever;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.CurrencyChart;
import com.lanmelia.android.currency.entity.CurrencyPair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChartDataTest {
	/**
	 * The cast shows that CURRENCIES_BY_NAME does not type its values as Currency, so every lookup
	 * by code is cast.
	 */
	private static final Currency USD = (Currency) Currency.CURRENCIES_BY_NAME.get("USD");
	private static final Currency EUR = (Currency) Currency.CURRENCIES_BY_NAME.get("EUR");

	@Test
	public void staleAfterTheRangesIntervalAndCacheNamedByPairAndRange() throws Exception {
		ChartController controller = new ChartController();
		// A fresh ChartControllerData is assigned before isStale runs. The assertions below rely
		// on its default intervals: a "1d" chart is stale after eleven minutes and a "5d" chart is
		// not.
		controller.data = new ChartControllerData();
		// isStale is private, so it is fetched by reflection and opened with setAccessible. invoke
		// returns Object, which is why each result is cast to Boolean.
		Method isStale = ChartController.class.getDeclaredMethod("isStale", CurrencyChart.class);
		isStale.setAccessible(true);
		Date elevenMinutesAgo = new Date(System.currentTimeMillis() - 11 * 60 * 1000L);

		// A null date and the epoch date both count as stale. A date of now does not.
		assertTrue((Boolean) isStale.invoke(controller, new CurrencyChart(USD, EUR, "1d", null)));
		assertTrue((Boolean) isStale.invoke(controller, new CurrencyChart(USD, EUR, "1d", new Date(0))));
		assertFalse((Boolean) isStale.invoke(controller, new CurrencyChart(USD, EUR, "1d", new Date())));
		assertTrue((Boolean) isStale.invoke(controller, new CurrencyChart(USD, EUR, "1d", elevenMinutesAgo)));
		assertFalse((Boolean) isStale.invoke(controller, new CurrencyChart(USD, EUR, "5d", elevenMinutesAgo)));
		// The cache name joins source, destination and range with underscores and adds ".png", so
		// USD, EUR and 5d give USD_EUR_5d.png; the date plays no part.
		assertEquals("USD_EUR_5d.png", controller.getCacheFileName(new CurrencyChart(USD, EUR, "5d", null)));
	}

	@Test
	public void chartDataRoundTripsThroughJsonAndFallsBack() throws Exception {
		ChartControllerData data = new ChartControllerData();
		// 60 replaces the default "1d" interval, so the round trip shows that a non-default value
		// survives.
		data.refreshIntervals.put("1d", 60L);
		Date date = new Date(1700000000000L);
		CurrencyChart dated = new CurrencyChart(USD, EUR, "3m", date);
		CurrencyChart undated = new CurrencyChart(EUR, USD, "3m", null);
		data.charts.put(new ChartControllerData.ChartKey(dated), dated);
		data.charts.put(new ChartControllerData.ChartKey(undated), undated);

		// The JSONObject constructor reads back what toJSONObject wrote. Charts are looked up by a
		// new ChartKey built from an equal chart, so keys compare by content.
		ChartControllerData read = new ChartControllerData(data.toJSONObject());
		assertEquals(data.refreshIntervals, read.refreshIntervals);
		assertEquals(date, read.charts.get(new ChartControllerData.ChartKey(dated)).date);
		assertNull(read.charts.get(new ChartControllerData.ChartKey(undated)).date);

		// One missing interval resets all six; an unknown currency ends the chart list.
		JSONObject json = data.toJSONObject();
		// With "5y" removed, the reader replaces all six intervals with the defaults instead of
		// keeping the other five, as the comparison with a fresh ChartControllerData shows.
		json.getJSONObject("refreshIntervals").remove("5y");
		// "XXX" is not a known currency code. Reading stops at this entry, so the undated chart
		// placed after it is lost and only the dated one remains.
		JSONObject unknown = dated.toJSONObject().put("source", "XXX");
		json.put("charts", new JSONArray().put(dated.toJSONObject()).put(unknown).put(undated.toJSONObject()));
		read = new ChartControllerData(json);
		assertEquals(new ChartControllerData().refreshIntervals, read.refreshIntervals);
		assertEquals(1, read.charts.size());
		assertEquals(date, read.charts.get(new ChartControllerData.ChartKey(dated)).date);
	}

	@Test
	public void retrieverGetsADistinctChartPerPeriodAndNullForAnUnknownPeriod() throws Exception {
		StubServer.start();
		// The activity gives the retriever the resources it needs for the chart_not_available
		// fallback.
		Activity activity = Robolectric.setupActivity(Activity.class);
		ChartRetriever retriever = new YahooLineChartRetriever(activity);
		Set<String> charts = new HashSet<String>();
		for (ChartData.Period period : ChartData.Period.values()) {
			// ISO-8859-1 maps each byte to exactly one char, so different images give different
			// strings in the set.
			charts.add(new String(read(retriever.retrieveChart(new CurrencyPair(USD, EUR), period.toString())), "ISO-8859-1"));
		}
		assertEquals(6, charts.size());
		// An unknown period returns null rather than a stream.
		assertNull(retriever.retrieveChart(new CurrencyPair(USD, EUR), "10y"));
		// A pair made of one currency gets the bundled chart_not_available image, equal byte for
		// byte.
		assertArrayEquals(read(activity.getResources().openRawResource(R.drawable.chart_not_available)),
				read(retriever.retrieveChart(new CurrencyPair(USD, USD), "1d")));
	}

	@Test
	public void periodAndPairParseWhatToStringGivesAndNullOtherwise() {
		for (ChartData.Period period : ChartData.Period.values()) {
			assertEquals(period, ChartData.Period.parse(period.toString()));
		}
		assertNull(ChartData.Period.parse("10y"));
		assertNull(ChartData.Period.parse(null));

		CurrencyPair pair = new CurrencyPair(EUR, USD);
		assertEquals(pair, CurrencyPair.parse(pair.toString()));
		// Too short an input, an unknown second code and null all give null.
		assertNull(CurrencyPair.parse("EUR"));
		assertNull(CurrencyPair.parse("EURXXX"));
		assertNull(CurrencyPair.parse(null));
	}

	/**
	 * Reads the stream to its end and always closes it, even when reading fails.
	 */
	private static byte[] read(InputStream stream) throws Exception {
		try (InputStream in = stream) {
			return in.readAllBytes();
		}
	}
}

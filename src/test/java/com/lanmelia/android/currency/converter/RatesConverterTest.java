/*
 * Exercises the currency converter chain: three parsers run against the stub server, a wrapper
 * that splits requests into batches, and a wrapper that tries several converters in order.
 * Expected values come from RatesControllerTest.cross over the stub's rates file, column 1 for the
 * current-rate parser and column 2 for the two previous-close ones. Lambdas stand in for delegates
 * so each wrapper's calls and sizes can be recorded. The stub's failing flag is reset after each
 * test.
 */
package com.lanmelia.android.currency.converter;

import static com.lanmelia.android.currency.RatesControllerTest.cross;
import static com.lanmelia.android.currency.RatesControllerTest.near;
import static org.junit.Assert.*;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.CurrencyPair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RatesConverterTest {
	@After
	public void serverBack() {
		StubServer.setFailing(false);
	}

	static CurrencyPair pair(String source, String destination) {
		return new CurrencyPair((Currency) Currency.CURRENCIES_BY_NAME.get(source), (Currency) Currency.CURRENCIES_BY_NAME.get(destination));
	}

	@Test
	public void parsersReadTheServersAnswersAndFailToNull() throws Exception {
		StubServer.start();
		// USD/IDR's previous close is grouped on the page (9,384.08); EUR/EUR is answered locally.
		CurrencyPair[] pairs = { pair("GBP", "JPY"), pair("USD", "IDR"), pair("EUR", "EUR"), pair("JPY", "GBP") };
		CurrencyConverter[] converters = { new YahooCurrencyConverter(), new YahooPreviousCloseCurrencyConverter(), new YahooPreviousCloseBackupCurrencyConverter() };
		// Each converter must answer all four pairs, including the same-currency and reversed
		// ones, within a relative 1e-5.
		for (int i = 0; i < converters.length; i++) {
			Map rates = converters[i].convert(pairs);
			assertEquals(4, rates.size());
			for (CurrencyPair p : pairs)
				near(cross(p, i == 0 ? 1 : 2), (Double) rates.get(p));
		}
		StubServer.setFailing(true);
		// With the server failing, every converter returns null rather than a partial map.
		for (CurrencyConverter converter : converters)
			assertNull(converter.convert(pairs));
		// Failed answers hold no pooled connection: after two failed POSTs the next one gets through.
		assertNull(converters[2].convert(pairs));
		StubServer.setFailing(false);
		// Back on, the same converter instance answers all four pairs.
		assertEquals(4, converters[2].convert(pairs).size());
	}

	@Test
	public void thresholdSplitsIntoBatchesOfFiftyAndKeepsGoodBatches() {
		List<Integer> sizes = new ArrayList<Integer>();
		Object[] all = Currency.CURRENCIES_BY_NAME.values().toArray();
		// 120 pairs from the first currency to each of the first 120 currencies, which needs at
		// least 120 currencies; pairs[0] pairs a currency with itself.
		CurrencyPair[] pairs = new CurrencyPair[120];
		for (int i = 0; i < pairs.length; i++)
			pairs[i] = new CurrencyPair((Currency) all[0], (Currency) all[i]);
		// Records each batch's size, fails on the second call, and otherwise maps the batch's
		// first pair to its length.
		CurrencyConverter delegate = batch -> {
			sizes.add(batch.length);
			return sizes.size() == 2 ? null : Map.of(batch[0], (double) batch.length);
		};
		// 120 pairs split into batches of 50, 50 and 20; the second batch's null is skipped, so
		// only pairs[0] and pairs[100] come back, each with its batch size.
		assertEquals(Map.of(pairs[0], 50.0, pairs[100], 20.0), new RequestThresholdCurrencyConverter(delegate).convert(pairs));
		// Fewer than fifty pairs go out as one batch of 49; sizes is shared, so it collects the
		// batches of both calls.
		assertEquals(Map.of(pairs[0], 49.0), new RequestThresholdCurrencyConverter(delegate).convert(Arrays.copyOf(pairs, 49)));
		assertEquals(Arrays.asList(50, 50, 20, 49), sizes);
		// When every batch fails, the result is null rather than an empty map.
		assertNull(new RequestThresholdCurrencyConverter(batch -> null).convert(pairs));
	}

	@Test
	public void safeAsksFallbacksOnlyForMissingPairs() {
		CurrencyPair a = pair("USD", "EUR"), b = pair("USD", "GBP"), c = pair("USD", "JPY");
		List<List<CurrencyPair>> asked = new ArrayList<List<CurrencyPair>>();
		CurrencyConverter failing = pairs -> {
			asked.add(Arrays.asList(pairs));
			return null;
		};
		// The first converter answers only c and returns a mutable map; the failing one is asked
		// only for a and b, the third fills those in, and the last is never called.
		Map rates = new SafeCurrencyConverter(pairs -> new HashMap(Map.of(c, 3.0)), failing, pairs -> Map.of(a, 1.0, b, 2.0), failing).convert(a, b, c);
		assertEquals(Map.of(a, 1.0, b, 2.0, c, 3.0), rates);
		assertEquals(Arrays.asList(Arrays.asList(a, b)), asked);
		// If no converter answers anything, the result is null.
		assertNull(new SafeCurrencyConverter(failing, failing).convert(a));
	}
}

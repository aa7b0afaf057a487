/*
 * Drives the rates controller through a Robolectric CurrencyActivity that AppRunner starts against
 * the stub server, whose rates come from stubs/server/data/rates.csv. Expected rates are computed
 * by cross() from that same file, so the tests follow whatever the fixture holds. Waiting is done
 * by polling: waitFor and refresh step the scheduler with AppRunner.runFor until a condition holds
 * or a try limit runs out, and then assert. Tests that make the server fail reset the flag in
 * @After, so later tests get answers.
 */
package com.lanmelia.android.currency;

import static org.junit.Assert.*;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.entity.CurrencyRate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RatesControllerTest {
	@After
	public void serverBack() {
		StubServer.setFailing(false);
	}

	/** Units of the destination per source in the stub's table: column 1 now, 2 at the previous close. */
	public static double cross(CurrencyPair p, int column) throws Exception {
		// Rows are keyed by their first field; the result is the destination's value over the
		// source's in the chosen column, so for example 150.0 over 1.5 gives 100.0. A code that is
		// absent from the file makes table.get return null and throws.
		Map<String, String[]> table = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/server/data/rates.csv")))
			table.put(line.split(",")[0], line.split(","));
		return Double.parseDouble(table.get(p.destination.name)[column]) / Double.parseDouble(table.get(p.source.name)[column]);
	}

	public static void near(double expected, Double actual) {
		// The tolerance is relative, one part in 100000 of the expected value, for example ±0.001
		// for 100.0.
		assertEquals(expected, actual, expected * 1e-5);
	}

	private static void waitFor(TextView view, String prefix) {
		// Polls up to 100 times with 200 ms of scheduler time each, about 20 seconds in all, then
		// asserts with the current text as the failure message.
		for (int i = 0; i < 100 && !view.getText().toString().startsWith(prefix); i++)
			AppRunner.runFor(200);
		assertTrue(view.getText().toString(), view.getText().toString().startsWith(prefix));
	}

	private static void clickMenu(CurrencyActivity activity, MainController.Tab tab, int id) {
		// The tab switch may take effect only after the scheduler runs, so it polls up to 50 times
		// of 100 ms before building the menu.
		activity.mainController.switchToTab(tab);
		for (int i = 0; i < 50 && activity.mainController.getSelectedTab() != tab; i++)
			AppRunner.runFor(100);
		// The menu is created and prepared fresh, as the framework would, so the visibility it
		// reports reflects the tab just selected; each tab has its own refresh item id.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(id).isVisible());
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	@Test
	public void refreshesAtStartAndFromMenusAndKeepsRatesOverRestart() throws Exception {
		ActivityController<CurrencyActivity> app = AppRunner.start();
		CurrencyRateController controller = app.get().currencyRateController;
		TextView status = app.get().findViewById(R.id.status_text);
		waitFor(status, "Updated at: ");
		String updatedAt = status.getText().toString();
		// The status shows the stored date formatted to the minute in the default time zone.
		assertEquals("Updated at: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(controller.data.lastUpdatedDate), updatedAt);
		for (Object c : controller.getMyCurrencies()) {
			CurrencyPair p = new CurrencyPair(controller.getBaseCurrency(), (Currency) c);
			// Both directions come from the same fetch: rate and previousClose are checked against
			// columns 1 and 2, and the reverse pair's rate against column 1 computed the other way
			// round.
			near(cross(p, 1), controller.getCurrencyRate(p).rate);
			near(cross(p, 2), controller.getCurrencyRate(p).previousClose);
			near(cross(p.reverse(), 1), controller.getCurrencyRate(p.reverse()).rate);
		}

		List<String> shown = new ArrayList<String>();
		// Every status change from here on is recorded, to check the exact sequence of texts shown
		// by the two refreshes.
		status.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		StubServer.setFailing(true);
		// A refresh from the converter tab's menu fails, then one from the news tab's menu
		// succeeds once the server is back.
		clickMenu(app.get(), MainController.Tab.Converter, R.id.menu_refresh);
		waitFor(status, "Update failed. ");
		StubServer.setFailing(false);
		clickMenu(app.get(), MainController.Tab.News, R.id.itemRefresh);
		waitFor(status, "Updated at: ");
		// Exactly four texts: each refresh first shows the downloading message, and the failed one
		// keeps the earlier update time after its failure note.
		assertEquals(Arrays.asList("Downloading rates…", "Update failed. " + updatedAt, "Downloading rates…", status.getText().toString()), shown);

		updatedAt = status.getText().toString();
		Double rate = controller.getCurrencyRate(controller.getConverterCurrencyPair()).rate;
		// The activity is torn down fully and a new one started with the server failing, so any
		// rate it shows must come from storage.
		app.pause().stop().destroy();
		StubServer.setFailing(true);
		CurrencyActivity again = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
		// The new activity's own start-up refresh fails, and its status names the stored update
		// time, which matches only if the data survived the restart.
		waitFor(again.findViewById(R.id.status_text), "Update failed. " + updatedAt);
		assertEquals(rate, again.currencyRateController.getCurrencyRate(controller.getConverterCurrencyPair()).rate);
	}

	@Test
	public void publicCallsPersistAndBroadcast() {
		CurrencyActivity activity = AppRunner.start().get();
		CurrencyRateController controller = activity.currencyRateController;
		List<ControllerEventType> events = new ArrayList<ControllerEventType>();
		// An extra listener is appended by replacing the activity's controllers array with a copy
		// one slot longer.
		activity.controllers = Arrays.copyOf(activity.controllers, activity.controllers.length + 1);
		activity.controllers[activity.controllers.length - 1] = new Controller() {
			public void handleEvent(ControllerEventType type, Controller source, ControllerEventArgs args) {
				// Only the two change events are kept, so other events the calls may send don't
				// disturb the expected list.
				if (type == CurrencyRateController.myCurrenciesChanged || type == CurrencyRateController.baseCurrencyChanged)
					events.add(type);
			}
		};
		Currency sek = (Currency) Currency.CURRENCIES_BY_NAME.get("SEK"), eur = (Currency) Currency.CURRENCIES_BY_NAME.get("EUR");
		List expected = controller.getMyCurrencies();
		// Results in order: adding SEK succeeds, adding it again is refused, a move to index
		// size+1 is refused, a move to 0 succeeds, removing EUR succeeds, and removing it again is
		// refused.
		assertEquals(Arrays.asList(true, false, false, true, true, false), Arrays.asList(controller.addMyCurrency(sek), controller.addMyCurrency(sek),
				controller.moveMyCurrency(sek, expected.size() + 1), controller.moveMyCurrency(sek, 0), controller.removeMyCurrency(eur), controller.removeMyCurrency(eur)));
		controller.setBaseCurrency(eur);
		controller.setRefreshInterval(300);
		// Zero is rejected with IllegalArgumentException, so the stored interval stays 300.
		assertThrows(IllegalArgumentException.class, () -> controller.setRefreshInterval(0));
		assertEquals(Arrays.asList(CurrencyRateController.myCurrenciesChanged, CurrencyRateController.myCurrenciesChanged,
				CurrencyRateController.baseCurrencyChanged), events);

		// Builds the expected stored list from the list taken before the calls: SEK first and EUR
		// gone.
		expected.add(0, sek);
		expected.remove(eur);
		// Reading back through the activity's data store checks that each call wrote its change
		// out, not only its in-memory state.
		CurrencyRateControllerData stored = (CurrencyRateControllerData) activity.dataStoreManager.getObject(CurrencyRateController.dataKey,
				CurrencyRateControllerData.class);
		assertEquals(Arrays.asList(expected, eur, 300L), Arrays.asList(stored.myCurrencies, stored.baseCurrency, stored.refreshInterval));
	}

	private static void refresh(CurrencyRateController controller, CurrencyPair pair) {
		// The pair stays in pendingRefreshes while its refresh runs, so the loop polls until it
		// leaves, up to 100 steps of 50 ms.
		controller.refreshCurrencyRate(pair, null);
		for (int i = 0; i < 100 && controller.pendingRefreshes.containsKey(pair); i++)
			AppRunner.runFor(50);
	}

	@Test
	public void reverseSeedAndStoringOneOrBothDirections() {
		CurrencyRateController controller = AppRunner.start().get().currencyRateController;
		CurrencyPair pair = new CurrencyPair((Currency) Currency.CURRENCIES_BY_NAME.get("CHF"), (Currency) Currency.CURRENCIES_BY_NAME.get("SEK"));
		Date old = new Date(1000);
		// The rate object is edited in place, and asking for the reverse pair then returns values
		// mirrored from it: rate and reverseRate swapped, and the same date.
		CurrencyRate rate = controller.getCurrencyRate(pair);
		rate.rate = 2.0;
		rate.reverseRate = 0.5;
		rate.date = old;
		CurrencyRate reverse = controller.getCurrencyRate(pair.reverse());
		assertEquals(Arrays.asList(0.5, 2.0, old), Arrays.asList(reverse.rate, reverse.reverseRate, reverse.date));

		// The primary converter answers only the forward pair: the forward rate becomes 4.0, the
		// reverse side keeps the old 0.5, and neither date moves.
		controller.primaryConverter = pairs -> Map.of(pair, 4.0);
		refresh(controller, pair);
		assertEquals(Arrays.asList(4.0, 0.5, 0.5, 4.0, old, old), Arrays.asList(rate.rate, rate.reverseRate, reverse.rate, reverse.reverseRate, rate.date, reverse.date));
		// When both directions come back, both rate objects take the new numbers and both dates
		// move past the old one.
		controller.primaryConverter = pairs -> Map.of(pair, 8.0, pair.reverse(), 0.125);
		refresh(controller, pair);
		assertEquals(Arrays.asList(8.0, 0.125, 0.125, 8.0), Arrays.asList(rate.rate, rate.reverseRate, reverse.rate, reverse.reverseRate));
		assertTrue(rate.date.after(old) && reverse.date.after(old));
	}

	@Test
	public void dataClassesDefaultsRoundTripsAndFallBackPerField() throws Exception {
		JSONObject json = new CurrencyRateControllerData().toJSONObject();
		// The defaults written as JSON; the key order and an empty string for the missing last
		// update date are part of the expected text.
		assertEquals("{\"baseCurrency\":\"USD\",\"myCurrencies\":[\"USD\",\"EUR\",\"GBP\",\"JPY\",\"AUD\",\"CAD\",\"CNY\"],\"converterCurrencyPairSource\":\"USD\","
				+ "\"converterCurrencyPairDestination\":\"EUR\",\"refreshInterval\":60,\"lastUpdatedDate\":\"\",\"autoRefresh\":true}", json.toString());
		// Every field is changed and the first listed currency dropped, and the result must
		// survive a read and a write unchanged.
		json.put("baseCurrency", "JPY").put("converterCurrencyPairSource", "GBP").put("refreshInterval", 5).put("autoRefresh", false);
		json.put("lastUpdatedDate", "2012-03-04 05:06:07").getJSONArray("myCurrencies").remove(0);
		assertEquals(json.toString(), new CurrencyRateControllerData(json).toJSONObject().toString());

		// A bad value in one field resets only that field: the interval returns to 60, while GBP
		// and the six remaining currencies are kept.
		CurrencyRateControllerData data = new CurrencyRateControllerData(json.put("refreshInterval", "often"));
		assertEquals(Arrays.asList(60L, "GBP", 6), Arrays.asList(data.refreshInterval, data.converterCurrencyPair.source.name, data.myCurrencies.size()));
		// Unknown currencies, such as one since removed: the base falls back to USD and the list leaves them out.
		json.put("baseCurrency", "XXX").getJSONArray("myCurrencies").put("XXX");
		JSONObject read = new CurrencyRateControllerData(json).toJSONObject();
		assertEquals(Arrays.asList("USD", 6), Arrays.asList(read.getString("baseCurrency"), read.getJSONArray("myCurrencies").length()));

		// The reverse rate is null and the date is 5000 ms after the epoch; previousClose, set
		// after construction, does not come back after the round trip.
		CurrencyRate rate = new CurrencyRate(data.converterCurrencyPair, 0.75, null, new Date(5000));
		rate.previousClose = 0.7;
		CurrencyRate back = new CurrencyRate(rate.toJSONObject());
		assertEquals(Arrays.asList("GBPEUR: 0.75, null", new Date(5000), null), Arrays.asList(back.toString(), back.date, back.previousClose));
		// A null date stays null through JSON.
		assertNull(new CurrencyRate(new CurrencyRate(data.converterCurrencyPair, null, 1.5, null).toJSONObject()).date);
	}
}

/*
 * Covers the widget's data entities and their JSON fallbacks, the refresh path taken below Android
 * O, the receiver's handling of refresh and user-present broadcasts, and how each row's text size
 * and sign follow its rate. It reuses ListWidgetProviderTest's helpers and data store key, and
 * starts each test from freshProcess so widget state and JobIntentService's enqueuers carry
 * nothing over. Settings and rates are written into the same DataStoreManager storage the app
 * reads, before the widget is placed.
 */
package com.lanmelia.android.currency.widget;

import static com.lanmelia.android.currency.widget.ListWidgetProviderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.lanmelia.android.currency.AppRunner;
import com.lanmelia.android.currency.CurrencyRateControllerData;
import com.lanmelia.android.currency.R;
import com.lanmelia.android.currency.datastore.DataStoreManager;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.widget.entity.*;

import common.app.base.data.widget.WidgetState;
import common.app.base.data.widget.WidgetStateManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetDataTest {
	@Before
	public void setUp() {
		freshProcess();
	}

	@Test
	public void widgetEntitiesRoundTripAndFallBack() throws Exception {
		// myCurrencies holds a number instead of an array, so it falls back to the default list,
		// with USD as the base.
		WidgetCurrencyData data = new WidgetCurrencyData(new JSONObject("{myCurrencies:5}"));
		assertEquals("USD" + Arrays.toString(Currency.DEFAULT_MY_CURRENCY_NAMES), data.baseCurrency + "" + data.myCurrencies);
		// A bad date yields no date, and each default currency gets a rate entry with no rate;
		// lastUpdateSucceeded stays null.
		WidgetCurrencyRateData rates = new WidgetCurrencyRateData(new JSONObject("{lastUpdatedDate:5}"));
		assertEquals(Currency.DEFAULT_MY_CURRENCY_NAMES.length, rates.currencyRates.size());
		assertEquals(Arrays.asList(currency("USD"), null, null, null),
				Arrays.asList(rates.baseCurrency, rates.currencyRates.get(1).rate, rates.lastUpdatedDate, rates.lastUpdateSucceeded));

		// Single quotes are turned into double ones so the text can be compared exactly with
		// toString() output.
		String json = "{'baseCurrency':'JPY','myCurrencies':['CHF','EUR']}".replace('\'', '"');
		assertEquals(json, new WidgetCurrencyData(new JSONObject(json)).toJSONObject().toString());
		json = ("{'baseCurrency':'GBP','currencyRates':[{'baseCurrency':'GBP','currency':'EUR','rate':1.1734}],"
				+ "'lastUpdatedDate':'2011-03-13 07:06:40','lastUpdatSucceeded':false}").replace('\'', '"');
		// The rates form keeps field order, numbers and the false flag through a read and a write.
		assertEquals(json, new WidgetCurrencyRateData(new JSONObject(json)).toJSONObject().toString());

		// Unknown currencies, such as one since removed, fall back to USD or are left out of the list.
		assertEquals("{\"baseCurrency\":\"USD\",\"myCurrencies\":[\"EUR\"]}",
				new WidgetCurrencyData(new JSONObject("{baseCurrency:XXX,myCurrencies:[XXX,EUR]}")).toJSONObject().toString());
		// Nested rates fall back too: both of the rate's currencies become USD, and the rate is
		// not dropped.
		JSONObject unknown = new WidgetCurrencyRateData(new JSONObject("{baseCurrency:XXX,currencyRates:[{baseCurrency:XXX,currency:XXX}]}")).toJSONObject();
		assertEquals("USD USD USD", unknown.getString("baseCurrency") + " " + unknown.getJSONArray("currencyRates").getJSONObject(0).getString("baseCurrency")
				+ " " + unknown.getJSONArray("currencyRates").getJSONObject(0).getString("currency"));
	}

	@Test
	public void failedRefreshBelowOKeepsTheOldRatesMarkedFailed() throws Exception {
		// SDK_INT is a static field, so its value is saved here and put back in the finally block
		// for later tests.
		int sdk = Build.VERSION.SDK_INT;
		StubServer.start();
		StubServer.setFailing(true);
		try {
			// With SDK_INT below O, the widget is expected to start CurrencyRefreshService
			// directly instead of enqueuing a job.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
			WidgetCurrencyRateData old = new WidgetCurrencyRateData();
			// Rates are stored as if an earlier refresh had succeeded, so the failure must keep
			// 0.5 and change only the flag.
			old.currencyRates = Arrays.asList(rate("{currency:EUR,rate:0.5,previousClose:0.4}"));
			old.lastUpdateSucceeded = true;
			new DataStoreManager(app()).setObject(RATES_KEY, old);
			View widget = addWidget();

			// The system starts the service; its worker thread runs the refresh.
			Intent service = shadowOf(app()).getNextStartedService();
			assertEquals(CurrencyRefreshService.class.getName(), service.getComponent().getClassName());
			// Robolectric records started services instead of running them, so the recorded intent
			// is run here; the loop then waits up to 100 steps of 100 ms for the state to return
			// to Idle.
			Robolectric.buildService(CurrencyRefreshService.class, service).create().startCommand(0, 1);
			for (int i = 0; i < 100 && WidgetStateManager.getInstance().getState() != WidgetState.Idle; i++)
				AppRunner.runFor(100);

			assertFalse(stored().lastUpdateSucceeded);
			assertEquals(0.5, stored().currencyRates.get(0).rate, 0);
			// After the failure, both the error sign and the refresh button show.
			assertEquals(View.VISIBLE, widget.findViewById(R.id.list_widget_currency_update_error_sign).getVisibility());
			assertEquals(View.VISIBLE, widget.findViewById(R.id.list_widget_refresh_button).getVisibility());
		} finally {
			StubServer.setFailing(false);
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void receiverStateMachine() {
		CurrencyRateControllerData settings = new CurrencyRateControllerData();
		// Auto refresh is on, but with no widget placed, the user-present broadcast schedules
		// nothing.
		autoRefresh(settings, true);
		send(Intent.ACTION_USER_PRESENT);
		assertFalse(jobPending()); // no widget placed

		View widget = addWidget();
		// Placing the widget enqueues the job and puts the state into Refreshing; the job is
		// cancelled so later checks see only new ones.
		assertTrue(jobPending());
		app().getSystemService(JobScheduler.class).cancelAll();
		send("com.lanmelia.currencypro.intent.filter.refreshwidget.start");
		assertFalse(jobPending()); // already refreshing
		// The end redraws without starting another refresh, then goes back to Idle.
		send("com.lanmelia.currencypro.intent.filter.refreshwidget.end");
		assertFalse(jobPending());
		assertEquals(WidgetState.Idle, WidgetStateManager.getInstance().getState());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.list_widget_refresh_button).getVisibility());

		// With auto refresh off, user-present schedules nothing; turned back on, it enqueues the
		// job again from Idle.
		autoRefresh(settings, false);
		send(Intent.ACTION_USER_PRESENT);
		assertFalse(jobPending());
		autoRefresh(settings, true);
		send(Intent.ACTION_USER_PRESENT);
		assertTrue(jobPending());
	}

	@Test
	public void rowTextSizeStepsAndUpDownSign() throws Exception {
		WidgetCurrencyRateData data = new WidgetCurrencyRateData();
		// Rates of growing length should step the text size 20, 16, 16, 14; for signs, no close
		// gives up, an equal close down, a lower close up and a higher close down.
		data.currencyRates = Arrays.asList(rate("{rate:1.2345}"), rate("{rate:12.3456,previousClose:12.3456}"),
				rate("{rate:12345.678,previousClose:12345.6}"), rate("{rate:12345.6789,previousClose:12346}"));
		new DataStoreManager(app()).setObject(RATES_KEY, data);
		RemoteViewsFactory factory = factory();
		float[] sizes = { 20, 16, 16, 14 }; // dip, one pixel each at mdpi
		int[] signs = { R.drawable.list_widget_up_green, R.drawable.list_widget_down_red,
				R.drawable.list_widget_up_green, R.drawable.list_widget_down_red };
		for (int i = 0; i < sizes.length; i++) {
			View row = row(factory, i);
			assertEquals(sizes[i], ((TextView) row.findViewById(R.id.list_widget_currency_rate)).getTextSize(), 0);
			assertEquals(signs[i], image(row, R.id.list_widget_currency_rate_sign));
		}
	}

	static WidgetCurrencyRate rate(String json) throws Exception {
		return new WidgetCurrencyRate(new JSONObject(json));
	}

	static void autoRefresh(CurrencyRateControllerData settings, boolean on) {
		settings.autoRefresh = on;
		// Written under the app's controller data key, where the receiver is expected to find the
		// auto refresh setting.
		new DataStoreManager(app()).setObject("com.lanmelia.android.currency.CurrencyRateController.data", settings);
	}

	static void send(String action) {
		// setPackage limits the broadcast to this app; runFor(0) lets the receiver run before the
		// caller checks.
		app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()));
		AppRunner.runFor(0);
	}
}

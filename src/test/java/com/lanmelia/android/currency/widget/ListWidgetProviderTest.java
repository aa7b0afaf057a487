/*
 * Tests the list home-screen widget end to end under Robolectric: a widget is bound through the
 * shadow AppWidgetManager, the refresh job that binding enqueues is run by hand, and rows are
 * built from the remote views factory the way a host would build them. The static helpers here,
 * from freshProcess to image, are shared with WidgetDataTest. Shown rates are checked against the
 * stub's rates file and the currencies held by CurrencyRateController, and stored rates are read
 * back through the same data store key the widget uses.
 */
package com.lanmelia.android.currency.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import androidx.core.app.JobIntentService;

import com.lanmelia.android.currency.AppRunner;
import com.lanmelia.android.currency.CurrencyActivity;
import com.lanmelia.android.currency.MainController;
import com.lanmelia.android.currency.R;
import com.lanmelia.android.currency.datastore.DataStoreManager;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.widget.entity.*;

import common.app.base.data.widget.WidgetState;
import common.app.base.data.widget.WidgetStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetProviderTest {
	/**
	 * The key under which the widget's rate data is stored; stored() and WidgetDataTest read and
	 * write through it.
	 */
	static final String RATES_KEY = "com.lanmelia.android.currencypro.widget.currencyratedata";

	@Before
	public void setUp() {
		freshProcess();
	}

	/** As in a new process: widget state, and JobIntentService's enqueuers that hold the last test's JobScheduler. */
	static void freshProcess() {
		// The state manager is a shared instance, so a state left Refreshing by one test would
		// change how the next test's widget behaves.
		WidgetStateManager.getInstance().setState(WidgetState.Idle);
		// The field is read reflectively; the Map<?, ?> type is enough for clear().
		ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
	}

	@Test
	public void drawsBaseCurrencyAndOneRowPerStoredRate() throws Exception {
		CurrencyActivity activity = AppRunner.start().get();
		Currency eur = currency("EUR");
		activity.currencyRateController.setBaseCurrency(eur);
		// Binding the widget starts a refresh at once, so the indicator shows and the refresh
		// button hides; no rate is known yet, so the base line ends in a question mark.
		View widget = addWidget();
		assertEquals("1 EUR Euro = ?", text(widget, R.id.list_widget_base_currency_text));
		assertEquals(eur.flag, image(widget, R.id.list_widget_base_currency_image));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.list_widget_refreshing_indicator).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.list_widget_refresh_button).getVisibility());

		// runJob first asserts that binding enqueued the job, then runs it in place of the system.
		runJob();
		Map<String, double[]> csv = new HashMap<String, double[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/server/data/rates.csv"))) {
			String[] f = line.split(",");
			// Lines starting with # are skipped; each entry keeps columns 1 and 2, the current
			// rate and the previous close.
			if (!line.startsWith("#"))
				csv.put(f[0], new double[] { Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
		}
		List<?> mine = new ArrayList<Object>(activity.currencyRateController.getMyCurrencies());
		// The base currency gets no row, so it is taken out of the expected list.
		mine.remove(eur);
		RemoteViewsFactory factory = factory();
		assertEquals(mine.size(), factory.getCount());
		for (int i = 0; i < mine.size(); i++) {
			Currency c = (Currency) mine.get(i);
			View row = row(factory, i);
			// Cross rate against EUR, for example 150 for the currency over 1.5 for EUR gives 100;
			// it is checked within one part in a thousand because the row shows a rounded number.
			double rate = csv.get(c.name)[0] / csv.get("EUR")[0];
			double close = csv.get(c.name)[1] / csv.get("EUR")[1];
			assertEquals(c.name + " " + c.localizedName, text(row, R.id.list_widget_currency_name));
			assertEquals(rate, Double.parseDouble(text(row, R.id.list_widget_currency_rate)), rate * 1e-3);
			// Up when the current cross rate is above the previous close, down otherwise, equal
			// included.
			assertEquals(rate > close ? R.drawable.list_widget_up_green : R.drawable.list_widget_down_red,
					image(row, R.id.list_widget_currency_rate_sign));
		}
	}

	@Test
	public void refreshButtonRunsTheJobAndRedrawsWhenItEnds() {
		CurrencyActivity activity = AppRunner.start().get();
		View widget = addWidget();
		runJob();
		// JPY is removed in the app before the refresh, to show that the job reads the app's
		// current list.
		activity.currencyRateController.removeMyCurrency(currency("JPY"));
		widget.findViewById(R.id.list_widget_refresh_button).performClick();
		// runFor(0) runs what the click posted without advancing time.
		AppRunner.runFor(0);
		// The click enqueues the job and marks the shared state Refreshing before any work runs.
		assertEquals(WidgetState.Refreshing, WidgetStateManager.getInstance().getState());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.list_widget_refreshing_indicator).getVisibility());

		runJob();
		assertEquals(WidgetState.Idle, WidgetStateManager.getInstance().getState());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.list_widget_refreshing_indicator).getVisibility());
		WidgetCurrencyRateData stored = stored();
		assertTrue(stored.lastUpdateSucceeded);
		// The widget shows the stored update time to the second.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(stored.lastUpdatedDate),
				text(widget, R.id.list_widget_last_updatedate_text));
		// JPY, removed in the app, is gone from the refreshed rates.
		assertEquals(activity.currencyRateController.getMyCurrencies().size() - 1, stored.currencyRates.size());
		for (WidgetCurrencyRate rate : stored.currencyRates)
			assertTrue(rate.currency != currency("JPY") && rate.rate * rate.previousClose > 0);
	}

	@Test
	public void openAppAndRowClicksStartCurrencyActivityOnThePair() {
		ActivityController<CurrencyActivity> controller = AppRunner.start();
		View widget = addWidget();
		runJob();
		widget.findViewById(R.id.list_widget_base_currency_text).performClick();
		AppRunner.runFor(0);
		// The shadow records started activities instead of launching them, so the next one is read
		// back here.
		assertEquals(CurrencyActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// The host lists the factory's rows in the widget's list; the user taps the second row.
		final RemoteViewsFactory factory = factory();
		ListView list = widget.findViewById(R.id.list_widget_list);
		// A plain adapter serves the factory's rows, built by row(), as the host's list would show
		// them.
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return factory.getCount(); }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) { return row(factory, position); }
		});
		// Laying out at 300 by 600 pixels creates the child views, so getChildAt(1) exists.
		list.layout(0, 0, 300, 600);
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppRunner.runFor(0);
		Intent pair = shadowOf(app()).getNextStartedActivity();
		assertEquals(CurrencyActivity.class.getName(), pair.getComponent().getClassName());

		// The started intent is delivered to the running activity, and a second idled on the main
		// looper lets it switch tab and pair.
		controller.newIntent(pair);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainController.Tab.Converter, controller.get().mainController.getSelectedTab());
		// The default base is USD and its row is left out, so row 1 is the second remaining
		// default currency, GBP, giving USDGBP.
		assertEquals("USDGBP", controller.get().converterController.getCurrencyPair().toString());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Currency currency(String code) {
		return (Currency) Currency.CURRENCIES_BY_NAME.get(code);
	}

	static WidgetCurrencyRateData stored() {
		return (WidgetCurrencyRateData) new DataStoreManager(app()).getObject(RATES_KEY, WidgetCurrencyRateData.class);
	}

	/** Places a widget as a home screen does: binds it and calls onUpdate. */
	static View addWidget() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// createWidget binds a new widget id to the provider and layout, and getViewFor returns
		// the view drawn for that id, which the later checks expect to change as the provider
		// updates the widget.
		return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(ListWidgetProvider.class, R.layout.list_widget_layout));
	}

	static boolean jobPending() {
		// True when the first pending job targets CurrencyRefreshJobService; false when nothing is
		// pending.
		for (JobInfo job : app().getSystemService(JobScheduler.class).getAllPendingJobs())
			return job.getService().getClassName().equals(CurrencyRefreshJobService.class.getName());
		return false;
	}

	/** Plays the system's part: takes the enqueued job and hands its work to the service. */
	static void runJob() {
		assertTrue(jobPending());
		// Cancelling first keeps the job from running again later, and a later jobPending() sees
		// only jobs enqueued after this.
		app().getSystemService(JobScheduler.class).cancelAll();
		// The work is handed over directly with an empty Intent; runFor(0) then runs what the work
		// posted to the main thread.
		Robolectric.buildService(CurrencyRefreshJobService.class).create().get().onHandleWork(new Intent());
		AppRunner.runFor(0);
	}

	static RemoteViewsFactory factory() {
		RemoteViewsFactory factory = Robolectric.buildService(ListWidgetRemoteViewsService.class).create().get()
				.onGetViewFactory(new Intent());
		// Called as a host does before reading rows, so counts and views reflect the data stored
		// at this moment.
		factory.onDataSetChanged();
		return factory;
	}

	/** A row as the host's adapter makes it. */
	static View row(RemoteViewsFactory factory, int position) {
		RemoteViews views = factory.getViewAt(position);
		// The flag is what a host's collection adapter sets on each row, so click settings behave
		// as they would in a real list.
		views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		return views.apply(app(), new FrameLayout(app()));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int image(View root, int id) {
		// Drawables are compared by the resource id the Robolectric shadow records for them.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}

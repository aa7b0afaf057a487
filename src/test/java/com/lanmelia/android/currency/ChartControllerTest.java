package com.lanmelia.android.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.CurrencyPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Date;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChartControllerTest {
	@Before
	public void mountStorage() {
		// The chart cache lives on external storage, which Robolectric reports as removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void chartFollowsPairAndRangeIsCachedAndRefreshChartDownloadsAgain() {
		ActivityController<CurrencyActivity> app = AppRunner.start();
		CurrencyActivity activity = app.get();
		ChartController chart = openChart(activity);
		assertEquals("USDEUR", chart.currentChart.getPair().toString());
		assertEquals(View.VISIBLE, chart.chartView.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingCharts).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.errorMessage).getVisibility());
		assertNotNull(activity.dataStoreManager.readCacheFile("USD_EUR_1d.png"));

		Bitmap oneDay = chart.chartBitmap;
		activity.findViewById(R.id.chartTimeRange5D).performClick();
		AppRunner.waitFor(() -> shown(chart) && chart.chartBitmap != oneDay);
		assertEquals("5d", chart.currentChart.type);
		assertNotNull(activity.dataStoreManager.readCacheFile("USD_EUR_5d.png"));

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.refreshChartMenu).isVisible());
		Date before = chart.currentChart.date;
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refreshChartMenu)));
		AppRunner.waitFor(() -> chart.currentChart.date.after(before));

		Currency usd = (Currency) Currency.CURRENCIES_BY_NAME.get("USD");
		activity.converterController.setCurrencyPair(new CurrencyPair(usd, usd));
		Bitmap notAvailable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.chart_not_available);
		AppRunner.waitFor(() -> chart.chartBitmap.sameAs(notAvailable));
		app.destroy();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, which gives no bitmap for a body that is no image
	public void cachedChartComesBackAfterRestartAndUncachedOneShowsErrorWhileServerFails() {
		ActivityController<CurrencyActivity> first = AppRunner.start();
		openChart(first.get());
		AppRunner.waitFor(() -> first.get().dataStoreManager.contains(ChartController.dataStoreKey));
		first.pause().stop().destroy();
		ActivityController<CurrencyActivity> app = Robolectric.buildActivity(CurrencyActivity.class);
		StubServer.setFailing(true);
		try {
			CurrencyActivity activity = app.setup().get();
			ChartController chart = openChart(activity);
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.errorMessage).getVisibility());

			activity.findViewById(R.id.chartTimeRange3M).performClick();
			AppRunner.waitFor(() -> activity.findViewById(R.id.errorMessage).getVisibility() == View.VISIBLE);
			assertNull(chart.currentChart.date);

			// A body that is no image, such as an error page, shows the error too and is neither cached nor fresh.
			StubServer.setFailing(false);
			chart.retriever = (pair, period) -> new ByteArrayInputStream("<html>Error</html>".getBytes());
			Object failed = chart.refreshTask;
			activity.findViewById(R.id.chartTimeRange1Y).performClick();
			AppRunner.waitFor(() -> chart.refreshTask != failed && chart.refreshTask.getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.errorMessage).getVisibility());
			assertNull(chart.currentChart.date);
			assertNull(activity.dataStoreManager.readCacheFile("USD_EUR_1y.png"));
		} finally {
			StubServer.setFailing(false);
			app.destroy();
		}
	}

	@Test
	public void tapOnChartOpensRotatedFullScreenChartAndTapClosesIt() {
		ActivityController<CurrencyActivity> app = AppRunner.start();
		ChartController chart = openChart(app.get());
		chart.chartView.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView fullScreen = (ImageView) dialog.findViewById(R.id.fullScreen);
		Bitmap rotated = ((BitmapDrawable) fullScreen.getDrawable()).getBitmap();
		assertEquals(chart.chartBitmap.getHeight(), rotated.getWidth());
		assertEquals(chart.chartBitmap.getWidth(), rotated.getHeight());

		fullScreen.performClick();
		assertFalse(dialog.isShowing());
		app.destroy();
	}

	/** Switches to the Converter tab and waits for a downloaded or cached chart. */
	private static ChartController openChart(CurrencyActivity activity) {
		ChartController chart = activity.chartController;
		activity.findViewById(R.id.tabConverter).performClick();
		AppRunner.waitFor(() -> shown(chart));
		return chart;
	}

	private static boolean shown(ChartController chart) {
		return chart.chartBitmap != null && chart.chartBitmap != chart.loadingBitmap && chart.currentChart.date != null;
	}
}

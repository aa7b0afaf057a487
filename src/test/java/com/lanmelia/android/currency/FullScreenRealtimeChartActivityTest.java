/*
 * Tests the full-screen chart activity, started with pair, period and today's rate extras. It
 * shows the pair name, the rate and the chart for the period from StubServer, and returns a newly
 * chosen period as its result. A pair that cannot be parsed makes it finish at once, and a pair of
 * one currency shows the chart_not_available image.
 */
package com.lanmelia.android.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.appkit.android.currency.chart.ChartData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FullScreenRealtimeChartActivityTest {
	@Test
	public void showsPairRateAndChartOfThePeriodAndReturnsAChangedPeriod() {
		StubServer.start();
		FullScreenRealtimeChartActivity activity = start("USDJPY", "3m");
		assertEquals("USDJPY", text(activity, R.id.chart_name));
		assertEquals("150.5", text(activity, R.id.chart_today_rate));
		assertEquals(ChartData.Period.THREE_MONTHS, activity.chartView.getPeriod());
		// The image loads in the background, so the test polls until a drawable is set.
		AppRunner.waitFor(() -> image(activity).getDrawable() != null);
		// The stand-in server draws its charts 512 pixels wide.
		assertEquals(512, ((BitmapDrawable) image(activity).getDrawable()).getBitmap().getWidth());

		// Period buttons are tagged with their Period. Clicking the two-year one sets RESULT_OK
		// and an intent whose "period" is "2y".
		activity.chartView.periodGroup.findViewWithTag(ChartData.Period.TWO_YEARS).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("2y", shadowOf(activity).getResultIntent().getStringExtra("period"));
	}

	@Test
	public void unparsablePairFinishesAndPairOfOneCurrencyShowsChartNotAvailable() {
		// "USD/XX" cannot be parsed, so the activity is already finishing when setup returns.
		assertTrue(start("USD/XX", "1d").isFinishing());

		FullScreenRealtimeChartActivity activity = start("USDUSD", "1d");
		AppRunner.waitFor(() -> image(activity).getDrawable() != null);
		// sameAs compares the pixels with the decoded resource.
		assertTrue(((BitmapDrawable) image(activity).getDrawable()).getBitmap().sameAs(
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.chart_not_available)));
	}

	private static FullScreenRealtimeChartActivity start(String pair, String period) {
		// Every start passes 150.5 as today's rate, which is shown as "150.5".
		Intent intent = new Intent().putExtra("currency_pair", pair).putExtra("period", period)
				.putExtra("today_rate", 150.5);
		return Robolectric.buildActivity(FullScreenRealtimeChartActivity.class, intent).setup().get();
	}

	private static ImageView image(Activity activity) {
		return (ImageView) activity.findViewById(R.id.chart_image_view);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

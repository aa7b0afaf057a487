package com.appkit.android.currency;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.appkit.android.currency.chart.ChartData;
import com.lanmelia.android.currency.R;
import com.lanmelia.android.currency.chart.ChartRetriever;
import com.lanmelia.android.currency.chart.YahooLineChartRetriever;
import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.utils.StreamUtils;

import java.io.InputStream;

/**
 * The chart views of the activity's layout: one radio button per period, the chart image of the
 * checked period and today's rate.
 */
public class RealtimeChart {
	public final RadioGroup periodGroup;
	private final Activity activity;
	private final ImageView chartImage;
	private final TextView todayRateText;
	private final ChartRetriever retriever;
	/**
	 * The latest download; an older one, or any after destroy, does not set the image.
	 */
	private volatile Thread loadThread;

	/**
	 * fullScreen is true from the full-screen activity, the only caller and the only layout this
	 * version has, so nothing depends on it.
	 */
	public RealtimeChart(Activity activity, boolean fullScreen) {
		this.activity = activity;
		retriever = new YahooLineChartRetriever(activity);
		periodGroup = (RadioGroup) activity.findViewById(R.id.chart_period_group);
		chartImage = (ImageView) activity.findViewById(R.id.chart_image_view);
		todayRateText = (TextView) activity.findViewById(R.id.chart_today_rate);
		for (ChartData.Period period : ChartData.Period.values()) {
			RadioButton button = new RadioButton(activity);
			button.setId(View.generateViewId());
			button.setTag(period);
			button.setText(period.toString());
			periodGroup.addView(button);
		}
		// One day, as in the converter's chart, until setPeriod picks another.
		setPeriod(ChartData.Period.ONE_DAY);
	}

	public void setPeriod(ChartData.Period period) {
		periodGroup.check(periodGroup.findViewWithTag(period).getId());
	}

	public ChartData.Period getPeriod() {
		return (ChartData.Period) periodGroup.findViewById(periodGroup.getCheckedRadioButtonId()).getTag();
	}

	/**
	 * Downloads the chart of the checked period off the UI thread and sets it on the UI thread; a
	 * null rate leaves the rate text as it is.
	 */
	public void showChart(final CurrencyPair pair, Double todayRate) {
		if (todayRate != null)
			todayRateText.setText(FormatUtils.formatRate(todayRate, true));
		final String period = getPeriod().toString();
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream stream = retriever.retrieveChart(pair, period);
				final Bitmap bitmap = stream == null ? null : BitmapFactory.decodeStream(stream);
				StreamUtils.safeCloseStream(stream);
				final Thread thread = Thread.currentThread();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loadThread != thread)
							return;
						if (bitmap != null)
							chartImage.setImageBitmap(bitmap);
						else
							chartImage.setImageResource(R.drawable.chart_not_available);
					}
				});
			}
		});
		loadThread.start();
	}

	public void destroy() {
		loadThread = null;
	}
}

/*
 * Shows a full-screen realtime chart for one currency pair named in the starting intent, with an
 * optional period and today's rate. When the user picks another period, the new period is returned
 * to the caller as the activity result and the chart is redrawn. On Android 8.1 and newer the
 * screen is held in landscape while resumed and set back to portrait when paused.
 */
package com.lanmelia.android.currency;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.appkit.android.currency.RealtimeChart;
import com.appkit.android.currency.chart.ChartData;
import com.lanmelia.android.currency.entity.CurrencyPair;

public class FullScreenRealtimeChartActivity extends Activity {
    public static String EXTRA_CURRENCY_PAIR = "currency_pair";
    public static String EXTRA_TODAY_RATE = "today_rate";
    public static String EXTRA_PERIOD = "period";

    public CurrencyPair pair;
    public Double todayRate;

    public RealtimeChart chartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        pair = CurrencyPair.parse(i.getExtras().getString(EXTRA_CURRENCY_PAIR));
        // A pair that fails to parse closes the activity before any view is built, which leaves
        // chartView null.
        if (pair == null) {
            finish();
            return;
        }

        // A period that does not parse gives null, and the chart then keeps its own default
        // period.
        ChartData.Period period = ChartData.Period.parse(i.getExtras().getString(EXTRA_PERIOD));
        // getDouble returns 0 when the extra is missing, so both a missing extra and a rate of 0
        // become null.
        todayRate = i.getExtras().getDouble(EXTRA_TODAY_RATE) == 0
                ? null
                : i.getExtras().getDouble(EXTRA_TODAY_RATE);

        this.setContentView(R.layout.full_screen_realtime_chart);

        TextView nameText = (TextView) this.findViewById(R.id.chart_name);
        nameText.setText(pair.toString());

        this.chartView = new RealtimeChart(this, true);
        if (period != null)
            this.chartView.setPeriod(period);
        this.chartView.periodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Intent result = new Intent();
                // The result carries the period as text, so the caller can read it back with
                // Period.parse.
                result.putExtra(EXTRA_PERIOD, chartView.getPeriod().toString());
                setResult(RESULT_OK, result);

                updateChart();
            }
        });

        updateChart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // chartView is null here when onCreate ended early on a bad pair.
        if (chartView != null) chartView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public final void updateChart() {
        // Redraws with the stored pair and rate; only the period held by chartView changes between
        // calls.
        if (chartView != null)
            chartView.showChart(pair, todayRate);
    }
}

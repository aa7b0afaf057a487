/*
 * Fetches a chart image for a currency pair by filling a period-specific URL template with the two
 * currency names and returning the HTTP response stream. A static table maps each period code to
 * its template. The activity is used only to open a bundled placeholder image when source and
 * destination are the same object.
 */
package com.lanmelia.android.currency.chart;

import android.app.Activity;

import com.lanmelia.android.currency.R;
import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.utils.HttpUtils;
import com.lanmelia.android.currency.utils.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class YahooLineChartRetriever implements ChartRetriever {

	/**
	 * Maps each period code to a URL template; the [source] and [dest] markers are replaced on
	 * each request.
	 */
	private static final Map periodUrls = new HashMap();
	
	static
	{
		periodUrls.put(ChartRetriever.PERIOD_1D, "http://chart.finance.yahoo.com/b?s=[source][dest]%3dX&lang=en-US&region=US");
		periodUrls.put(ChartRetriever.PERIOD_5D, "http://chart.finance.yahoo.com/w?s=[source][dest]%3dX&lang=en-US&region=US");
		periodUrls.put(ChartRetriever.PERIOD_3M, "http://chart.finance.yahoo.com/3m?[source][dest]=x&lang=en-US&region=US");
		periodUrls.put(ChartRetriever.PERIOD_1Y, "http://chart.finance.yahoo.com/1y?[source][dest]=x&lang=en-US&region=US");
		periodUrls.put(ChartRetriever.PERIOD_2Y, "http://chart.finance.yahoo.com/2y?[source][dest]=x&lang=en-US&region=US");
		periodUrls.put(ChartRetriever.PERIOD_5Y, "http://chart.finance.yahoo.com/5y?[source][dest]=x&lang=en-US&region=US");
	}
	
	private final Activity activity;
	
	public YahooLineChartRetriever(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public InputStream retrieveChart(CurrencyPair pair, String period) {
		try
		{
			//check period.
			if (!periodUrls.containsKey(period))
				return null;
			
			//same source and destination. 
			if (pair.source == pair.destination)
			{
				return activity.getResources().openRawResource(R.drawable.chart_not_available);
			}
			
			// With source USD and dest EUR, the markers together become USDEUR in the template.
			String url = ((String) periodUrls.get(period));
			url = url.replace("[source]", pair.source.name);
			url = url.replace("[dest]", pair.destination.name);
			
			return HttpUtils.getInstance().getResponseStream(url);
		}
		catch(Exception e)
		{
			// Any failure, such as a failed request or a null pair, is logged and returns null,
			// the same result as an unknown period.
			Logger.error(this.getClass(), e);
			return null;
		}
	}
}

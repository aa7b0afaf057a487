/*
 * Declares the contract for fetching a chart image of a currency pair as a stream, for one of the
 * six period codes defined here.
 */
package com.lanmelia.android.currency.chart;

import com.lanmelia.android.currency.entity.CurrencyPair;

import java.io.InputStream;

public interface ChartRetriever {

	public static final String PERIOD_1D = "1d";
	public static final String PERIOD_5D = "5d";
	public static final String PERIOD_3M = "3m";
	public static final String PERIOD_1Y = "1y";
	public static final String PERIOD_2Y = "2y";
	public static final String PERIOD_5Y = "5y";
	
	InputStream retrieveChart(CurrencyPair pair, String period);
}

package com.appkit.android.currency.chart;

import com.lanmelia.android.currency.chart.ChartRetriever;

/**
 * Chart settings shared by the chart screens.
 */
public class ChartData {

	/**
	 * The chart periods of ChartRetriever; toString gives the retriever's period key, which parse
	 * reads back.
	 */
	public enum Period {
		ONE_DAY(ChartRetriever.PERIOD_1D),
		FIVE_DAYS(ChartRetriever.PERIOD_5D),
		THREE_MONTHS(ChartRetriever.PERIOD_3M),
		ONE_YEAR(ChartRetriever.PERIOD_1Y),
		TWO_YEARS(ChartRetriever.PERIOD_2Y),
		FIVE_YEARS(ChartRetriever.PERIOD_5Y);

		private final String key;

		Period(String key) {
			this.key = key;
		}

		/**
		 * Null for a null or unknown key.
		 */
		public static Period parse(String key) {
			for (Period period : values()) {
				if (period.key.equals(key))
					return period;
			}
			return null;
		}

		@Override
		public String toString() {
			return key;
		}
	}
}

/*
 * Gets previous close rates for all pairs from one HTML quote page whose path lists the pairs'
 * symbols, separated by commas, and then scrapes the page text. For each pair it finds its
 * SOURCE/DEST label, then the next Prev Close: heading, and reads the text of the following table
 * cell.
 */
package com.lanmelia.android.currency.converter;

import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.utils.HttpUtils;
import com.lanmelia.android.currency.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class YahooPreviousCloseCurrencyConverter implements CurrencyConverter {

	@Override
	public Map convert(CurrencyPair... currencyPairs) {
		
		try
		{
			//compose query.
			StringBuilder queryBuf = new StringBuilder();
			
			for (int index = 0; index < currencyPairs.length; index++)
			{
				CurrencyPair pair = currencyPairs[index];
				if (index > 0)
					queryBuf.append(",");
				// For example, USD to EUR followed by GBP to JPY builds USDEUR=X,GBPJPY=X.
				queryBuf.append(FormatUtils.formatString("{0}{1}=X", pair.source.name, pair.destination.name));
			}
			
			String url = FormatUtils.formatString("http://finance.yahoo.com/quotes/{0}/view/dv", queryBuf.toString());
			
			String content = HttpUtils.getInstance().getResponseContent(url);
			
			Map retval = new HashMap();
			int currentIndex = 0;
			for (CurrencyPair pair : currencyPairs)
			{
				if (pair.source.name.equals(pair.destination.name))
					retval.put(pair, 1D);
				else
				{
					int startIndex = content.indexOf(FormatUtils.formatString("{0}/{1}", pair.source.name, pair.destination.name), currentIndex);
					// Each search starts from the furthest label found so far, so labels are
					// expected in array order. A missing label (-1) leaves the position unchanged.
					currentIndex = Math.max(currentIndex, startIndex);
					if (startIndex > 0)
					{
						String prevCloseHeader = "Prev Close:";
						int prevCloseIndex = content.indexOf(prevCloseHeader, startIndex);
						if (prevCloseIndex >= 0)
						{
							String header = "<td>";
							String footer = "</td>";
							int headerIndex = content.indexOf(header, prevCloseIndex) + header.length();
							int footerIndex = content.indexOf(footer, headerIndex);
							String valueText = content.substring(headerIndex, footerIndex);
							// Thousands separators are removed so that a cell such as 1,234.5
							// parses as 1234.5.
							valueText = valueText.replace(",", "");//strip comma.
							Logger.debugFormat(YahooPreviousCloseCurrencyConverter.class, valueText);
							double rate = Double.parseDouble(valueText);
							retval.put(pair, rate);
						}
					}
				}
			}
			
			return retval;
		}
		catch(Exception e)
		{
			// Any error, such as a failed request or a cell that is not a number, returns null for
			// the whole batch.
			Logger.error(YahooPreviousCloseCurrencyConverter.class, e);
			return null;
		}
	}
}

/*
 * Fetches current rates for all pairs in one CSV quote request and maps each pair to the second
 * comma-separated field of its response line.
 */
package com.lanmelia.android.currency.converter;

import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.utils.HttpUtils;
import com.lanmelia.android.currency.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class YahooCurrencyConverter implements CurrencyConverter {

	@Override
	public Map convert(CurrencyPair... currencyPairs) {
		
		try
		{
			//compose query.
			StringBuilder queryBuf = new StringBuilder();
			queryBuf.append("http://finance.yahoo.com/d/quotes.csv?e=.csv&f=sl1d1t1");
			
			for (CurrencyPair pair : currencyPairs)
			{
				// Adds one symbol per pair in array order; for example, USD to EUR becomes
				// &s=USDEUR=X.
				queryBuf.append(FormatUtils.formatString("&s={0}{1}=X", pair.source.name, pair.destination.name));
			}
			
			InputStream input = HttpUtils.getInstance().getResponseStream(queryBuf.toString());
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			try
			{
				Map retval = new HashMap();
				String line;
				int index = 0;
				// Response lines are matched to pairs by position. A pair whose two names match
				// gets 1.0, and its line is read but not parsed.
				while ((line = in.readLine()) != null)
				{
					if (currencyPairs[index].source.name.equals(currencyPairs[index].destination.name))
						retval.put(currencyPairs[index], 1.0);
					else
					{
						String[] values = line.split(",");
						double rate = Double.parseDouble(values[1]);
						retval.put(currencyPairs[index], rate);
					}
					index++;
				}
				
				return retval;
			}
			finally
			{
				in.close();
			}
		}
		catch(Exception e)
		{
			// Any network, parsing or indexing error discards the whole result and returns null.
			Logger.error(getClass(), e);
			return null;
		}
	}
	
}

/*
 * Splits large conversion requests into batches of at most fifty pairs, sends each batch to the
 * wrapped converter and merges the resulting maps.
 */
package com.lanmelia.android.currency.converter;

import com.lanmelia.android.currency.entity.CurrencyPair;

import java.util.HashMap;
import java.util.Map;

public class RequestThresholdCurrencyConverter implements CurrencyConverter {

	private CurrencyConverter delegate;
	private int batchSize = 50;
	
	public RequestThresholdCurrencyConverter(CurrencyConverter delegate)
	{
		this.delegate = delegate;
	}
	
	@Override
	public Map convert(CurrencyPair... currencyPairs) {
		Map retval;
		
		// Requests of 50 or more pairs are batched; for example, 120 pairs go out as 50, 50 and
		// 20. Null batch results are skipped, and a merge that ends up empty returns null.
		if (currencyPairs.length >= batchSize)
		{
			retval = new HashMap();
			for (int index = 0; index < currencyPairs.length; index += batchSize)
			{
				int currentBatchSize = Math.min(batchSize, currencyPairs.length - index);
				CurrencyPair[] pairs = new CurrencyPair[currentBatchSize];
				System.arraycopy(currencyPairs, index, pairs, 0, currentBatchSize);
				
				Map current = delegate.convert(pairs);
				if (current != null)
					retval.putAll(current);
			}
			
			if (retval.isEmpty())
				retval = null;
		}
		else
			retval = delegate.convert(currencyPairs);
		
		return retval;
	}
}

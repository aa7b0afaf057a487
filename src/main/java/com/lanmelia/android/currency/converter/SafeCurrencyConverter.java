package com.lanmelia.android.currency.converter;

import com.lanmelia.android.currency.entity.CurrencyPair;

import java.util.HashMap;
import java.util.Map;

/**
 * SafeCurrencyConverter is a wrapper of CurrencyConverter in case the provider is down. 
 * 
 *
 */
public class SafeCurrencyConverter implements CurrencyConverter {

	private CurrencyConverter primary;
	/**
	 * Tried in order, and only for pairs that earlier converters left without a rate.
	 */
	private CurrencyConverter[] fallbacks;
	
	/**
	 * Instantiates a new safe currency converter.
	 *
	 * @param primary the primary
	 * @param fallbacks the fallbacks
	 */
	public SafeCurrencyConverter(CurrencyConverter primary, CurrencyConverter... fallbacks)
	{
		this.primary = primary;
		this.fallbacks = fallbacks;
	}
	
	@Override
	public Map convert(CurrencyPair... currencyPairs) {
		
		// A null from the primary counts as no rates, so every pair goes to the fallbacks.
		Map retval = primary.convert(currencyPairs);
		if (retval == null)
			retval = new HashMap();
		
		//iterate over fallbacks until currency is converted. 
		for (CurrencyConverter fallback : fallbacks)
		{
			// Stops once every pair has a rate; each fallback then receives only the still-missing
			// pairs, in input order.
			if (retval.size() == currencyPairs.length)
				break;
			
			//filter out processed pair.
			CurrencyPair[] bakPairs = new CurrencyPair[currencyPairs.length - retval.size()];
			int index = 0;
			for (CurrencyPair pair : currencyPairs)
			{
				if (!retval.containsKey(pair))
				{
					bakPairs[index] = pair;
					index++;
				}
			}
			
			// A null from a fallback adds nothing, and the next fallback gets the same pairs.
			Map bakRetval = fallback.convert(bakPairs);
			if (bakRetval != null)
			{
				retval.putAll(bakRetval);
			}
		}

		// Callers get null, not an empty map, when no converter produced any rate.
		return retval.isEmpty() ? null : retval;
	}
}

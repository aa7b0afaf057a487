/*
 * A converter whose convert always throws UnsupportedOperationException and never returns rates.
 */
package com.lanmelia.android.currency.converter;

import com.lanmelia.android.currency.entity.CurrencyPair;

import java.util.Map;

public class GoogleCurrencyConverter implements CurrencyConverter {

	@Override
	public Map convert(CurrencyPair... currencyPairs) {
		throw new UnsupportedOperationException();
	}
}

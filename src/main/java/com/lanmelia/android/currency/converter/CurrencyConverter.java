package com.lanmelia.android.currency.converter;

import com.lanmelia.android.currency.entity.CurrencyPair;

import java.util.Map;

/**
 * CurrencyConverter is an interface to exchange currency from source to destination.
 *
 */
public interface CurrencyConverter {
	
	/**
	 * Returns rates keyed by CurrencyPair; the implementations here return null on failure.
	 */
	Map convert(CurrencyPair... currencyPairs);
}

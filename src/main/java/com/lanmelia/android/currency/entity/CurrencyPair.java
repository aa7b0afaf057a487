/*
 * An immutable ordered pair of currencies, source then destination. It can be reversed, parsed
 * from, and printed as, a six-character text of two codes. Equality takes order into account.
 */
package com.lanmelia.android.currency.entity;

import com.lanmelia.android.currency.utils.Assert;

public class CurrencyPair
{
	public final Currency source;
	public final Currency destination;

	public CurrencyPair(Currency source, Currency destination)
	{
		super();
		Assert.argNotNull(source, "source");
		Assert.argNotNull(destination, "destination");
		this.source = source;
		this.destination = destination;
	}

	/**
	 * The inverse of toString: "USDEUR" gives USD/EUR. Null when the text is not two known codes.
	 */
	public static CurrencyPair parse(String text)
	{
		// Six characters means exactly two three-letter codes.
		if (text == null || text.length() != 6)
			return null;
		Currency source = (Currency) Currency.CURRENCIES_BY_NAME.get(text.substring(0, 3));
		Currency destination = (Currency) Currency.CURRENCIES_BY_NAME.get(text.substring(3));
		// A null from the map means the code is not in the table.
		return source == null || destination == null ? null : new CurrencyPair(source, destination);
	}

	public CurrencyPair reverse()
	{
		return new CurrencyPair(destination, source);
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof CurrencyPair)
		{
			CurrencyPair cp = (CurrencyPair) o;
			result = this.source.equals(cp.source) && this.destination.equals(cp.destination);
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		// XOR is symmetric, so USD/EUR and EUR/USD share a hash, and a pair of one currency with
		// itself hashes to 0. The order-sensitive equals still tells the two directions apart.
		return this.source.hashCode() ^ this.destination.hashCode();
	}

	@Override
	public String toString()
	{
		// Gives "USDEUR" for USD to EUR, the form parse accepts.
		return new StringBuilder().append(this.source.name).append(this.destination.name).toString();
	}
}

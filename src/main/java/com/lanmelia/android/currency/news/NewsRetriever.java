/*
 * Fetches a List of News for a currency in a language; GoogleNewsRetriever returns null on
 * failure.
 */
package com.lanmelia.android.currency.news;

import com.lanmelia.android.currency.entity.Currency;

import java.util.List;

public interface NewsRetriever {
	List getNews(Currency currency, Language language);
}

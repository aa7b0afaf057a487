/*
 * Checks the news side of the app against a stub server and the default locale. The retriever's
 * parsed items are compared, row by row, with a tab-separated fixture read through
 * NewsControllerTest.lines(). NewsControllerData's defaults and its JSON round trip are checked
 * under switched locales, Language.getAll() is checked for each locale, and FormatUtils' XML
 * entity escaping is checked in both directions. Tests change the JVM-wide default locale and the
 * stub server's static failing flag, so the @After method puts both back before the next test
 * runs.
 */
package com.lanmelia.android.currency;

import static org.junit.Assert.*;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.News;
import com.lanmelia.android.currency.news.GoogleNewsRetriever;
import com.lanmelia.android.currency.news.Language;
import com.lanmelia.android.currency.utils.FormatUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsDataTest {
	/**
	 * Captured when the instance is built, which JUnit does once per test, so restore() returns
	 * the default locale that was in force before the test changed it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		// The failing flag is static, so a test that leaves it on would make every later test's
		// downloads fail.
		StubServer.setFailing(false);
	}

	@Test
	public void retrieverTakesDescriptionAndSourceFromTheHtmlAndGivesNullOnBadFeed() {
		StubServer.start();
		List<News> news = new GoogleNewsRetriever().getNews((Currency) Currency.CURRENCIES_BY_NAME.get("CNY"),
				Language.ENGLISH);
		int i = 0;
		// Only rows starting with "en\tCNY\t" are the expected items, and their order must match
		// the retriever's list, since i indexes both.
		for (String line : NewsControllerTest.lines()) {
			String[] row = line.split("\t");
			if (line.startsWith("en\tCNY\t")) {
				News item = news.get(i++);
				// Fixture columns 5, 6, 3 and 4 map to title, description, by and link, in that
				// order.
				assertEquals(Arrays.asList(row[5], row[6], row[3], row[4]),
						Arrays.asList(item.title, item.description, item.by, item.link));
				// Column 2 is an age in whole hours, and integer division by 3600000 ms truncates,
				// so an item dated 3.5 hours ago must be listed as 3.
				assertEquals(Long.parseLong(row[2]), (System.currentTimeMillis() - item.date.getTime()) / 3600000);
			}
		}
		// Also fails if the retriever returned more items than the fixture has English CNY rows.
		assertEquals(i, news.size());

		// With the server failing, getNews gives null rather than an empty list.
		StubServer.setFailing(true);
		assertNull(new GoogleNewsRetriever().getNews((Currency) Currency.CURRENCIES_BY_NAME.get("USD"),
				Language.ENGLISH));
	}

	@Test
	public void dataDefaultsAndDropsNewsOfALanguageTheLocaleLacks() throws Exception {
		// The defaults asserted below, USD and English, are expected to follow this locale, so it
		// is set before the data is built.
		Locale.setDefault(Locale.US);
		NewsControllerData data = new NewsControllerData();
		assertEquals(600, data.refreshInterval);
		assertNull(data.lastUpdatedDate);
		assertTrue(data.newsPieces.isEmpty());
		assertSame(Currency.CURRENCIES_BY_NAME.get("USD"), data.currency);
		assertSame(Language.ENGLISH, data.language);

		Locale.setDefault(Locale.TAIWAN);
		data.language = Language.TRADITIONAL_CHINESE;
		data.lastUpdatedDate = new Date();
		data.newsPieces.add(new News("t", "d", "b", new Date(), "l"));
		// Written under Taiwan with a traditional Chinese item, and read back under the same
		// locale, the item is kept.
		JSONObject json = data.toJSONObject();
		assertEquals(1, new NewsControllerData(json).newsPieces.size());

		// Under US, traditional Chinese is not among the locale's languages, so reading the same
		// JSON falls back to English and drops both the last update date and the stored items.
		Locale.setDefault(Locale.US);
		NewsControllerData read = new NewsControllerData(json);
		assertSame(Language.ENGLISH, read.language);
		assertNull(read.lastUpdatedDate);
		assertTrue(read.newsPieces.isEmpty());
		// An unknown currency, such as one since removed, falls back to USD.
		assertEquals("USD", new NewsControllerData(json.put("currency", "XXX")).toJSONObject().getString("currency"));
	}

	@Test
	public void languagesOfTheLocale() {
		// Each row pairs a locale with the exact ordered array getAll() must return; zh_SG yields
		// English alone, so the zh language without a listed country gains no Chinese entry.
		Object[][] cases = { { Locale.US, new Language[] { Language.ENGLISH } },
				{ Locale.CHINA, new Language[] { Language.SIMPLIFIED_CHINESE, Language.ENGLISH } },
				{ Locale.TAIWAN, new Language[] { Language.TRADITIONAL_CHINESE, Language.ENGLISH } },
				{ new Locale("zh", "HK"), new Language[] { Language.TRADITIONAL_CHINESE, Language.ENGLISH } },
				{ new Locale("zh", "SG"), new Language[] { Language.ENGLISH } } };
		for (Object[] c : cases) {
			Locale.setDefault((Locale) c[0]);
			// The locale's string is the failure message, so a broken row names itself.
			assertArrayEquals(c[0].toString(), (Language[]) c[1], Language.getAll());
		}
	}

	@Test
	public void xmlEntitiesEscapeAndUnescapeNamedAndNumeric() {
		String text = "<a href=\"x\">Tom & Jerry's</a>";
		String escaped = "&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&apos;s&lt;/a&gt;";
		// All five predefined XML entities appear: less-than, greater-than, double quote,
		// ampersand and apostrophe.
		assertEquals(escaped, FormatUtils.escapeXml(text));
		assertEquals(text, FormatUtils.unescapeXml(escaped));
		// Numeric references are read in decimal, lowercase-x hex and uppercase-X hex; 128512 lies
		// above the Basic Multilingual Plane, so it must come out as a surrogate pair of two
		// chars.
		assertEquals("AB\u00e9 \uD83D\uDE00", FormatUtils.unescapeXml("&#65;&#x42;&#XE9; &#128512;"));
		// Unknown, broken or unterminated entities stay as they are.
		String kept = "&foo; &#xZZ; &#; &; & &amp";
		assertEquals(kept, FormatUtils.unescapeXml(kept));
	}
}

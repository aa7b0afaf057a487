/*
 * Tests the news tab: loading when the tab is entered, when a load happens again, failure
 * handling, choosing currency and language, and what survives a restart. Expected titles come from
 * stubs/server/data/news.tsv, so they match whatever StubServer serves. After each test the server
 * is set back to not failing, so a failing test does not carry over into the next one.
 * CurrencyChooserControllerTest reuses choose.
 */
package com.lanmelia.android.currency;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.News;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsControllerTest {
	@After
	public void serverBack() {
		StubServer.setFailing(false);
	}

	/**
	 * Column 0 is the language, column 1 the currency code and column 5 the title. Titles keep
	 * their order in the file.
	 */
	static List<String> titles(String language, String code) {
		List<String> titles = new ArrayList<String>();
		for (String line : lines()) {
			String[] f = line.split("\t");
			if (f[0].equals(language) && f[1].equals(code)) {
				titles.add(f[5]);
			}
		}
		return titles;
	}

	static List<String> lines() {
		try {
			// The path is relative to the working directory. IOException is rethrown unchecked, so
			// callers inside lambdas need not declare it.
			return Files.readAllLines(Paths.get("stubs/server/data/news.tsv"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static List<String> shownTitles(CurrencyActivity activity) {
		List<String> titles = new ArrayList<String>();
		ListView list = (ListView) activity.findViewById(R.id.newsList);
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((News) list.getItemAtPosition(i)).title);
		}
		return titles;
	}

	static void enterTab(CurrencyActivity activity, int tab) {
		activity.findViewById(tab).performClick();
		// Idling one second lets the slide end, so the tab is really entered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Clicks the first row with the code and stops there. If no row has it, an AssertionError is
	 * thrown.
	 */
	static void choose(ListView list, String code) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Currency) list.getItemAtPosition(i)).name.equals(code)) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError(code + " not in list");
	}

	@Test
	public void enteringTabShowsNewsAndTapOpensLink() {
		CurrencyActivity activity = AppRunner.start().get();
		enterTab(activity, R.id.tabNews);
		AppRunner.waitFor(() -> shownTitles(activity).equals(titles("en", "USD")));
		assertTrue(AppRunner.shownTexts(activity.mainView).contains(titles("en", "USD").get(0)));
		assertEquals(View.GONE, activity.findViewById(R.id.txtNoNewsText).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressNews).getVisibility());
		// Under the default English configuration the language button is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.btnNewsLanguage).getVisibility());

		ListView list = (ListView) activity.findViewById(R.id.newsList);
		// Tapping row 1 starts ACTION_VIEW with that row's link as its data.
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(((News) list.getItemAtPosition(1)).link, intent.getDataString());
	}

	@Test
	public void onlyStaleNewsRefreshOnEnteringRefreshItemForcesFailureToasts() {
		CurrencyActivity activity = AppRunner.start().get();
		NewsController news = activity.newsController;
		enterTab(activity, R.id.tabNews);
		AppRunner.waitFor(() -> news.data.lastUpdatedDate != null);
		Object task = news.loadNewsTask;
		enterTab(activity, R.id.tabConverter);
		enterTab(activity, R.id.tabNews);
		// The news is still fresh, so entering the tab again keeps the same task and loads
		// nothing.
		assertSame(task, news.loadNewsTask);

		// Moving the last update eleven minutes back makes it stale, so entering the tab starts a
		// new load.
		news.data.lastUpdatedDate = new Date(System.currentTimeMillis() - 11 * 60 * 1000);
		enterTab(activity, R.id.tabConverter);
		enterTab(activity, R.id.tabNews);
		assertNotSame(task, news.loadNewsTask);

		task = news.loadNewsTask;
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.itemRefresh).isVisible());
		// The refresh item loads even when the news is fresh.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.itemRefresh)));
		assertNotSame(task, news.loadNewsTask);

		StubServer.setFailing(true);
		activity.onOptionsItemSelected(menu.findItem(R.id.itemRefresh));
		// With the server failing, a news_load_error toast appears and the no-news text is shown.
		AppRunner.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.news_load_error)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoNewsText).getVisibility());
		// The failure keeps the cached news and leaves them stale, so entering the tab fetches again.
		assertEquals(Arrays.asList(titles("en", "USD").size(), null), Arrays.asList(news.data.newsPieces.size(), news.data.lastUpdatedDate));
		StubServer.setFailing(false);
		enterTab(activity, R.id.tabConverter);
		enterTab(activity, R.id.tabNews);
		AppRunner.waitFor(() -> shownTitles(activity).equals(titles("en", "USD")));
	}

	@Test
	public void currencyButtonReloadsSameToastsAndAllPersists() {
		ActivityController<CurrencyActivity> controller = AppRunner.start();
		CurrencyActivity activity = controller.get();
		enterTab(activity, R.id.tabNews);
		Dialog chooser = CurrencyChooserControllerTest.open(activity);
		choose((ListView) chooser.findViewById(R.id.favoritesList), "EUR");
		AppRunner.waitFor(() -> shownTitles(activity).equals(titles("en", "EUR")));
		// The button text begins with the chosen code and a space.
		assertTrue(((Button) activity.findViewById(R.id.btnNewsCurrency)).getText().toString().startsWith("EUR "));

		CurrencyChooserControllerTest.open(activity);
		choose((ListView) chooser.findViewById(R.id.favoritesList), "EUR");
		// Choosing the current currency again only shows a toast, with {0} replaced by the code.
		assertEquals(activity.getString(R.string.currency_already_choosen).replace("{0}", "EUR"),
				ShadowToast.getTextOfLatestToast());

		Date updated = activity.newsController.data.lastUpdatedDate;
		// The first activity is destroyed, so the second one reads only what was stored.
		controller.pause().stop().destroy();
		CurrencyActivity again = AppRunner.start().get();
		assertSame(Currency.CURRENCIES_BY_NAME.get("EUR"), again.newsController.data.currency);
		// The dates are compared in whole seconds, so losing milliseconds in storage does not fail
		// the test.
		assertEquals(updated.getTime() / 1000, again.newsController.data.lastUpdatedDate.getTime() / 1000);
		// The stored news is shown right after start, without waiting for a load.
		assertEquals(titles("en", "EUR"), shownTitles(again));
	}

	/**
	 * Runs under the zh-rCN locale, so the language button appears and zh-CN titles load first.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void languageButtonSwitchesBetweenLocaleLanguageAndEnglish() {
		CurrencyActivity activity = AppRunner.start().get();
		Button language = (Button) activity.findViewById(R.id.btnNewsLanguage);
		enterTab(activity, R.id.tabNews);
		assertEquals(View.VISIBLE, language.getVisibility());
		assertEquals("简体中文", language.getText().toString());
		AppRunner.waitFor(() -> shownTitles(activity).equals(titles("zh-CN", "USD")));

		// Each click toggles between the locale's language and English, and reloads the titles for
		// that language.
		language.performClick();
		assertEquals("English", language.getText().toString());
		AppRunner.waitFor(() -> shownTitles(activity).equals(titles("en", "USD")));

		language.performClick();
		assertEquals("简体中文", language.getText().toString());
		AppRunner.waitFor(() -> shownTitles(activity).equals(titles("zh-CN", "USD")));
	}
}

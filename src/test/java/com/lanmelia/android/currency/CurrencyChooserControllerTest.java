/*
 * Exercises the currency chooser dialog that the news currency button opens. It covers picking
 * from favorites, from the full list and through the filter, the cancel events, and how the filter
 * orders results, indexes sections and describes currencies. Every pick lands in
 * newsController.data.currency. Favorites come from the rate controller's own currencies and its
 * base currency, and are reloaded on each open. NewsControllerTest reuses open, and this file
 * reuses its choose.
 */
package com.lanmelia.android.currency;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.lanmelia.android.currency.entity.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrencyChooserControllerTest {
	private static Currency currency(String code) {
		return (Currency) Currency.CURRENCIES_BY_NAME.get(code);
	}

	private static List<String> codes(ListView list) {
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			codes.add(((Currency) list.getItemAtPosition(i)).name);
		}
		return codes;
	}

	/** Taps the news currency button. Android prepares a dialog on every show, Robolectric only once. */
	static Dialog open(CurrencyActivity activity) {
		// Records whether the dialog existed before the click. Only a repeated open calls
		// onPrepareDialog with id 1 by hand, so favorites reload as they would on a device.
		boolean created = activity.currencyChooserController.currencyChooser != null;
		activity.findViewById(R.id.btnNewsCurrency).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (created) {
			activity.onPrepareDialog(1, dialog);
		}
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void choosesFromFavoritesAllAndFilterAndReloadsFavorites() {
		CurrencyActivity activity = AppRunner.start().get();
		Dialog dialog = open(activity);
		ListView favorites = (ListView) dialog.findViewById(R.id.favoritesList);
		assertEquals(View.VISIBLE, favorites.getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.allCurrenciesContainer).getVisibility());
		// Picking a currency closes the dialog and sets the news currency.
		NewsControllerTest.choose(favorites, "GBP");
		assertFalse(dialog.isShowing());
		assertSame(currency("GBP"), activity.newsController.data.currency);

		// The same dialog object is shown again, so views looked up through dialog stay valid. The
		// selector switches to the full list and hides favorites.
		open(activity).findViewById(R.id.allCurrenciesSelector).performClick();
		ListView all = (ListView) dialog.findViewById(R.id.allCurrenciesList);
		assertEquals(View.GONE, favorites.getVisibility());
		assertEquals(Currency.ALL_CURRENCIES.size(), all.getCount());
		NewsControllerTest.choose(all, "NZD");
		assertSame(currency("NZD"), activity.newsController.data.currency);

		open(activity).findViewById(R.id.allCurrenciesSelector).performClick();
		((EditText) dialog.findViewById(R.id.filterField)).setText("jp");
		assertEquals(Arrays.asList("JPY"), codes(all));
		all.performItemClick(null, 0, 0);
		assertSame(currency("JPY"), activity.newsController.data.currency);

		// The new own currency NZD and the new base SEK both show up in favorites on the next
		// open, sorted by code.
		activity.currencyRateController.addMyCurrency(currency("NZD"));
		activity.currencyRateController.setBaseCurrency(currency("SEK"));
		open(activity);
		assertEquals(Arrays.asList("AUD", "CAD", "CHF", "CNY", "EUR", "GBP", "JPY", "NZD", "SEK", "USD"), codes(favorites));
	}

	@Test
	public void backOrDismissBroadcastsCancelledOnceWithCallersIdentifier() {
		CurrencyActivity activity = AppRunner.start().get();
		List<Object> cancelled = new ArrayList<Object>();
		// The recorder is appended to activity.controllers, growing the array by one, so it
		// receives the broadcast events and keeps each identifier it sees.
		Controller recorder = new Controller() {
			@Override
			public void handleEvent(ControllerEventType type, Controller sender, ControllerEventArgs e) {
				if (type == CurrencyChooserController.cancelled) {
					cancelled.add(((CurrencyChooserController.CurrencyChooserEventArgs) e).identifier);
				}
			}
		};
		activity.controllers = Arrays.copyOf(activity.controllers, activity.controllers.length + 1);
		activity.controllers[activity.controllers.length - 1] = recorder;

		open(activity).onBackPressed();
		// runFor(0) runs the posted tasks, so the cancel event is delivered before the check.
		AppRunner.runFor(0);
		assertEquals(Arrays.asList(activity.newsController.chooserIdentifier), cancelled);
		open(activity).dismiss();
		AppRunner.runFor(0);
		assertEquals(Arrays.asList(activity.newsController.chooserIdentifier, activity.newsController.chooserIdentifier), cancelled);
		NewsControllerTest.choose((ListView) open(activity).findViewById(R.id.favoritesList), "CHF");
		AppRunner.runFor(0);
		// A pick is not a cancel: after one back and one dismiss the count stays at two.
		assertEquals(2, cancelled.size());
	}

	@Test
	public void filterListsCodesFirstIndexesSectionsAndDescribes() {
		CurrencyActivity activity = AppRunner.start().get();
		Dialog dialog = open(activity);
		ListView all = (ListView) dialog.findViewById(R.id.allCurrenciesList);
		EditText filter = (EditText) dialog.findViewById(R.id.filterField);
		View noMatch = dialog.findViewById(R.id.emptyResultView);

		// Codes that contain "AD" come first, and matches on the description only come after them.
		filter.setText("AD");
		List<String> shown = codes(all);
		// BDT (Bangladesh) matches by description only: it comes after CAD though it sorts before.
		assertTrue(shown.indexOf("CAD") < shown.indexOf("BDT"));
		assertEquals(View.INVISIBLE, noMatch.getVisibility());

		filter.setText("qqq");
		assertEquals(0, all.getCount());
		assertEquals(View.VISIBLE, noMatch.getVisibility());
		// A filter of only a space shows every currency and hides the no-match view.
		filter.setText(" ");
		assertEquals(Currency.ALL_CURRENCIES.size(), all.getCount());
		assertEquals(View.INVISIBLE, noMatch.getVisibility());

		// The adapter is a SectionIndexer over first letters. Section 1 is "B" and starts at BAM,
		// and the row before it belongs to section 0.
		SectionIndexer index = (SectionIndexer) all.getAdapter();
		int firstB = codes(all).indexOf("BAM");
		assertEquals("B", index.getSections()[1]);
		assertEquals(firstB, index.getPositionForSection(1));
		assertEquals(0, index.getSectionForPosition(firstB - 1));

		Currency usd = currency("USD");
		CurrencyChooserController chooser = activity.currencyChooserController;
		// The description joins the localized name, the localized description and the description
		// with ", ". A null localized description is left out, and so is an empty localized name.
		assertEquals("US Dollar, United States, " + usd.description, chooser.describeCurrency(usd));
		usd.localizedDescription = null;
		assertEquals("US Dollar, " + usd.description, chooser.describeCurrency(usd));
		usd.localizedName = "";
		assertEquals(usd.description, chooser.describeCurrency(usd));
	}
}

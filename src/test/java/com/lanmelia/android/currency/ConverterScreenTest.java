/*
 * Drives the converter tab through the real activity, using the rates in rates.csv. It checks the
 * default USD to EUR pair with its rates, flags and result, then choosing a currency from the
 * favorites dialog, swapping the two currencies, and copying the result through the long-click
 * menu. The last test uses native graphics to check that the input text shrinks and then gets cut.
 * The helpers read view text, poll until an update arrives, and click a currency in the most
 * recent dialog.
 */
package com.lanmelia.android.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelia.android.currency.entity.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConverterScreenTest {
	private CurrencyActivity activity;

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Polls up to 50 times, 100 ms each, about five seconds in all, because the result is updated
	 * later. If the text never matches, the final assert reports the last text seen.
	 */
	private void waitForText(int id, String expected) {
		for (int i = 0; i < 50 && !expected.equals(text(id)); i++) {
			AppRunner.runFor(100);
		}
		assertEquals(expected, text(id));
	}

	/**
	 * Opens the chooser with the button, then clicks every favorites row whose code matches. A
	 * code that is not in the list clicks nothing and fails nothing.
	 */
	private void choose(int buttonId, String code) {
		activity.findViewById(buttonId).performClick();
		ListView favorites = ShadowDialog.getLatestDialog().findViewById(R.id.favoritesList);
		for (int i = 0; i < favorites.getCount(); i++) {
			if (((Currency) favorites.getItemAtPosition(i)).name.equals(code)) {
				shadowOf(favorites).performItemClick(i);
			}
		}
	}

	private int flag(int buttonId, int side) {
		// getCompoundDrawables returns left, top, right, bottom, so side 0 is the left drawable
		// and side 2 the right one. The value returned is the resource id the drawable was created
		// from.
		return shadowOf(((Button) activity.findViewById(buttonId)).getCompoundDrawables()[side]).getCreatedFromResId();
	}

	@Test
	public void showsPairChoosesSwapsAndCopiesResult() {
		activity = AppRunner.start().get();
		activity.mainController.switchToTab(MainController.Tab.Converter);
		// rates.csv: 0.7794 EUR and 6.3172 CNY per USD
		assertEquals("1USD=0.7794EUR", text(R.id.converter_source_destination_rate));
		// 1 / 0.7794 = 1.28304…, shown as 1.283. Below, 100 × 0.7794 = 77.94.
		assertEquals("1EUR=1.283USD", text(R.id.converter_destination_source_rate));
		assertEquals(((Currency) Currency.CURRENCIES_BY_NAME.get("USD")).flag, flag(R.id.converter_source, 0));
		assertEquals(((Currency) Currency.CURRENCIES_BY_NAME.get("EUR")).flag, flag(R.id.converter_destination, 2));
		assertEquals("100", text(R.id.converter_input_text));
		assertEquals("77.94", text(R.id.converter_current_result));

		choose(R.id.converter_destination, "CNY");
		assertEquals("CNY", text(R.id.converter_destination));
		// 100 × 6.3172 = 631.72.
		waitForText(R.id.converter_current_result, "631.72");
		choose(R.id.converter_source, "USD");
		// Choosing the currency that is already the source only shows a toast.
		assertEquals("USD is already selected", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.converter_swap).performClick();
		waitForText(R.id.converter_source, "CNY");
		assertEquals("USD", text(R.id.converter_destination));
		// After the swap, 1 / 6.3172 = 0.15830… is shown as 0.1583, and 100 / 6.3172 = 15.8298.
		assertEquals("1CNY=0.1583USD", text(R.id.converter_source_destination_rate));
		assertEquals("15.8298", text(R.id.converter_current_result));

		activity.findViewById(R.id.converter_current_result_panel).performLongClick();
		// Item 0 copies the input and item 1 copies the result.
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Copy 100", menu.getItemAtPosition(0).toString());
		assertEquals("Copy 15.8298", menu.getItemAtPosition(1).toString());
		shadowOf(menu).performItemClick(1);
		assertEquals("15.8298", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
	}

	/** Real text measuring: the font shrinks to the minimum, then the front is cut to "...". */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fitTextShrinksThenShortensTheFront() {
		activity = AppRunner.start().get();
		TextView input = activity.findViewById(R.id.converter_input_text);
		float defaultSize = input.getTextSize();
		activity.findViewById(R.id.converter_current_result_panel).performClick();
		for (int i = 0; i < 20; i++) {
			activity.findViewById(R.id.calcBtn9).performClick();
			// After eight nines the text still fits whole, but the font is already below its
			// default size and above the 20 px minimum.
			if (i == 7) {
				assertEquals("99999999", text(R.id.converter_input_text));
				assertTrue(input.getTextSize() < defaultSize && input.getTextSize() > 20f);
			}
		}
		// The model keeps all twenty digits, while the view shows "..." and then nines at the 20
		// px minimum size.
		assertEquals(20, activity.converterController.getLeftText().length());
		assertTrue(text(R.id.converter_input_text), text(R.id.converter_input_text).matches("\\.\\.\\.9+"));
		assertEquals(20f, input.getTextSize(), 0);
		// A long press on delete resets the input to "0" and brings back the default font size.
		activity.findViewById(R.id.calcDelBtn).performLongClick();
		assertEquals("0", text(R.id.converter_input_text));
		assertEquals(defaultSize, input.getTextSize(), 0);
	}
}

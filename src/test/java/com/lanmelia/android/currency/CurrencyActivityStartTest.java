/*
 * Checks how the main activity starts. All seven controllers share the activity, the Currencies
 * tab is selected and its container is visible. Clicking the Converter header switches tabs only
 * once the slide ends, which the test reaches by idling the main looper for one second.
 */
package com.lanmelia.android.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CurrencyActivityStartTest {
	@Test
	public void startsOnCurrenciesTabAndHeadersSwitchTabsAfterTheSlide() {
		CurrencyActivity activity = AppRunner.start().get();

		assertEquals(7, activity.controllers.length);
		for (Controller controller : activity.controllers) {
			assertSame(activity, controller.activity);
		}
		assertEquals(MainController.Tab.Currencies, activity.mainController.getSelectedTab());
		assertTrue(activity.findViewById(R.id.tabCurrencyRates).isSelected());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.currenciesContainer).getVisibility());
		// The tab that is not shown is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.converterContainer).getVisibility());

		activity.findViewById(R.id.tabConverter).performClick();
		// The tab changes only when the slide ends.
		assertEquals(MainController.Tab.Currencies, activity.mainController.getSelectedTab());
		// Idling the looper one second lets the slide run to its end, and only then does the
		// selected tab change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(MainController.Tab.Converter, activity.mainController.getSelectedTab());
		assertTrue(activity.findViewById(R.id.tabConverter).isSelected());
		assertFalse(activity.findViewById(R.id.tabCurrencyRates).isSelected());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.converterContainer).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.currenciesContainer).getVisibility());
	}
}

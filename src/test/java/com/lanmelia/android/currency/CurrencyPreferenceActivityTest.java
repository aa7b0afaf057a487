/*
 * Tests the settings activity. It opens from the main menu, and the auto-refresh choice comes back
 * to the app through result code 101, where it is applied and stored. Share and feedback each open
 * a mail chooser, about shows a dialog, and a result without the extra falls back to the defaults.
 * The helpers open settings from the app's own intent or on their own, click a preference through
 * its list row, and unwrap the chooser intent to get the mail.
 */
package com.lanmelia.android.currency;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CurrencyPreferenceActivityTest {
	/**
	 * Clicking the menu item only records the intent, so the settings activity is built by hand
	 * from it. peek leaves the intent queued, so a test can take it later as the request.
	 */
	private static CurrencyPreferenceActivity openSettings(CurrencyActivity app) {
		shadowOf(app).clickMenuItem(R.id.itemSettings);
		Intent intent = shadowOf(app).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CurrencyPreferenceActivity.class, intent).setup().get();
	}

	private static CurrencyPreferenceActivity openSettings() {
		// Builds settings without an intent from the app. runFor(0) lets work posted during setup
		// finish.
		CurrencyPreferenceActivity settings = Robolectric.buildActivity(CurrencyPreferenceActivity.class).setup().get();
		AppRunner.runFor(0);
		return settings;
	}

	/**
	 * Clicks the row whose adapter item is this same Preference object, and flushes posted tasks
	 * before and after. A preference that is not found clicks nothing.
	 */
	private static void click(CurrencyPreferenceActivity settings, int keyId) {
		AppRunner.runFor(0);
		Preference preference = settings.findPreference(settings.getString(keyId));
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		AppRunner.runFor(0);
	}

	/**
	 * The chooser is ACTION_CHOOSER with a title, and it wraps an ACTION_SEND mail of type
	 * message/rfc822, which is returned.
	 */
	private static Intent chosenMail(CurrencyPreferenceActivity settings, int titleId) {
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(settings.getString(titleId), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		return mail;
	}

	@Test
	public void autoRefreshRoundTripReachesTheRefreshLoop() {
		CurrencyActivity app = AppRunner.start().get();
		RoboMenu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		// The settings item is visible on each of tabs 0, 1 and 2.
		for (int tab = 0; tab < 3; tab++) {
			app.mainController.selectTab(tab, true);
			app.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.itemSettings).isVisible());
		}
		app.currencyRateController.setRefreshInterval(1);
		CurrencyPreferenceActivity settings = openSettings(app);
		// Unlike peek, get takes the request intent out of the queue so receiveResult can answer
		// it.
		Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.ae_auto_refresh));
		assertTrue(box.isChecked());

		click(settings, R.string.ae_auto_refresh);
		assertFalse(box.isChecked());
		settings.finish();
		// Finishing settings gives result code 101, which the app reads the settings from.
		assertEquals(101, shadowOf(settings).getResultCode());
		// Handing the result back turns auto refresh off in the controller and stores it under
		// CurrencyRateController.dataKey.
		shadowOf(app).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

		assertFalse(app.currencyRateController.getAutoRefresh());
		assertFalse(((CurrencyRateControllerData) new com.lanmelia.android.currency.datastore.DataStoreManager(app)
				.getObject(CurrencyRateController.dataKey, CurrencyRateControllerData.class)).autoRefresh);
		// With auto refresh off the loop, waking every second, starts no new refresh.
		app.currencyRateController.refreshCurrencyRates(false, false);
		// One second in, the current task is kept. Two and a half seconds later the loop has woken
		// twice, and the task has not changed.
		AppRunner.runFor(1000);
		Object task = app.currencyRateController.refreshTask;
		AppRunner.runFor(2500);
		assertSame(task, app.currencyRateController.refreshTask);

		// The next visit shows the stored value.
		CheckBoxPreference again = (CheckBoxPreference) openSettings(app).findPreference(settings.getString(R.string.ae_auto_refresh));
		assertFalse(again.isChecked());
	}

	@Test
	public void shareAppOpensAMailChooser() {
		CurrencyPreferenceActivity settings = openSettings();
		click(settings, R.string.ae_share_app);
		Intent mail = chosenMail(settings, R.string.pref_share_app_title);
		assertEquals(settings.getString(R.string.pref_share_app_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(settings.getString(R.string.pref_share_app_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
		// The share mail has no recipients.
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void feedbackOpensAMailChooserToTheFeedbackAddress() {
		CurrencyPreferenceActivity settings = openSettings();
		click(settings, R.string.ae_feedback);
		Intent mail = chosenMail(settings, R.string.pref_sendemail_title);
		assertArrayEquals(new String[] { "Feedback <feedback@mail.example>" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject is the prefix followed by " v1.0", and the body carries the device model.
		assertEquals(settings.getString(R.string.pref_sendemail_subject_prefix) + " v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model: " + Build.MODEL));
	}

	@Test
	public void aboutShowsTheTitleWithVersionAndTheAboutText() {
		CurrencyPreferenceActivity settings = openSettings();
		click(settings, R.string.ae_about);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title is the app title followed by " v1.0", and the dialog icon comes from
		// R.drawable.icon.
		assertEquals(settings.getString(R.string.cc_title) + " v1.0", shadowOf(dialog).getTitle().toString());
		assertEquals(R.drawable.icon, shadowOf(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(settings.getString(R.string.pref_about_text),
				((TextView) dialog.findViewById(R.id.AboutTextView)).getText().toString());
	}

	@Test
	public void resultWithoutTheExtraFallsBackToDefaults() {
		CurrencyActivity app = AppRunner.start().get();
		app.currencyRateController.setAutoRefresh(false);
		shadowOf(app).clickMenuItem(R.id.itemSettings);
		Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		// A cancelled result without data changes nothing.
		shadowOf(app).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertFalse(app.currencyRateController.getAutoRefresh());

		// Code 101 with an empty intent sets auto refresh back to true, the default when the extra
		// is missing.
		shadowOf(app).receiveResult(request, 101, new Intent());
		assertTrue(app.currencyRateController.getAutoRefresh());
	}

	@Test
	public void feedbackBodyHoldsSystemInfoOnlyWhenAsked() {
		CurrencyPreferenceActivity settings = openSettings();
		// With false the body is empty. With true it holds a separator line, then the build
		// fingerprint, the model and the locale's display name.
		CurrencyPreferenceActivity.sendFeedbackEmail(settings, "S", false);
		assertEquals("", chosenMail(settings, R.string.pref_sendemail_title).getStringExtra(Intent.EXTRA_TEXT));

		CurrencyPreferenceActivity.sendFeedbackEmail(settings, "S", true);
		assertEquals("\n\n----------\nSysinfo - " + Build.FINGERPRINT + "\nModel: " + Build.MODEL + "\n\nlocale: "
				+ settings.getResources().getConfiguration().locale.getDisplayName() + "\n",
				chosenMail(settings, R.string.pref_sendemail_title).getStringExtra(Intent.EXTRA_TEXT));
	}
}

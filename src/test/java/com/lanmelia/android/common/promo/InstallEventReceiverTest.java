package com.lanmelia.android.common.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.appkit.android.common.AnalyticsHelper;
import com.appkit.android.common.promotion.PromotionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

// Instrumented so that System.currentTimeMillis follows the looper's clock.
@Config(instrumentedPackages = {"com.lanmelia.android.common.promo", "com.appkit.android.common.promotion"})
@RunWith(RobolectricTestRunner.class)
public class InstallEventReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PromotionManager.PromotionType promo = PromotionManager.PromotionType.SAMPLE;

	@Before
	public void clear() {
		AnalyticsHelper.events.clear();
		PromotionManager.tries = 0;
	}

	// Robolectric registers manifest receivers by action alone, so a "package:" intent is not delivered by
	// sendBroadcast; hand it to the receivers the manifest registers for its action instead.
	private void broadcast(String action) {
		Intent intent = new Intent(action, Uri.fromParts("package", promo.packageName, null));
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app, intent);
	}

	private void acceptInviteThenWait(Duration wait) throws Exception {
		PromotionReceiver.acceptPendingIntent(app, promo).send();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(wait);
		AnalyticsHelper.events.clear();
	}

	@Test
	public void promotedPackageAddedWithinTwentyMinutesOfInviteSendsInstallEvent() throws Exception {
		acceptInviteThenWait(Duration.ofMinutes(20).minusSeconds(1));

		broadcast(Intent.ACTION_PACKAGE_ADDED);

		assertEquals(1, AnalyticsHelper.events.size());
		assertEquals("Installed due to promo: " + promo.displayName, AnalyticsHelper.events.get(0).get("&ea"));
		assertEquals("Installed in 19m", AnalyticsHelper.events.get(0).get("&el"));
	}

	@Test
	public void installTwentyMinutesAfterInviteSendsNoEvent() throws Exception {
		acceptInviteThenWait(Duration.ofMinutes(20));

		broadcast(Intent.ACTION_PACKAGE_ADDED);

		assertTrue(AnalyticsHelper.events.isEmpty());
	}

	@Test
	public void replacedTriesPromotionOnlyForNewVersionOtherActionsAlways() {
		broadcast(Intent.ACTION_PACKAGE_REPLACED);
		assertEquals(1, PromotionManager.tries);
		broadcast(Intent.ACTION_PACKAGE_REPLACED);
		assertEquals(1, PromotionManager.tries);

		new InstallEventReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(2, PromotionManager.tries);
	}
}

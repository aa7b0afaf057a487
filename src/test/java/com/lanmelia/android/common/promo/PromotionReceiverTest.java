package com.lanmelia.android.common.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.appkit.android.common.AnalyticsHelper;
import com.appkit.android.common.promotion.PromotionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromotionReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PromotionManager.PromotionType promo = PromotionManager.PromotionType.SAMPLE;

	@Before
	public void clear() {
		AnalyticsHelper.events.clear();
		promo.handled = false;
	}

	private void send(PendingIntent pendingIntent) throws Exception {
		pendingIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptOpensStorePageSavesInviteAndSendsAcceptEvent() throws Exception {
		long before = System.currentTimeMillis();
		send(PromotionReceiver.acceptPendingIntent(app, promo));

		assertTrue(promo.handled);
		assertEquals("market://details?id=" + promo.packageName,
				shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(promo.getInviteTime() >= before);
		assertEquals(1, AnalyticsHelper.events.size());
		assertEquals("Promotion(N): Play Store for " + promo.displayName, AnalyticsHelper.events.get(0).get("&ea"));
		assertEquals("Accept(p) for " + promo.displayName, AnalyticsHelper.events.get(0).get("&el"));
	}

	@Test
	public void acceptOpensWebPageWhenNoStoreTakesIt() throws Exception {
		shadowOf(app).checkActivities(true);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(promo.webUrl)), new ResolveInfo());

		send(PromotionReceiver.acceptPendingIntent(app, promo));

		assertEquals(promo.webUrl, shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals("Promotion(N): Web for " + promo.displayName, AnalyticsHelper.events.get(0).get("&ea"));
	}

	@Test
	public void acceptAndDismissIntentsStayDistinctAndDismissSendsDismissEvent() throws Exception {
		PendingIntent accept = PromotionReceiver.acceptPendingIntent(app, promo);
		PendingIntent dismiss = PromotionReceiver.dismissPendingIntent(app, promo);
		assertNotEquals(accept, dismiss);

		send(dismiss);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, AnalyticsHelper.events.size());
		assertEquals("Cancel(P) for " + promo.displayName, AnalyticsHelper.events.get(0).get("&el"));

		send(accept);
		assertEquals("Accept(p) for " + promo.displayName, AnalyticsHelper.events.get(1).get("&el"));
	}

	@Test
	public void missingOrOutOfRangeTypeIsIgnored() {
		Intent missing = new Intent(app, PromotionReceiver.class).setAction("ACCEPT");
		app.sendBroadcast(missing);
		app.sendBroadcast(new Intent(missing).putExtra("KEY_PROMOTION_TYPE",
				PromotionManager.PromotionType.values().length));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(promo.handled);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(AnalyticsHelper.events.isEmpty());
	}
}

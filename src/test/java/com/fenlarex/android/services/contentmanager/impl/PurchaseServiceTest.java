/*
 * Creates PurchaseService the way Android would, through Robolectric's service controller, against
 * the stub server and the billing library's held purchases. Creating the service is enough to
 * start its work: loading product details, checking the account's subscription status and sending
 * receipts for held purchases. The tests then wait for the outcome: the product list, a status
 * message handed out once together with a status broadcast, a receipt the server refuses, or a
 * toast when the server cannot be reached.
 */
package com.fenlarex.android.services.contentmanager.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;

import com.android.billingclient.api.HeldPurchases;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.fenlarex.android.androidpaper.ScreenTestBase;
import com.fenlarex.android.wsc.R;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;


/** PurchaseService created as Android creates it, with the billing stand-in and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseServiceTest extends ScreenTestBase {
	/**
	 * One held monthly purchase whose token contains "." and "&", which reach the stub server's
	 * receipt set written as words.
	 */
	private static final String PURCHASE = "{\"productIds\":[\"wsc_monthly\"],\"purchaseToken\":\"to.ken&1\",\"purchaseState\":1}";
	/**
	 * Counts subscription status broadcasts; the receiver is registered in setUp, so every service
	 * a test creates is counted.
	 */
	private int broadcasts;

	@Before
	public void setUp() {
		// The default account, with free content excluded.
		signIn("anna", "tea4two", false);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { broadcasts++; }
		}, new IntentFilter(PurchaseService.KEY_SUBSCRIPTION_STATUS), Context.RECEIVER_EXPORTED);
	}

	private static PurchaseService create() {
		return Robolectric.buildService(PurchaseService.class).create().get();
	}

	/**
	 * Waits for product details and then for at least another 300 ms with the connection manager
	 * idle, so the status check and any receipts have been answered before the test looks.
	 */
	private PurchaseService loaded() throws InterruptedException {
		PurchaseService s = create();
		await(() -> !s.getProductDetails().isEmpty());
		// then all requests are answered
		final long end = System.currentTimeMillis() + 300;
		await(() -> System.currentTimeMillis() > end && !cm.getConnectionManager(app).isBusy());
		return s;
	}

	@Test
	public void inventoryGivesTheProductDetailsBillingKnows() throws Exception {
		PurchaseService s = loaded();
		List<String> ids = new ArrayList<>();
		for (ProductDetails d : s.getProductDetails()) ids.add(d.getProductId());
		assertEquals(Arrays.asList("wsc_monthly", "wsc_annual"), ids); // 358342 skipped, 400474 unknown to billing
		// An OK status yields no pending message and sends no broadcast.
		assertNull(s.retrievePendingSubscriptionMessage()); // status OK
		assertEquals(0, broadcasts);
	}

	@Test
	public void eachStatusGivesItsMessageOnce() throws Exception {
		String[] statuses = { "HOLD", "GRACE", "PAUSE" };
		int[] texts = { R.string.subscription_alert_hold, R.string.subscription_alert_grace, R.string.subscription_alert_pause };
		for (int n = 0; n < 3; n++) {
			// Changing the stub user's status field affects only services created afterwards, each
			// of which checks the status again and broadcasts once, so the expected count is n +
			// 1.
			StubData.user("anna")[5] = statuses[n];
			PurchaseService s = create();
			final int count = n + 1;
			await(() -> broadcasts == count);
			// The message is handed out once; asking again returns null.
			assertEquals(app.getString(texts[n]), s.retrievePendingSubscriptionMessage());
			assertNull(s.retrievePendingSubscriptionMessage());
		}
	}

	@Test
	public void purchaseRefusedByTheServerIsLeftUnacknowledged() throws Exception {
		Purchase purchase = HeldPurchases.hold(PURCHASE);
		// Emptied first, so the wait below can only be satisfied by a receipt sent during this
		// test.
		StubData.receipts().clear();
		loaded();
		await(() -> StubData.receipts().contains("wsc_monthly/to--STOP--ken--AMPERSAND--1"));
		Thread.sleep(200); // the refusal's reply
		shadowOf(Looper.getMainLooper()).idle();
		// The server refused the receipt, so the held purchase was not acknowledged.
		assertFalse(purchase.isAcknowledged());
		assertEquals("anna", cm.getCredentials().getUsername()); // nobody logged in instead
	}

	@Test
	public void unreachableReceiptCheckIsReported() throws Exception {
		HeldPurchases.hold(PURCHASE);
		// Port 1 on the loopback address gets no answer, so sending the receipt fails.
		System.setProperty("cortado.server", "http://127.0.0.1:1"); // nothing answers there
		create();
		// The failure is reported as a toast, which the test waits for before checking its text.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.paid_access_dialog_unsuccessful), ShadowToast.getTextOfLatestToast());
	}
}

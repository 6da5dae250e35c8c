/*
 * Robolectric tests for in-app purchases. The game view's purchase and restore calls reach
 * StorePayment, whose flag set by StorePayment.set decides if a buy succeeds. PurchaseHandler's
 * answers become native engine calls, which Engine.called and Engine.calls read. tearDown resets
 * both static switches, StorePayment and PurchaseHandler.mRestoreSilently, so one test's settings
 * never reach the next.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.StorePayment;
import com.welberex.Billing.BillingService;
import com.welberex.Billing.Consts;
import com.welberex.Billing.PurchaseHandler;
import com.welberex.stubs.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PurchaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LocalServer host;
	private GameView view;

	@Before
	public void setUp() throws Exception {
		ShadowLog.clear();
		host = Engine.packHost(tmp.newFolder("packs"));
		view = Engine.startGame().findViewById(R.id.game_view);
	}

	@After
	public void tearDown() {
		StorePayment.set(false);
		PurchaseHandler.mRestoreSilently = false;
		host.stop();
	}

	@Test
	public void aPurchaseReachesTheStoreAndItsAnswerTheEngine() {
		// RequestPurchase returns false until EnableInAppPurchases has been called.
		assertFalse("not before purchases are enabled", view.RequestPurchase("gold"));
		view.EnableInAppPurchases();
		assertTrue(view.RequestPurchase("gold"));
		shadowOf(Looper.getMainLooper()).idle();
		// With the store flag off, the purchase ends as a user cancel.
		assertTrue(Engine.calls().toString(), Engine.called("nativeOnProductError(Purchase error: RESULT_USER_CANCELED)"));

		StorePayment.set(true);
		assertTrue(view.RequestPurchase("gold"));
		shadowOf(Looper.getMainLooper()).idle();
		// The expected text stops at 'order-', leaving the rest of the order id unchecked.
		assertTrue(Engine.calls().toString(), Engine.called("nativeOnProductPurchased(gold, 1, order-"));
		assertTrue(view.RestorePurchase());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.called("nativeOnProductRestored(gold, 1)"));
	}

	@Test
	public void restoreRules() {
		// Clearing the log resets what Engine.calls() returns, so each block checks only its own
		// calls.
		ShadowLog.clear();
		PurchaseHandler handler = new PurchaseHandler();
		handler.onPurchaseRestored(Consts.ResponseCode.RESULT_OK, new BillingService.PurchaseInfo[0]);
		// An OK restore with no purchases still reports one restore with an empty id and 0.
		assertEquals("[nativeOnProductRestored(, 0)]", Engine.calls().toString());

		ShadowLog.clear();
		handler.onPurchaseRestored(Consts.ResponseCode.RESULT_ERROR, new BillingService.PurchaseInfo[0]);
		// An error is reported first, then the same empty restore.
		assertEquals("[nativeOnProductError(Error), nativeOnProductRestored(, 0)]", Engine.calls().toString());

		ShadowLog.clear();
		PurchaseHandler.mRestoreSilently = true;
		// With silent restore the error is not reported, only the empty restore.
		handler.onPurchaseRestored(Consts.ResponseCode.RESULT_ERROR, new BillingService.PurchaseInfo[0]);
		assertEquals("[nativeOnProductRestored(, 0)]", Engine.calls().toString());

		ShadowLog.clear();
		// A refunded purchase comes through with 0 where the completed one had 1.
		handler.onPurchaseComplete(Consts.ResponseCode.RESULT_OK, new BillingService.PurchaseInfo("gold", Consts.PurchaseState.REFUNDED, "o1"));
		assertEquals("[nativeOnProductPurchased(gold, 0, o1)]", Engine.calls().toString());
	}
}

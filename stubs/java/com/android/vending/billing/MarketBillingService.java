/*
 * Stand-in for the store's in-app billing service (Google Play), which can't be had here. It
 * answers on the main thread: every purchase is not paid (the user cancelled it) and a restore
 * finds no purchases. Only test code sets it to paid.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MarketBillingService {

	public interface Callback {
		void onPurchaseResponse(int responseCode, String productId, int purchaseState, String orderId);

		void onRestoreResponse(int responseCode, String[] productIds, int[] purchaseStates, String[] orderIds);
	}

	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int PURCHASED = 0;
	static final int CANCELED = 1;

	/** Whether purchases are paid; false here, set only by tests. */
	static boolean sPaid = false;
	private static final List<String> sPurchased = new ArrayList<String>();
	private static int sLastOrder = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public MarketBillingService(Context context) {
	}

	public boolean requestPurchase(final String productId, final Callback callback) {
		Log.i("MarketBillingService", "purchase " + productId);
		return mHandler.post(new Runnable() {
			public void run() {
				if (sPaid) {
					sPurchased.add(productId);
					callback.onPurchaseResponse(RESULT_OK, productId, PURCHASED, "order-" + (++sLastOrder));
				} else {
					callback.onPurchaseResponse(RESULT_USER_CANCELED, productId, CANCELED, null);
				}
			}
		});
	}

	public boolean restoreTransactions(final Callback callback) {
		Log.i("MarketBillingService", "restore");
		return mHandler.post(new Runnable() {
			public void run() {
				int count = sPaid ? sPurchased.size() : 0;
				String[] ids = new String[count];
				int[] states = new int[count];
				String[] orders = new String[count];
				for (int i = 0; i < count; i++) {
					ids[i] = sPurchased.get(i);
					orders[i] = "order-restored-" + i;
				}
				callback.onRestoreResponse(RESULT_OK, ids, states, orders);
			}
		});
	}
}

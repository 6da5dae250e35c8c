package com.welberex.Billing;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;
import com.welberex.statistics.FlurryReportAPI;

/**
 * The game's side of the store's in-app billing: asks the store for a purchase or a restore and
 * hands each answer to its listener, after reporting the purchase's outcome to Flurry.
 */
public class BillingService implements MarketBillingService.Callback {

	public interface IBillingServiceListener {
		void onPurchaseComplete(Consts.ResponseCode status, PurchaseInfo purchaseInfo);

		void onPurchaseRestored(Consts.ResponseCode responseCode, PurchaseInfo[] purchaseInfo);
	}

	/** One purchase as the store tells it. */
	public static class PurchaseInfo {
		public final String productId;
		public final Consts.PurchaseState state;
		public final String orderId;

		public PurchaseInfo(String productId, Consts.PurchaseState state, String orderId) {
			this.productId = productId;
			this.state = state;
			this.orderId = orderId;
		}
	}

	private final Context mContext;
	private final IBillingServiceListener mListener;
	private final MarketBillingService mStore;

	public BillingService(Context context, IBillingServiceListener listener) {
		mContext = context;
		mListener = listener;
		mStore = new MarketBillingService(context);
	}

	/** Returns whether the request went out to the store. */
	public boolean requestPurchase(String productId) {
		return mStore.requestPurchase(productId, this);
	}

	public boolean restoreTransactions() {
		return mStore.restoreTransactions(this);
	}

	public void onPurchaseResponse(int responseCode, String productId, int purchaseState, String orderId) {
		Consts.ResponseCode status = Consts.ResponseCode.valueOf(responseCode);
		PurchaseInfo info = new PurchaseInfo(productId, Consts.PurchaseState.valueOf(purchaseState), orderId);
		FlurryReportAPI.ReportPurchaseEvent(mContext, productId, status == Consts.ResponseCode.RESULT_OK
				? info.state.ordinal() : FlurryReportAPI.PurchaseEventValue.MARKET_ERROR);
		mListener.onPurchaseComplete(status, info);
	}

	public void onRestoreResponse(int responseCode, String[] productIds, int[] purchaseStates, String[] orderIds) {
		PurchaseInfo[] infos = new PurchaseInfo[productIds.length];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new PurchaseInfo(productIds[i], Consts.PurchaseState.valueOf(purchaseStates[i]), orderIds[i]);
			FlurryReportAPI.ReportPurchaseEvent(mContext, productIds[i], FlurryReportAPI.PurchaseEventValue.RESTORED);
		}
		mListener.onPurchaseRestored(Consts.ResponseCode.valueOf(responseCode), infos);
	}
}

package com.welberex.Billing;

/**
 * The codes of the store's billing answers.
 */
public class Consts {

	/** What the store answers to a request. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** An unknown code counts as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}

	/** The state of one purchase; only PURCHASED is paid. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** An unknown state counts as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			return index < 0 || index >= values.length ? CANCELED : values[index];
		}
	}
}

package com.android.vending.billing;

/** Test code only: sets the store stand-in to paid or unpaid. */
public class StorePayment {
	public static void set(boolean paid) {
		MarketBillingService.sPaid = paid;
	}
}

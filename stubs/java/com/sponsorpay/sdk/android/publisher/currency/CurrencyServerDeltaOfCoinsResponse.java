/* Stand-in for SponsorPay's answer with the coins earned since the last transaction. */
package com.sponsorpay.sdk.android.publisher.currency;

/**
 * Holds the coin delta and latest transaction id given to its constructor, unchanged.
 */
public class CurrencyServerDeltaOfCoinsResponse extends CurrencyServerAbstractResponse {
	private final double mDeltaOfCoins;
	private final String mLatestTransactionId;

	public CurrencyServerDeltaOfCoinsResponse(double deltaOfCoins, String latestTransactionId) {
		mDeltaOfCoins = deltaOfCoins;
		mLatestTransactionId = latestTransactionId;
	}

	public double getDeltaOfCoins() {
		return mDeltaOfCoins;
	}

	public String getLatestTransactionId() {
		return mLatestTransactionId;
	}

	@Override
	public String toString() {
		return "delta " + mDeltaOfCoins + ", transaction " + mLatestTransactionId;
	}
}

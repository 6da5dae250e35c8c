package com.welberex.sponsorpay;

import android.util.Log;

import com.welberex.GameView;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;

public class CurrencyListener implements SPCurrencyServerListener {
	private String mStrAppId;
	
	/**
	 * Keeps the id and view for the life of the listener; every delta is reported under this id
	 * (the launcher gives the engine's request id).
	 */
	public CurrencyListener(String strAppId, GameView gameView)
	{
		mStrAppId = strAppId;
		mGameView = gameView;
	}
	
	public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response)
	{
		Log.d( this.getClass().getSimpleName(), "onSPCurrencyDeltaReceived: " + response.toString() );
		String transactionId = response.getLatestTransactionId();

		// A missing transaction id is passed as an empty string, so the native side always gets a
		// non-null string; the first argument is always 0 here.
		mGameView.nativeOnSponsorpayCurrency( 0, mStrAppId, response.getDeltaOfCoins(),
        									  null == transactionId ? "" : transactionId );

	}

	public void onSPCurrencyServerError(CurrencyServerAbstractResponse response)
	{
		Log.d( this.getClass().getSimpleName(), "onSPCurrencyServerError recieved: " + response.toString() );
	}

	GameView mGameView = null;
}

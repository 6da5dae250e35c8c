/* Stand-in for SponsorPay's currency server answer (an ad service SDK that no registry serves). */
package com.sponsorpay.sdk.android.publisher.currency;

public abstract class CurrencyServerAbstractResponse {
}

/*
 * Forwards BillingService results to the native engine callbacks, first logging each response
 * through FlurryReportAPI unless SupportedFeaturesHelper disables engine reports. A purchase ends
 * in either an error string or a purchased call with product id, a 1/0 flag and order id. A
 * restore gives one restored call per returned purchase. It gives a single empty-id, flag-0 call
 * when nothing came back or the request failed, so every restore yields at least one restored
 * callback.
 */
package com.welberex.Billing;

import com.welberex.SupportedFeaturesHelper;
import com.welberex.statistics.FlurryReportAPI;

public class PurchaseHandler implements BillingService.IBillingServiceListener 
{    
    private static final String TAG = "ResponseHandler";   
    
    /**
     * Static, so one flag is shared by every handler; when set, a failed restore skips the error
     * callback and the logged text gets a suffix.
     */
    public static boolean mRestoreSilently = false;

    @Override
    public void onPurchaseComplete(Consts.ResponseCode status, BillingService.PurchaseInfo purchaseInfo) 
    {
    	if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
    		FlurryReportAPI.ReportEvent("IAP_AndroidEngine", "RequestPurchaseResponse", status.toString());
        
        if(status != Consts.ResponseCode.RESULT_OK) 
        {
            //purchase was aborted for some reason
        	nativeOnProductError("Purchase error: "+status.toString());
        } else 
        { 
        	// Only PURCHASED maps to 1; any other state is sent as 0.
        	nativeOnProductPurchased(purchaseInfo.productId, purchaseInfo.state == Consts.PurchaseState.PURCHASED ? 1 : 0, purchaseInfo.orderId);
        }
    }

    @Override
    public void onPurchaseRestored(Consts.ResponseCode responseCode, BillingService.PurchaseInfo[] purchaseInfo) 
    {
    	if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
    	{
    		String responseString = responseCode.toString();
    		if (mRestoreSilently)
    			responseString += " with silently flag";
    		FlurryReportAPI.ReportEvent("IAP_AndroidEngine", "RestoreTransactionsResponse", responseString);
    	}
        
        if(responseCode == Consts.ResponseCode.RESULT_OK) 
        { 
        	if(purchaseInfo.length==0)
        	{
        		nativeOnProductRestored("", 0);
        	}else
        		for(BillingService.PurchaseInfo i : purchaseInfo)
        			nativeOnProductRestored(i.productId, i.state == Consts.PurchaseState.PURCHASED ? 1 : 0);
        } 
        else 
        {
        	if(!mRestoreSilently)
        		nativeOnProductError("Error");
        	// Sent on failure in both silent and non-silent mode.
        	nativeOnProductRestored("", 0);
        }
    }

    /**
     * Implemented in native code; report billing results to the engine
     */
    public static native void nativeOnProductError(String error);
    public static native void nativeOnProductRestored(String id, int bought);
    public static native void nativeOnProductPurchased(String id, int billed, String transactionId);
}

/*
 * Starts and stops a Kontagent analytics session and reports in-app purchase revenue to it.
 * StartSession resolves an API key and a mode, starts the session, sends the app version, and sets
 * the shared flag that TrackRevenue checks before sending anything. EndSession stops the session
 * and clears the stored activity, key and flag. UserID reads the sender id for whichever key is
 * currently held.
 */
package com.welberex.statistics;

import com.welberex.ResValuesManager;
import com.welberex.SupportedFeaturesHelper;
import com.welberex.Test;
import com.welberex.properties.WelberexProperties;
import com.kontagent.Kontagent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class KontagentAPI {
    
    static final String KOTAGENT_KEY_TAG = "kontagent_api_key";
    static final String KOTAGENT_MODE_TAG = "kontagent_mode";
    static final String IAP_EVENT_ID = "iap";
    static final String IAP_PARAMETER_ID = "iap_v";
    /**
     * Text stripped from purchase values before they are parsed, together with "$".
     */
    static final String IAP_PARAMETER_VALUE_PREFIX = "USD";
    
    static Test sm_activity;
    /**
     * SendDeviceInformation catches its own exceptions, so this is set whenever startSession
     * returns without throwing.
     */
    static AtomicBoolean sm_initiliazed = new AtomicBoolean(false);
    /**
     * Key from the latest StartSession; it is kept even if startSession throws, and only
     * EndSession clears it.
     */
    static String sm_apiKey = null;
    /**
     * Key and mode come from WelberexProperties when it is enabled. If that gives no key, both are
     * read from resources instead. Any mode other than exactly "production" starts Kontagent in
     * test mode.
     */
    public static void StartSession(Test activity, String userId) {
        if (activity == null) {
            return;
        }
        sm_activity = activity;
        // Both later branches reassign this, so it stays true only when properties are disabled
        // and a key from an earlier StartSession is still held.
        boolean useTestMode = true;
        if (SupportedFeaturesHelper.isWelberexPropertiesEnabled()) {
            sm_apiKey = WelberexProperties.getProperty(KOTAGENT_KEY_TAG);
            String useTestModeString = WelberexProperties.getProperty(KOTAGENT_MODE_TAG);
            useTestMode = useTestModeString == null || !useTestModeString.equals("production");
        }
        // Falls back to resources also when properties give an empty key, and then the resource
        // mode replaces the properties mode.
        if (!ValidKey(sm_apiKey)) {
            sm_apiKey = ResValuesManager.getStringValue(sm_activity, KOTAGENT_KEY_TAG);
            String useTestModeString = ResValuesManager.getStringValue(sm_activity, KOTAGENT_MODE_TAG);
            useTestMode = useTestModeString == null || !useTestModeString.equals("production");
        }
        
        // With no valid key from either source nothing starts and the flag stays false, so
        // TrackRevenue sends nothing.
        if (ValidKey(sm_apiKey)) {
            try {
                Kontagent.startSession(sm_apiKey, sm_activity, (useTestMode ? "test" : "production"), true);
                SendDeviceInformation();
                sm_initiliazed.set(true);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
    }
    
    private static boolean ValidKey(String apiKey) {
        return apiKey != null && !apiKey.equals("");
    }
    
    /**
     * Sends the installed versionName under "v_maj"; a failure, such as a missing package entry,
     * is printed and does not stop the session from being marked started.
     */
    private static void SendDeviceInformation() {
        try {
            String versionName = sm_activity.getPackageManager().getPackageInfo(sm_activity.getPackageName(), 0).versionName;
            Map<String, String> versionMap = new HashMap<String, String>();
            versionMap.put("v_maj",  versionName);
            Kontagent.sendDeviceInformation(versionMap);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void EndSession() {
        if (!sm_initiliazed.get()) {
            return;
        }
        Kontagent.stopSession();
        sm_activity = null;
        sm_apiKey = null;
        sm_initiliazed.set(false);
    }
    
    /**
     * Empty string when no key is held, for example before StartSession or after EndSession.
     */
    public static String UserID() {
        if (ValidKey(sm_apiKey)) {
            return Kontagent.getSenderId(sm_apiKey);
        } else {
            return new String();
        }
    }

    /**
     * Only the "iap" event with an "iap_v" value is tracked, and both arguments must be non-null.
     * The value loses "USD" and "$" and is turned into cents, rounded, so "$19.99" becomes
     * 1999. An unparsable or non-positive value sends nothing.
     */
    public static void TrackRevenue(final String eventId, final Map<String, String> const_parameters) {
        if (!sm_initiliazed.get()) {
            return;
        }
        if (eventId.equals(IAP_EVENT_ID) && const_parameters.get(IAP_PARAMETER_ID) != null) {
            String value = const_parameters.get(IAP_PARAMETER_ID);
            value = value.replace(IAP_PARAMETER_VALUE_PREFIX, "");
            value = value.replace("$", "");
            // Stays 0.0 when parsing fails, so the rounded value is 0 and nothing is sent;
            // parseDouble trims spaces, so "USD 4.99" still gives 499.
            Double dValue = 0.0;
            try {
                dValue = Double.parseDouble(value) * 100;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Rounding, not truncating, matters because 19.99 * 100 evaluates to
            // 1998.9999999999998, which a plain cast would cut to 1998.
            Integer kontagentValue = (int) Math.round(dValue);
            if (kontagentValue > 0) {
                // No attributes are sent along with the amount.
                Kontagent.revenueTracking(kontagentValue, new HashMap<String, String>());
            }
        }
    }
    
}

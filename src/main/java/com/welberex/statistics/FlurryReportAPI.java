/*
 * Forwards analytics events to the Flurry agent and sends a one-off install report to a tracking
 * server. StartSession stores the activity and sets the shared initialized flag. SendEvent and
 * EndTimedEvent do nothing until that flag is set, and otherwise post their Flurry calls to the
 * stored activity's UI thread; EndSession clears both. The ReportEvent overloads build a one-entry
 * parameter map from strings or string resources and pass it to SendEvent.
 * ReportUdidToWelberexServer runs an HTTP GET on a new thread and reports the status code or error
 * back as an event.
 */
package com.welberex.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;

import com.welberex.R;
import com.welberex.Test;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FlurryReportAPI {
    
    public class PurchaseEventValue {
        public static final int EXCEPTION = 5;
        public static final int MARKET_ERROR = 4;
        public static final int RESTORED = 6;
    }
    
    /**
     * ReportDowloadEvent uses ordinal() as an index into the DownloadResultsValues array, so
     * constant order must match that array: SCREEN_SHOWN picks entry 0, CANCELED entry 4.
     */
    public enum DownloadEventValue {
        SCREEN_SHOWN,
        REQUESTED,
        COMPLETE,
        FAILED,
        CANCELED;
    }
    
    static final String LOG_TAG = "FlurryReportAPI";
    
    /**
     * Set true only after onStartSession and setUserId both return without throwing; the send
     * methods read it to drop events before a session starts or after it ends.
     */
    static AtomicBoolean m_initiliazed = new AtomicBoolean(false);
    /**
     * Activity passed to Flurry for start and end, and whose UI thread runs the logging calls;
     * null when no session is open.
     */
    static Test sm_activity;
    
    /**
     * Does nothing for a null or empty key or a null activity. userId is not used.
     */
    public static void StartSession(Test activity, String userId, String apiKey, String flurryUserId) {
        if (!FlurryAPIKeyValid(apiKey)) {
            return;
        }
        if (activity == null) {
            return;
        }
        sm_activity = activity;
        try {
            FlurryAgent.onStartSession(sm_activity, apiKey);
            FlurryAgent.setUserId(flurryUserId);
            m_initiliazed.set(true);
            Log.i(LOG_TAG, "Flurry session started. API key is " + apiKey);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ends a session StartSession fully began; a second call returns at once because the flag
     * is already false.
     */
    public static void EndSession() {
        if (!m_initiliazed.get()) {
            return;
        }
        // Flurry is given the same activity object its session was started with.
        FlurryAgent.onEndSession(sm_activity);
        sm_activity = null;
        m_initiliazed.set(false);
        Log.i(LOG_TAG, "Flurry session finished.");
    }
    
    private static boolean FlurryAPIKeyValid(String apiKey) {
        return apiKey != null && !apiKey.equals("");
    }
    
    /**
     * Sends an untimed event with one parameter; a null parameter name or value drops the event.
     */
    public static void ReportEvent(String event, String parameters, String val) {
        if (parameters == null || val == null) {
            return;
        }
        try {
            Map<String, String> params = new HashMap<String, String> ();
            params.put(parameters, val);
            SendEvent(event, params, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Event with no parameters; val tells Flurry whether to time it, and such a timed event is
     * closed by EndTimedEvent.
     */
    public static void ReportEvent(String event, boolean val) {
       SendEvent(event, null, val);
    }

    /**
     * Event and parameter names come from string resources; an unknown resource id throws and is
     * caught below, so nothing is sent.
     */
    public static void ReportEvent(Context context, int resourceEventId, int resourceParametersId, String val) {
        try {
            String event = context.getString(resourceEventId);
            String parameters = context.getString(resourceParametersId);
            if (parameters == null || event == null ||  val == null) {
                return;
            }
            Map<String, String> params = new HashMap<String, String> ();
            params.put(parameters, val);
            SendEvent(event, params, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter name is the resource text with parametersId appended, and the value is the
     * array entry at resourceValuesIndex with valuesIdPrefix appended after it. An index past the
     * end of the array is logged instead of sent; a negative index throws and is caught below.
     */
    public static void ReportEvent(Context context, int resourceEventId, int resourceParametersId, String parametersId, int resourceValuesId, int resourceValuesIndex, String valuesIdPrefix) {
        try {
            String event = context.getString(resourceEventId);
            String parameters = context.getString(resourceParametersId);
            // A null or empty suffix leaves the name unchanged; the same holds for the value
            // suffix below.
            if (parametersId != null && parametersId.length() != 0) {
                parameters += parametersId;
            }
            String[] values = context.getResources().getStringArray(resourceValuesId);
            if (values != null && resourceValuesIndex < values.length) {
                Map<String, String> params = new HashMap<String, String> ();
                String value = values[resourceValuesIndex];
                if (valuesIdPrefix != null && valuesIdPrefix.length() != 0) {
                    value += valuesIdPrefix;
                }
                params.put(parameters, value);
                SendEvent(event, params, false);
            } else {
                Log.e(LOG_TAG, "ReportEvent. Unknown value: '" + resourceValuesIndex + "' for event '" + event + "' with parameters: " + parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns at once when no session is open; otherwise the Flurry call runs later on the UI
     * thread. Non-empty parameters with const_timed use the timed form with parameters, non-empty
     * without it use the plain form with parameters, and null or empty parameters log just the
     * name with the timed flag.
     */
    public static void SendEvent(final String const_eventId, final Map<String, String> const_parameters, final boolean const_timed) {
        if (!m_initiliazed.get()) {
            return;
        }
        sm_activity.runOnUiThread(new Runnable() {
           @Override
            public void run() {
               try {
                   if (const_parameters != null && !const_parameters.isEmpty()) {
                       if (const_timed)
                           FlurryAgent.logEvent(const_eventId, const_parameters,
                                   const_timed);
                       else
                           FlurryAgent.logEvent(const_eventId, const_parameters);
                   } else
                       FlurryAgent.logEvent(const_eventId, const_timed);
               } catch (Exception e) {
                   e.printStackTrace();
               }
            }
        });
    }
    /**
     * Closes a timed event begun through SendEvent with const_timed true; dropped when no session
     * is open.
     */
    public static void EndTimedEvent(final String eventId) {
        if (!m_initiliazed.get()) {
            return;
        }
        sm_activity.runOnUiThread(new Runnable() {
           @Override
            public void run() {
                FlurryAgent.endTimedEvent(eventId);
            }
        });
    }

    /**
     * resourceValuesIndex picks the purchase result text, and parametersId is appended to the
     * parameter name.
     */
    public static void ReportPurchaseEvent(Context context, String parametersId, int resourceValuesIndex) {
        FlurryReportAPI.ReportEvent(context, R.string.PurchaseEvent, R.string.PurchaseResultsParam, parametersId, R.array.PurchaseResultsValues, resourceValuesIndex, null);
    }
    
    /**
     * The enum's ordinal picks the result text and eventParameters is appended after it; for
     * example, COMPLETE has ordinal 2 and picks entry 2.
     */
    public static void ReportDowloadEvent(Context context, DownloadEventValue eventValue, String eventParameters) {
        FlurryReportAPI.ReportEvent(context, R.string.DownloadEvent, R.string.DownloadResultsParam, null, R.array.DownloadResultsValues, eventValue.ordinal(), eventParameters);
    }
    
    /**
     * The request runs on a new thread so the caller does not wait on the network. The status
     * code, for example "200", or the exception message is sent as an event. The connection
     * manager is shut down in finally whether or not the request succeeded. The outer catch covers
     * only failures in creating or starting the thread.
     */
    public static void ReportUdidToWelberexServer(final Context context) {
        try {
            Thread requestThread = new Thread() {
                @Override public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpRequest = getWelberexRequest(context);
                    try {
                        HttpResponse response = httpclient.execute(httpRequest);
                        Integer statusCode = response.getStatusLine().getStatusCode();
                        ReportEvent(context, R.string.WelberexReportEvent, R.string.WelberexReportResultsParam, statusCode.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        ReportEvent(context, R.string.WelberexReportEvent, R.string.WelberexReportResultsParam, "HTTP exception:" + e.getMessage());
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                    }
                }
            };
            requestThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            ReportEvent(context, R.string.WelberexReportEvent, R.string.WelberexReportResultsParam, "Report exception:" + e.getMessage());
        }
    }
    
    /**
     * The URL is built once and cached in welberexCallUrl, so later calls reuse the first referrer
     * and device id even if the stored referrer changes. The referrer event, however, reports the
     * value read on this call. The referrer and id are URL-encoded.
     */
    private static HttpGet getWelberexRequest(final Context context) {
        String referrer = getReferrer(context);
        if (welberexCallUrl == null) {
            String packageName = context.getPackageName();
            welberexCallUrl = "http://udid-logger.example/track.php" +
                    "?action=buy" + "&gameId=" + packageName + "&referrer=" + Uri.encode(referrer)
                    + "&UDID=" + Uri.encode(getUdId(context));
        }
        ReportEvent(context, R.string.WelberexReportEvent, R.string.WelberexReportReferrerParam, referrer);
        return new HttpGet(welberexCallUrl);
    }

    private static String getUdId(final Context context) {
        String udiId = Secure.getString(context.getContentResolver(),
                Secure.ANDROID_ID);
        return udiId;
    }
    /**
     * Reads "referrer" from the default shared preferences, or "unknown" when none was ever
     * stored.
     */
    private static String getReferrer(final Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getString("referrer", "unknown");
    }
    
    /**
     * Cached request URL; null until the first getWelberexRequest call.
     */
    private static String welberexCallUrl = null;
}

/*
 * Static front end for event statistics. startSession stores the app credentials and context,
 * derives a session id, resends stored events and reports a start event. logEvent builds an Event
 * stamped with the current session and sends it on a pool thread when the network is up. It saves
 * the event through EventSavesManager when the network is down or the send fails. Saved events are
 * removed only after a successful send, so failed resends stay for the next session start.
 */
package com.welberex.statistics;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WelberexStat {
    private static   String AppID = "";
    private static   String AppSecret = "";
	private static   String SessionID="";
    private static final String END_SESSION_EVENT_NAME = "END_SESSION";
    private static final String START_SESSION_EVENT_NAME = "START_SESSION";
    private static final String TAG = "WelberexStat";
	
	private static   String UserID = "";
	/**
	 * In a cached pool each pending send can run on its own thread, so events may reach the server
	 * in any order.
	 */
	private static final ExecutorService service = Executors.newCachedThreadPool();
	
	/**
	 * Init Welberex Statistics system
	 * @param appInstance - context of the application
	 * @param appID - attached product id
	 * @param appSecret - secret of the attached product
	 */
	public static void startSession(Context appInstance, String appID, String appSecret){
	    AppID = appID;
	    AppSecret = appSecret;
	    
	    // MD5 of the app id followed by the millisecond time; app "app" at 1000 ms hashes
	    // "app1000", so each start gets a new id.
	    SessionID =  TextUtils.getMD5(AppID+getTimeStamp());
	    NetworkUtils.configureHttpClientManager();
	    // Until this is set, logEvent drops events with an error log instead of sending or saving
	    // them.
	    applicationContext = appInstance.getApplicationContext();
	    // resend saves events if possible
	    if (NetworkUtils.isNetworkAvailable(applicationContext)) {
	        // Runs before the start event is logged, but the sends run on the pool, so resent
	        // events and the start event have no fixed order.
	        sendSavedEvents();
	    }
	    
	    logEvent(START_SESSION_EVENT_NAME, null); // to notify server what new session is started
	}
	
	private static void sendSavedEvents() {
	    EventSavesManager.loadEvents(applicationContext, new EventSavesManager.EventsLoadingListener() {
            
            @Override
            public void onEventsLoaded(ArrayList<Event> events) {
                if (!events.isEmpty()) {
                    Log.d(TAG, "Sending saved events: " + events.size());
                } else {
                    return;
                }
                
                OnEventSentListener listener = new OnEventSentListener() {
                    @Override
                    public void onEventSentSucceeded(Event event) {
                        Log.d(TAG, "Event successfully sent to the server: "+event.getMd5Hash());
                        // An event is removed only after its own send succeeds; a failed resend
                        // just logs and leaves the saved copy in place.
                        EventSavesManager.removeEvent(applicationContext, event);
                    }
                    public void onEventSentFailed(Event event) {
                        Log.e(TAG, "Loading of saves event failed "+event.getMd5Hash());
                    }
                };
                for (Event event:events) {
                    asyncReportEventToServer(event, listener);
                }
            }
        });
	}
	
	/**
	* stop session and disable statistics
	*/
	static public void stopSession() {
	    // Sends END_SESSION like any other event; the stored context, credentials and session id
	    // stay set.
	    logEvent(END_SESSION_EVENT_NAME, null);
	}
	
    /**
	 * Log new event
	 * @param name - name of the event
	 */
    static public void logEvent(String name) {
        logEvent(name, null);
    }
	
    /**
	 * Log new event with name and parameters
	 * @param name - name of the event
	 * @param params - parameters of the event
	 */
	static public void logEvent(String name, Map<String,String> params) {
        // Stamped at log time with the current session id, which stays empty until startSession
        // runs.
        Event event = new Event(name, getTimeStamp(), SessionID, params);
	    // applicationContext is null until startSession runs; events logged then are dropped, not
	    // saved.
	    if (applicationContext != null) {
	        if (NetworkUtils.isNetworkAvailable(applicationContext)) {
	            asyncReportEventToServer(event, new OnEventSentListener() {                 
                    
                    @Override
                    public void onEventSentSucceeded(Event event) {
                        // logging was good nothing to do
                        
                    }
                    
                    @Override
                    public void onEventSentFailed(Event event) {
                        // cannot send event to the server. We will save it for later to send
                        EventSavesManager.saveEvent(applicationContext, event);
                    }
                });
            } else {
                // store this method call in file and send it to server later
                EventSavesManager.saveEvent(applicationContext, event);
            }
		} else {
            Log.e(TAG, "Session has not been started! Ignoring event");
        }
	}
	
	interface OnEventSentListener {
	    void onEventSentSucceeded(Event event);
	    void onEventSentFailed(Event event);
	}
	
	/**
	 * Returns at once; the send and the listener callback run on a pool thread, not on the
	 * caller's thread.
	 */
	static void asyncReportEventToServer(final Event event, final OnEventSentListener onEventSentListener) {
	    service.execute(new Runnable() {
            public void run() {
                    reportEventToServer(event, onEventSentListener);
            }
        });
	}
	
	private static void reportEventToServer(Event event, OnEventSentListener onEventSentListener) {
	    // Both outcomes go to the listener, which decides whether the event is saved, removed or
	    // ignored.
	    if (NetworkUtils.sendEvent(applicationContext, AppID, AppSecret, getUserId(applicationContext), event)) {
            onEventSentListener.onEventSentSucceeded(event);
        } else {
            onEventSentListener.onEventSentFailed(event);            
        }
	}

    /**
     * Milliseconds since the epoch, unlike the seconds used for the offers request.
     */
    static private long getTimeStamp() {
        Date dateNow = new Date();
          
        return dateNow.getTime();
    }
    static Context applicationContext;
	
    static private String getAnroidID(Context context){
	    return Settings.Secure.getString(context.getContentResolver(),
	            Settings.Secure.ANDROID_ID); 
    }
    
	public static void setUserId(String userID) {
		WelberexStat.UserID = userID;
	}
	public static String getUserId(Context context) {
	    // A null or empty user id is replaced with the device's ANDROID_ID, which is stored and
	    // reused on later calls.
	    if(WelberexStat.UserID == null || WelberexStat.UserID.length() == 0) {
	        setUserId(getAnroidID(context));
	    }
		return WelberexStat.UserID;
	}	
}

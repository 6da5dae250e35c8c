package com.welberex.statistics;

import com.welberex.ResValuesManager;
import com.welberex.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WelberexStatisticsAPI {

    static Test sm_activity;
    
    static AtomicBoolean sm_initiliazed = new AtomicBoolean(false);
    
    /**
     * Init Welberex Statistics system
     * @param activity - instance of Test activity
     * @param userID - defines user with some unique id, if proper userID is not set Android Device ID will be used 
     * instead
     */  
    public static void StartSession( Test activity, String userID )
    {
        // A null activity leaves statistics disabled, so SendEvent and EndSession do nothing.
        if ( activity == null )
        {
            return;
        }
        sm_activity = activity;
        
        String appCode = ResValuesManager.getStringValue( sm_activity, "WelberexStatisticsAppCode" );
        
        String secret = ResValuesManager.getStringValue( sm_activity, "WelberexStatisticsAppSecret" );
        
        // A missing or empty app code leaves statistics disabled. The secret is not checked.
        if ( appCode != null && !appCode.equals( "" ))
        {
            try
            {
	            // Set before startSession so START_SESSION is sent with this id. A null or empty
	            // id falls back to ANDROID_ID.
	            WelberexStat.setUserId(userID);
	            
	            WelberexStat.startSession( sm_activity, appCode, secret );            
	            sm_initiliazed.set( true );
            }
            catch(Exception e)
            {
            	// On failure the flag stays false and later calls are ignored.
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * Stop session and disable statistics
     */
    public static void EndSession()
    {
        if (!sm_initiliazed.get())
        {
            return;
        }
        
        WelberexStat.stopSession();
        
        // Cleared after stopSession so END_SESSION is still sent.
        sm_activity = null;
        sm_initiliazed.set( false );
    }
    
    /**
     * Send event to the Welberex statistics server
     * @param name - name of the event
     * @param params - parameters of the event
     */
    public static void SendEvent( String name, Map<String, String> params )
    {
        if ( !sm_initiliazed.get() )
        {
            return;
        }
        
        WelberexStat.logEvent( name, params );
    }
}

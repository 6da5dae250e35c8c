/*
 * Lets a caller learn how many fresh games and news items exist, and open the more-games screens,
 * once a background service has delivered data. Both public entry points follow the same three
 * states. Before any reply, they start MoreGamesConnectionService if needed, register an inner
 * broadcast receiver and broadcast a download request. While waiting, they only rebroadcast the
 * request. Once the receiver has seen the reply, counts come from DBManager and the tab activity
 * opens directly. The flags mDataRecieved and mInitilized are shared between the receiver and the
 * outer methods and decide which state applies.
 */
package com.welberex.moregames.api;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.welberex.moregames.activities.MoreGamesTabActivity;
import com.welberex.moregames.db.DBManager;
import com.welberex.moregames.services.MoreGamesConnectionService;
import com.welberex.moregames.utils.ApplicationParams;

import java.util.Calendar;

public class NewContnentHelper implements MoreGamesAction {
    
    private static final String TAG = "NewContentHelper";
    
    private Context mContext;
    
    /**
     * Set to true by the receiver after a reply and never cleared, so every later call takes the
     * data-ready path.
     */
    private boolean mDataRecieved;
    
    /**
     * Static counts from the latest reply broadcast, shared by all instances; they are passed to
     * the callback, while the outer getters read DBManager instead.
     */
    private static int mNewsAmount;
    
    private static int mGamesAmount;
    
    private DataFromServiceReciever mConnectionWithService;
        
    private LaunchEnum mLaunchEnum;
    
    /**
     * True between registering the receiver and its reply (or stopServiceConnection); it stops
     * repeated calls from registering a second receiver.
     */
    private boolean mInitilized;
    
    private DBManager mDBManager;
    
    public NewContnentHelper(Context context) {
        mContext = context;
        mDBManager = DBManager.getInstance(mContext);
        ApplicationParams.init(mContext);
    }
    
    /**
     * Once data has arrived, the callback runs at once with counts from the database. Before that,
     * it runs later from the receiver with the counts in the reply broadcast. A call made while
     * waiting only repeats the download request and does not keep mga.
     */
    public void getModuleUpdates(MoreGamesAction mga) {        
        if(mDataRecieved) {
           mga.processNewData(getFreshGamesAmount(), getFreshNewsAmount());
        }else if (!mInitilized) {
            initServiceConnection(mga);                                     
        }else {
            requestRepeatDownload();                     
        }                
    }
    
    /**
     * The receiver calls back into this object, whose processNewData does nothing, so the GUI
     * opens only on a call made after the reply has arrived. Any exception, including one from
     * startActivity or a null launchType in the switch, falls back to the market link.
     */
    public void startMoreGamesModule(LaunchEnum launchType) {
        try {
            if(mDataRecieved) {
                startModuleGUI(launchType);
            }else if (!mInitilized) {
                mLaunchEnum = launchType;
                initServiceConnection(this);                                     
            }else {
                requestRepeatDownload();                     
            }
        }catch(Exception e) {
            Log.w(TAG, "MoreGamesModule cannot be started, dropping back to market link.");
            startGooglePlayMoreGames();
        }
        
    }
    
    @Override
    public void processNewData(int games, int news) {        
    }
    
    /**
     * Counts unread news expiring after the current time in milliseconds; the database call also
     * deletes expired rows. A value of -1 means no reply has arrived yet.
     */
    private int getFreshNewsAmount() {
        if(mDataRecieved) {
            Calendar calendar = Calendar.getInstance();            
            return  mDBManager.getFreshNewsCount(calendar.getTimeInMillis());
        }else {
            return -1;
        }        
    }
    
    private int getFreshGamesAmount() {
        if(mDataRecieved) {            
            return mDBManager.getFreshGamesCount();
        }else {
            return -1;
        }        
    }
    
    /**
     * Opens the configured URL with ACTION_VIEW; if no app can handle it, the failure is only
     * logged.
     */
    private void startGooglePlayMoreGames() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(ApplicationParams.getMoreGamesURL()));
        try {
            mContext.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Log.i(TAG, "No Market application installed: Stopping module");
        }
    }
    
    private void startModuleGUI(LaunchEnum launchType) {
        final Intent intent = new Intent(mContext, MoreGamesTabActivity.class);
        
        // Kept for any launch type that has no case below.
        int targetType = MoreGamesTabActivity.HOT_TAB_INDEX;
        switch (launchType) {
            case DEFAULT:
                targetType = getDefaultTargetTabIndex();
                break;
            case GAMES:
                targetType = MoreGamesTabActivity.GAMES_TAB_INDEX;
                break;
            case NEWS:
                targetType = MoreGamesTabActivity.NEWS_TAB_INDEX;
                break;
            case MY_GAMES:
                targetType = MoreGamesTabActivity.MY_TAB_INDEX;
                break;
        }
        intent.putExtra(MoreGamesTabActivity.TARGET_TAB, targetType);
        mContext.startActivity(intent);
    }
    
    /**
     * Picks the news tab only when strictly more news than games is fresh. For example, 3 games
     * and 5 news gives the news tab, and a 4/4 tie gives the games tab.
     */
    private int getDefaultTargetTabIndex() {        
        int games = getFreshGamesAmount();
        int news = getFreshNewsAmount();

        if (games < news) {
            return MoreGamesTabActivity.NEWS_TAB_INDEX;
        } else {
            return MoreGamesTabActivity.GAMES_TAB_INDEX;
        }
    }
    
    /**
     * Matches running services by full class name against the list from ActivityManager.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MoreGamesConnectionService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
           
    private void initServiceConnection(MoreGamesAction mga) {
        // Started only when not already running, and with the application context.
        if (!isMyServiceRunning()) {
            mContext.startService(new Intent(mContext.getApplicationContext(),
                    MoreGamesConnectionService.class));
        }
        IntentFilter dataReceivedIntentFilter = new IntentFilter(
                "com.elinext.android.welberex.SUBMIT_STATUS");
        // The receiver is registered before the request is broadcast, so a reply sent straight
        // away is not missed.
        mConnectionWithService = new DataFromServiceReciever(mga);
        mContext.registerReceiver(mConnectionWithService, dataReceivedIntentFilter);
        requestRepeatDownload();
        mInitilized = true;                
    }
    
    private void requestRepeatDownload() {
        Intent intent = new Intent("com.elinext.android.welberex.REPEAT_DOWNLOAD"); 
        mContext.sendBroadcast(intent);                      
    }
    
    public void stopServiceConnection() {
        if (isMyServiceRunning()) {
            mContext.stopService(new Intent(mContext.getApplicationContext(),
                    MoreGamesConnectionService.class));
        }
        // After a reply the receiver has already unregistered itself and cleared mInitilized, so
        // this branch skips a second unregister. Clearing it here too lets a later request
        // register again.
        if (mInitilized) {
            mContext.unregisterReceiver(mConnectionWithService);           
            mInitilized = false;
        }
    }

    private class DataFromServiceReciever extends BroadcastReceiver {
        
        private MoreGamesAction mMoreGamesAction;
        
        public DataFromServiceReciever(MoreGamesAction mga) {
            mMoreGamesAction = mga;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Data received");
            
            // Bundle.getInt gives 0 for a missing key.
            mNewsAmount = intent.getExtras().getInt("news_updates_count");
            mGamesAmount = intent.getExtras().getInt("games_updates_count");
            if(mMoreGamesAction != null ) {
                mMoreGamesAction.processNewData(mGamesAmount, mNewsAmount);
            }          
            try {
                // Unregistering a receiver that is no longer registered throws
                // IllegalArgumentException, which is logged and ignored.
                mContext.unregisterReceiver(this);
            }catch(IllegalArgumentException iae) {
                Log.i(TAG, "Reciever not registered");
            }            
            // These flags change only after the callback, so a getModuleUpdates call made inside
            // the callback still sees the waiting state and only rebroadcasts.
            mDataRecieved = true;
            mInitilized = false;           
        }
    }
}

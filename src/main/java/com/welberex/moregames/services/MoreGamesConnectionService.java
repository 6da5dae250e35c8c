/*
 * Downloads the games and news catalogs, parses their XML with SAX handlers and replaces the
 * stored games and news, then broadcasts update counts. A start command only registers the repeat
 * receiver and sets an hourly alarm; the first download comes from that alarm about a second
 * later, through checkContent, which runs the work on a worker thread. With no network the worker
 * waits for a connectivity broadcast; other failures are retried on the same thread up to four
 * times. onDestroy unregisters both receivers and cancels the alarm through a matching
 * PendingIntent.
 */
package com.welberex.moregames.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welberex.core.exceptions.NoDatabase;
import com.welberex.core.exceptions.NoNetworkConnectionException;
import com.welberex.core.exceptions.ServerUnavailableException;
import com.welberex.core.utils.Uuid;
import com.welberex.moregames.activities.BaseActivity;
import com.welberex.moregames.db.DBManager;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.entities.News;
import com.welberex.moregames.utils.ApplicationParams;
import com.welberex.moregames.utils.Connector;
import com.welberex.moregames.utils.parsers.GamesParser;
import com.welberex.moregames.utils.parsers.NewsParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * MoreGamesConnectionService
 * 
 */
public class MoreGamesConnectionService extends Service {
    /**
     * Tag
     */
    private static final String TAG = "Welberex more games: ConnectionService";
    /**
     * Singleton that performs the HTTP requests.
     */
    private Connector mConnector;
    private ConnectionListener mConnectionListener;
    private DBManager mDBManager;
    /**
     * Current worker; checkContent replaces it with a new thread once the old one is no longer
     * alive.
     */
    private ConnectionServerRunable mConnectionServerRunable;
    /**
     * Receiver for repeated downloads
     */
    private DownloadRepeater mRepeatDownload;
    /**
     * With its help we set time interval for intent with "REPEAT_DOWNLOAD"
     * action that is being sent for receivers.
     */
    private AlarmManager alarmManager;
    public static final String PARAMS = "params";
    public static final String GAMES = "games";
    /**
     * Called once on service creation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()...");

        mConnector = Connector.getInstance(this);
        mDBManager = DBManager.getInstance(this);
        // Created but not started, so the first checkContent sees it not alive and starts a fresh
        // one.
        mConnectionServerRunable = new ConnectionServerRunable();
    }
    /**
     * Downloads games and news and stores them in the database.
     *
     */
    public class ConnectionServerRunable extends Thread {
        /**
         * The number of attempts
         */
        private int count = 0;
        /**
         * Downloading list of games and game news
         */
        public void run() {
            InputStream newsStream = null, gamesStream = null;
            try {
                // Must run before the URL getters and the pid and catalog reads in the request
                // builders.
                ApplicationParams.init(MoreGamesConnectionService.this);

                String url = ApplicationParams.getGamesConnectionURL();
                // Both feeds are fetched and parsed before the database is touched, so a failure
                // in the news download leaves stored games unchanged.
                gamesStream = mConnector.getResourcesFromResponse(url,
                        createGamesRequest());
                ArrayList<GameInfo> newGamesList = getGames(gamesStream);

                url = ApplicationParams.getNewsConnectionURL();
                newsStream = mConnector.getResourcesFromResponse(url,
                        createNewsRequest());
                List<News> newNewsList = getNews(newsStream);
                // A null list keeps the old rows; any non-null list, even an empty one, replaces
                // them all.
                if (newNewsList != null) {
                    mDBManager.removeAllNews();
                    mDBManager.addNewsList(newNewsList);
                }
                if (newGamesList != null) {
                    mDBManager.removeAllGames();
                    mDBManager.addGamesList(newGamesList);
                }

                newsStream.close();

                gamesStream.close();

            } catch (NoNetworkConnectionException e) {
                Log.e(TAG, "Problem with internet connection", e);
                registerReceiverForConnection();
            } catch (ServerUnavailableException e) {
                Log.e(TAG, "Problem with connection to Server", e);
                tryLoadAgain();
            } catch (NoDatabase e) {
                Log.e(TAG, "No database", e);
                tryLoadAgain();

            } catch (Exception e) {
                Log.e(TAG, "Problem with downloading and filling content", e);
                tryLoadAgain();
            } finally {
                // A failed attempt's streams are closed too.
                try {
                    if (newsStream != null)
                        newsStream.close();
                    if (gamesStream != null)
                        gamesStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close the content streams", e);
                }
                // Runs once per run() call, including each nested retry, so a failed attempt also
                // broadcasts.
                sendAmount();
            }

        }
        /**
         * count is per thread: values 0 to 3 each allow a retry, so after the first attempt at
         * most four retries run; at 4 it broadcasts and gives up. checkContent's new thread starts
         * again from 0.
         */
        private void tryLoadAgain() {
            if (count++ > 3) {
                sendAmount();
                return;
            }

            try {
                // The static sleep pauses the current thread, which is this worker; an
                // interruption just shortens the wait.
                this.sleep(3000);
            } catch (Exception e) {

            }
            // The retry is a nested call on the same thread, so isAlive stays true and
            // checkContent cannot start a second download meanwhile.
            run();
        }
    }

    /**
     * Creating the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
       
        
        // Only schedules the alarm; the download itself starts from the first alarm broadcast.
        startService();
        
        // not restarted if killed
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tolerates a connection listener that was never registered.
        unregisterReceiverForConnection();
        unRegisterReceiverForUpdates();

        // cancel the repeating download alarm
        Intent intent = new Intent("com.elinext.android.welberex.REPEAT_DOWNLOAD");
        // Same action and request code as in startService, so this PendingIntent matches that one
        // and cancel removes the hourly alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 135357,
                intent, 0);
        alarmManager.cancel(pIntent);

        Log.i(TAG, "onDestroy()...");
    }

    /**
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    /**
     * Listener of service.
     * @see BroadcastReceiver
     */
    private class ConnectionListener extends BroadcastReceiver {
        /**
         * When internet is got, service begin load and parse main list of games
         * from server.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION also fires when the connection is lost, so work starts only when
            // the connector reports a network.
            if (mConnector.checkNetworkStatus()) {
                BaseActivity.setOfflineMode(false);
                // Unregistered before the download starts, so later connectivity changes do not
                // start it again.
                unregisterReceiverForConnection();
                checkContent();
            }
        }
    }

    /**
     * Starts content download unless one is already running.
     */
    public void checkContent() {
        // A finished Thread cannot be restarted, so a new instance is made each time.
        if (!mConnectionServerRunable.isAlive()) {
            mConnectionServerRunable = new ConnectionServerRunable();
            mConnectionServerRunable.start();

        }
    }

    /**
     * Games request: pid and catalog from ApplicationParams, SIM country code, device language and
     * the uuid as a decimal string.
     */
    private HashMap<String, String> createGamesRequest() {
        HashMap<String, String> values = new HashMap<String, String>();

        values.put("pid", ApplicationParams.getPid());
        values.put("country", ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso());
        values.put("catalog", ApplicationParams.getCatalog());
        values.put("locale", Locale.getDefault().getLanguage());
        values.put("uuid", Long.toString( Uuid.getUuid( this ) ));
        return values;

    }

    private Map<String, String> createNewsRequest() {
        Map<String, String> values = new HashMap<String, String>();
        
        // Unlike the games request it sends limit in place of catalog.
        values.put("limit", "0");
        values.put("country", ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso());
        values.put("locale", Locale.getDefault().getLanguage());
        values.put("pid", ApplicationParams.getPid());
        values.put("uuid", Long.toString( Uuid.getUuid( this ) ));
        
        return values;
    }

    /**
     * Registers broadcast receiver for change of connection status.
     */
    private void registerReceiverForConnection() {
        // Register broadcast receiver for change of connection status
        IntentFilter connectionFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // A new instance each time, so the one registered before is removed first. The field
        // holds the one that unregisterReceiverForConnection removes.
        unregisterReceiverForConnection();
        mConnectionListener = new ConnectionListener();
        registerReceiver(mConnectionListener, connectionFilter);
    }

    /**
     * Unregister broadcast receiver.
     */
    private void unregisterReceiverForConnection() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // it is logged so this can be called either way.
        try {
            unregisterReceiver(mConnectionListener);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "Receiver not registered");
        }
    }
    
    /**
     * Registers the receiver for repeated download alarms.
     */
    private void registerReceiverForUpdates() {
        // Matches the action of the alarm's PendingIntent in startService.
        IntentFilter downloadFilter = new IntentFilter(
                "com.elinext.android.welberex.REPEAT_DOWNLOAD");
        // A later start command keeps the receiver registered by the first.
        if (mRepeatDownload == null) {
            mRepeatDownload = new DownloadRepeater();
            registerReceiver(mRepeatDownload, downloadFilter);
        }
    }
    private void unRegisterReceiverForUpdates() {
        unregisterReceiver(mRepeatDownload);
    }    
    /**
     * The receiver class for repetitive database updates
     * 
     */
    private class DownloadRepeater extends BroadcastReceiver {

        /**
         * Each hourly alarm broadcast arrives here; checkContent skips it if a download is still
         * running.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // run database filling again
            checkContent();
        }

    }

    /**
     * Turns off external entity resolution where the parser supports it.
     */
    private static void disableExternalEntities(XMLReader reader) {
        // Unsupported features throw SAXNotRecognizedException or SAXNotSupportedException, both
        // SAXExceptions; the warning is logged and parsing goes on with the parser's defaults.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            Log.w(TAG, "External entities can't be disabled", e);
        }
    }

    /**
     * News downloader
     * @param newsStream - http connection stream
     */
    public List<News> getNews (InputStream newsStream
                              ) throws NoNetworkConnectionException, ServerUnavailableException,
                                       ParserConfigurationException, SAXException, IOException  {
        // A fresh parser per call; NewsParser collects items while parse reads the stream to its
        // end.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        disableExternalEntities(reader);
        NewsParser newsParser =  new NewsParser();
        reader.setContentHandler(newsParser);
        InputSource newsSource = new InputSource(newsStream); 
        reader.parse(newsSource);
        // Returns whatever the handler collected, which run stores only when it is not null.
        List<News> newsList = newsParser.getNewsContainer();
        return newsList;
    }
    /**
     * Games downloader
     * @param gamesStream - http connection stream
     */
    public ArrayList<GameInfo> getGames(InputStream gamesStream)
                                         throws NoNetworkConnectionException,
                                                ServerUnavailableException, ParserConfigurationException,
                                                SAXException, IOException {
        // Same setup as getNews, with GamesParser as the content handler.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader xmlReader = parser.getXMLReader();
        disableExternalEntities(xmlReader);
        GamesParser gamesParser = new GamesParser();
        xmlReader.setContentHandler(gamesParser);
        InputSource source = new InputSource(gamesStream);
        xmlReader.parse(source);
        
        ArrayList<GameInfo> gamesList = gamesParser.getGamesContainer();
        Log.i(TAG, "Games list size:" + gamesList.size());
     
        return gamesList;
    }
    
    /**
     * Broadcasts the counts of news and games updates.
     */
    private void sendAmount() {
        // One Calendar, so both database queries use the same instant.
        Calendar calendar = Calendar.getInstance();
        Intent intent = new Intent();
        try {          
            // The "updates" extra carries the result of checkForNewsUpdates for the current time.
            boolean isGamesReceived = mDBManager.checkForNewsUpdates(calendar.getTimeInMillis());
            int newsCount = mDBManager.getFreshNewsCount(calendar.getTimeInMillis());
            intent.setAction("com.elinext.android.welberex.SUBMIT_STATUS");
            intent.putExtra("updates", isGamesReceived);
            intent.putExtra("news_updates_count", newsCount);
            intent.putExtra("games_updates_count", mDBManager.getFreshGamesCount());
        } catch (NoDatabase database) {
            database.printStackTrace();
        } finally {
            // Sent from finally, so after a NoDatabase failure the intent still goes out, without
            // the action and extras set in try.
            sendBroadcast(intent);
        }      
    }
    
    private void startService() {
        // Registered before the alarm is set, so the first broadcast about a second later has a
        // receiver.
        registerReceiverForUpdates();
        // set a repetitive alarm to initiate intent with "REPEAT_DOWNLOAD" action
        // this will be broadcasted for DownloadRepeater, that starts content filling
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 135357,  new Intent("com.elinext.android.welberex.REPEAT_DOWNLOAD"), 0);
        // Kept in the field because onDestroy cancels the alarm through it.
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The first broadcast fires about 1 s after start, then every hour.
        // ELAPSED_REALTIME_WAKEUP wakes the device for it.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+1000, AlarmManager.INTERVAL_HOUR, pIntent);
    }
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(configuration);
    }

}

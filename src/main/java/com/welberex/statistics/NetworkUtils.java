/*
 * Checks connectivity and sends one statistics event per HTTP GET to a logging server.
 * configureHttpClientManager must run before sendEvent, because it creates the shared thread-safe
 * client that httpGet uses. sendEvent builds a URL that packs the event's fields into the query as
 * key:value; pairs followed by an md5 signature, and reports success only for a 204 reply. Network
 * failures are logged and become a false result rather than an exception.
 */
package com.welberex.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkUtils {

    private static final String TAG = "WelberexStat.NetworkUtils";
    /**
     * Both timeouts are in milliseconds; a server silent longer than 5 s makes httpGet log and
     * return null.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 5000;
    private static final String BASE_URL = "http://logevent.example/";
    private static final String EVENT_NAME_KEY = "event";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String USER_ID_KEY = "userId";
    private static final String SESSION_ID_KEY = "sessionId";
    private static final String MD5_KEY = "md5";
    
    /**
     * Null until configureHttpClientManager runs; shared by every sendEvent caller.
     */
    private static HttpClient threadSafeHttpClient;
    
    public static enum NetworkStatus {
        ONLINE, OFFLINE
    }
        
    public static NetworkStatus getNetworkStatus(Context context) {
        if (isNetworkAvailable(context)) {
            return NetworkStatus.ONLINE;
        } else {
            return NetworkStatus.OFFLINE;
        }
    }
    
    /**
     * A network that is still connecting counts as available, so ONLINE does not promise that a
     * request will succeed.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    
    /**
     * ThreadSafeClientConnManager lets several threads call sendEvent at once, with up to 100
     * pooled connections. Only the http scheme on port 80 is registered.
     */
    public static void configureHttpClientManager() {
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, 100);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        threadSafeHttpClient = new DefaultHttpClient(cm, params);
    }
    
    /**
     * True only when the server answers 204; a null response from a failed request counts as
     * failure.
     */
    public static boolean sendEvent(Context context, String appId, String salt, String userId, Event event) {
        HttpResponse response = httpGet(getUrlForEvent(context, appId, salt, userId, event));
        return isResponseOK(response);
    }
    
    /**
     * For appId "app", event "start" at timestamp 1000, user "u1" and session "s1", this gives
     * BASE_URL + "app.log?event:start;timestamp:1000;userId:u1;sessionId:s1;&md5=…", with each
     * param added as another key:value; pair before "&md5". Uri.encode escapes ':', ';' and '&'
     * inside keys and values, so they cannot break this format.
     */
    private static String getUrlForEvent(Context context, String appId, String salt, String userId, Event event) {
        StringBuilder builder = new StringBuilder();
        builder.append(BASE_URL);
        builder.append(appId);
        builder.append(".log?");
        builder.append(EVENT_NAME_KEY + ":" + Uri.encode(event.getName()) + ";");
        builder.append(TIMESTAMP_KEY + ":" + Uri.encode(String.valueOf(event.getTimeStamp())) + ";");
        builder.append(USER_ID_KEY + ":" + Uri.encode(userId) + ";");
        builder.append(SESSION_ID_KEY + ":" + Uri.encode(event.getSessionID()) + ";");
        if (event.getParams() != null) {
            for (Map.Entry<String, String> param : event.getParams().entrySet()) {
                builder.append(Uri.encode(param.getKey()) + ":" + Uri.encode(param.getValue()) + ";");
            }
        }
        // The signature covers only the salt and appId, not the event, so every event of an app
        // carries the same md5 value.
        builder.append("&" + MD5_KEY + "=" + getHash(salt + "/" + appId + ".log"));
        return builder.toString();
    }
    
    private static String getHash(String inputString) {
        // The raw 16-byte MD5 gives 24 Base64 characters; swapping '+' for '-' and '/' for '_' and
        // dropping the "==" padding leaves 22 URL-safe characters.
        return TextUtils.getPHPBase64String(TextUtils.getPHPBinaryMD5(inputString)).replace("+", "-").replace("/", "_").replace("=", "");
    }
    
    /**
     * Returns null for a malformed URL or any I/O failure, timeouts included. The two timeout
     * catches must stay before IOException, since both are its subclasses and would otherwise be
     * unreachable.
     */
    private static HttpResponse httpGet(String url) {
        try {
            HttpGet get = new HttpGet(url);
            return threadSafeHttpClient.execute(get);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not send create request to server: uri is invalid");
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Could not get response from server: connection timed out");
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Could not get response from server: socket timed out");
        } catch (IOException e) {
            Log.e(TAG, "Could not get response from server");
        }
        return null;
    }
    
    /**
     * Only 204 counts as success; even a 200 with a body is logged as a bad response.
     */
    private static boolean isResponseOK(HttpResponse response) {
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
            return true;
        }
        
        if (response != null) {
            StatusLine responseStatusLine = response.getStatusLine();
            Log.e(TAG, "Got bad response from server. Status: " + responseStatusLine.getStatusCode() + ", reason: "
                    + responseStatusLine.getReasonPhrase());
            // Reading the body out gives the connection back to the shared client's pool.
            try {
                if (response.getEntity() != null)
                    response.getEntity().consumeContent();
            } catch (IOException e) {
                Log.e(TAG, "Could not read the bad response's body");
            }
        }
        return false;
    }
    
}

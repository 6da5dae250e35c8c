/*
 * Checks that expansion files are on disk, starts the Play downloader service when they are
 * missing, and connects a client stub so the activity (cast to IDownloaderClient) gets progress.
 * The user's pause choice and cellular grant are kept in a private SharedPreferences file, so they
 * survive restarts, and StartDownloadIfRequired reads the pause flag first. onServiceConnected
 * needs the stub created by StartDownloadIfRequired, and grantCellularDownloading needs the remote
 * proxy set by onServiceConnected.
 */
package com.welberex.obb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;
import android.widget.Button;

import com.welberex.R;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class OBBSupportHelper
{	
	public static final String PREFS_NAME = "OBBSupport";
	public static final String USER_PAUSE_DOWNLOADING_OBB = "UserPauseDownloading";
	public static final String USER_GRANT_CELLULAR_DOWNLOADING = "UserGrantCellularDownloading";
	
	/**
	 * Created only when a download is needed; the lifecycle methods skip it while null.
	 */
	private IStub mDownloaderClientStub = null;
	/**
	 * Proxy to the download service, null until onServiceConnected runs.
	 */
	private IDownloaderService mRemoteService = null;
	private boolean mDownloaderClientConnected = false;	
	
	private Context mContext = null;
	
	public OBBSupportHelper(Context context){
		mContext = context;
	}
	
	/**
	 * Returns false at the first entry with a positive version whose file is missing or differs
	 * from mFileSize. Entries with version 0 or below are skipped, so an empty array gives true.
	 */
	public static boolean IsExpansionFilesDelivered(Context context, XAPKFile[] xAPKS)
	{
		boolean expansionFilesDelivered = true;
		
		for (XAPKFile file : xAPKS) 
		{
			if(file.mFileVersion > 0)
			{
				String fileName = Helpers.getExpansionAPKFileName(context, file.mIsMain, file.mFileVersion);
				if(!Helpers.doesFileExist(context, fileName, file.mFileSize, false)) return false;
			}
		}
		
		return expansionFilesDelivered;
	}
	
	public boolean DownloaderClientConnected()
	{
		return mDownloaderClientConnected;
	}
	
	public void StartDownloadIfRequired()
	{
		// A persisted user pause blocks even the initial start.
		if(isPauseActive()) return;
		
		PackageManager pm;
		try {
			pm = mContext.getPackageManager();
			// The launch intent lets the downloader's notification reopen the app.
			Intent intent = pm.getLaunchIntentForPackage(mContext.getPackageName());
			PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext, pi, OBBDownloaderService.class);
			
			// When nothing is needed, no stub is made and the flag stays false, which
			// OnDownloadingPauseTouched later checks.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub((IDownloaderClient)mContext, OBBDownloaderService.class);
				mDownloaderClientStub.connect(mContext);
				
				mDownloaderClientConnected = true;
			}
			
			else{
				Log.e("Test","No APK Expansion files available. Sorry, the game have no resources to start");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pairs with onStart so the stub only receives messages while the activity is visible.
	 */
	public void onStop()
	{
		if(mDownloaderClientStub != null) mDownloaderClientStub.disconnect(mContext);
	}
	
	public void onStart()
	{
		if(mDownloaderClientStub != null) mDownloaderClientStub.connect(mContext);
	}
	
	/**
	 * mDownloaderClientStub must be non-null here, since its messenger is handed to the service so
	 * updates reach this client.
	 */
	public void onServiceConnected(Messenger m)
	{
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	public boolean isPauseActive() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(USER_PAUSE_DOWNLOADING_OBB, false);
	}
	
	public void setPause(boolean pause) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(USER_PAUSE_DOWNLOADING_OBB, pause);
		editor.commit();
	}
	
	/**
	 * Flips the persisted pause flag, then updates the button and the remote service. Example:
	 * paused and never connected, a touch clears the flag and tries to start; if no download is
	 * needed the stub stays null and the button is left as is.
	 */
	public void OnDownloadingPauseTouched(Button pauseButton)
	{
		boolean pause = !isPauseActive();
		setPause(pause);
		
		if(!pause && !mDownloaderClientConnected)
		{
			StartDownloadIfRequired();
			if(mDownloaderClientStub == null) return;			
		}
		
		if(pause)
		{				
			pauseButton.setText(R.string.downloading_resume);
			
			// Before the service connects only the flag and label change.
			if(mRemoteService != null) mRemoteService.requestPauseDownload();
		}
		
		else
		{
			if(!mDownloaderClientConnected) StartDownloadIfRequired();
			
			pauseButton.setText(R.string.downloading_pause);
			
			if(mRemoteService != null) mRemoteService.requestContinueDownload();
		}
	}
	
	public boolean cellularPermissionGranted() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(USER_GRANT_CELLULAR_DOWNLOADING, false);
	}
	
	/**
	 * mRemoteService must already be set by onServiceConnected. Allowing cellular also clears any
	 * user pause, so a later start isn't blocked.
	 */
	public void grantCellularDownloading() {
		mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		mRemoteService.requestContinueDownload();
		
		setPause(false);
		
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(USER_GRANT_CELLULAR_DOWNLOADING, true);
		editor.commit();
	}
}

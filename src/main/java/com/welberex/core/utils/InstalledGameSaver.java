package com.welberex.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.entity.BaseGameInfo.GameLicense;
import com.welberex.core.entity.BaseGameInfo.GameStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * @class InstalledGameSaver
 * 
 * Class for checking, installed applications(games) on the device
 *
 */
public class InstalledGameSaver {
	/**
	 *  mGamesMap - map for storing list of games & current status of panel installing
	 */
	private static HashMap<String, BaseGameInfo> mGamesMap = new HashMap<String, BaseGameInfo>();
	
	/**
	 * variable, that is set when the list
	 * contains several games with the same ApkId
	 */
	private static boolean repeated = false;
	
	/**
	 * Method that is used for updating
	 * status for particular game
	 */
	public static void updateGameStatus(BaseGameInfo game){
		// The game's ApkId must already be in the map from the last checkIfInstalled call,
		// otherwise get returns null.
		mGamesMap.get(game.getApkId()).setStatus(game.getStatus());
	}
	
	/**
	 * Method for updating each game status on panel installing
	 * Status may be next:
	 * 		- INSTALLED, if current game version is already installed on device
	 * 		- NEW_UPDATE, if user device has the game with a different version than on the list
	 * 		- NULL, if this game isn't installed on user device
	 */
	private static void updateGamesStatus(List<? extends BaseGameInfo> list){
		for (BaseGameInfo g : list){
			// Every game in the list has its ApkId in the map. With duplicate ApkIds, this copies
			// the status of the one entry that was checked onto the others.
			g.setStatus(mGamesMap.get(g.getApkId()).getStatus());
		}
	}
	
	/**
	 * Method for filling HashMap with data about status of each game on panel status
	 */
	private static void createMap(List<? extends BaseGameInfo> list){
		// The map is rebuilt on every call, so it holds only the current list.
		mGamesMap.clear();
		
		for(BaseGameInfo g : list){
			// games previously marked as installed get their status reset
			if (g.getStatus() != null && (g.getStatus() == GameStatus.INSTALLED || g.getStatus() == GameStatus.NEW_UPDATE)){
				// check for licence of game
				if (g.getLicense() == GameLicense.FREE){
					// free games are treated as not installed
					g.setStatus(null);
				}
				else{ // all other content is marked as billed
					// Status left over from an earlier check is reset before the device is
					// scanned. Other statuses are kept.
					g.setStatus(GameStatus.BILLED);
				}
			}
			
			// checking and controlling repeated data
			if (mGamesMap.put(g.getApkId(), g) != null){
				// put returns the previous game with this ApkId. The later game replaces it, so
				// only that one gets the device status.
				repeated = true;
			}
		}
	}
	
	/**
	 * Method for updating panel status of installing
	 * for each game(application) that was loaded from server
	 */
	public static void checkIfInstalled(Context context, List<? extends BaseGameInfo> list){
		// Reset here because createMap only ever sets it to true.
		repeated = false;
		
		createMap(list);
		
		Map<String, String> applications = getAllInstalledApps(context);
		
		for (Entry<String, String> app : applications.entrySet()){
			
			// Installed package names are matched against ApkId. Games that are not installed keep
			// the status createMap gave them.
			BaseGameInfo g = mGamesMap.get(app.getKey());
			
			if(g != null){
				// Needs an exact string match with versionName. Any other version, older or newer,
				// gives NEW_UPDATE.
				if (app.getValue().equals(g.getVersion())){
					g.setStatus(GameStatus.INSTALLED);
				}
				else{
					g.setStatus(GameStatus.NEW_UPDATE);
				}
			}
		}
		
		// Duplicates missed the device check above, so they copy the status from their map entry.
		if(repeated){
			updateGamesStatus(list);
		}
	}
	
	/**
	 *  Method for getting Map with all installed applications on device
	 */
	private static Map<String, String> getAllInstalledApps(Context context){
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
		
		return prepareMap(packages);
	}
	
	/**
	 * Method for parsing all Package info, that was got from the device, into HashMap<ApkId,Version>
	 */
	private static Map<String, String> prepareMap(List<PackageInfo> packages){
		Map<String, String> map = new HashMap<String, String>();
		for(PackageInfo p : packages){
			map.put(p.packageName, p.versionName);
		}
		return map;
	}
	
	/**
	 * Checking current game, for future status
	 */
	public static void checkCurrentgame(Context context, BaseGameInfo mCurrentGame){
		// Getting all available games on device
		Map<String, String> applications = getAllInstalledApps(context);
		
		// Checking if it equals current game
		for (Entry<String, String> a : applications.entrySet()){
			// Stops at the first match. A game that is not installed keeps its current status.
			if(a.getKey().equals(mCurrentGame.getApkId())){
				
				if(a.getValue().equals(mCurrentGame.getVersion())){
					mCurrentGame.setStatus(GameStatus.INSTALLED);
				}
				else{
					mCurrentGame.setStatus(GameStatus.NEW_UPDATE);
				}
				
				break;
			}
		}
	}
}

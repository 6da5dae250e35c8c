/*
 * Copies eight string resources into static fields when init is called with a Context, and each
 * getter returns one of those fields unchanged. Every getter therefore gives null until init has
 * run once. A second init call overwrites all eight fields with the values of the new context's
 * resources.
 */
package com.welberex.moregames.utils;

import android.content.Context;

import com.welberex.moregames.R;

/**
 * The settings of the More Games module, read from the app's string resources by init. The
 * getters give null until init has run.
 */
public class ApplicationParams {

	private static String sGamesConnectionURL;
	private static String sNewsConnectionURL;
	private static String sPid;
	private static String sCatalog;
	private static String sMoreGamesURL;
	private static String sFacebookGroup;
	private static String sTwitterGroup;
	private static String sFacebookApp;

	/**
	 * Each value is read with context.getString, so it follows the resource configuration of the
	 * context passed in, such as its locale qualifiers. The order of the reads does not matter,
	 * since no field depends on another.
	 */
	public static void init(Context context) {
		sGamesConnectionURL = context.getString(R.string.more_games_games_url);
		sNewsConnectionURL = context.getString(R.string.more_games_news_url);
		sPid = context.getString(R.string.more_games_pid);
		sCatalog = context.getString(R.string.more_games_catalog);
		sMoreGamesURL = context.getString(R.string.more_games_market_url);
		sFacebookGroup = context.getString(R.string.more_games_facebook_group);
		sTwitterGroup = context.getString(R.string.more_games_twitter_group);
		sFacebookApp = context.getString(R.string.more_games_facebook_app);
	}

	public static String getGamesConnectionURL() {
		return sGamesConnectionURL;
	}

	public static String getNewsConnectionURL() {
		return sNewsConnectionURL;
	}

	public static String getPid() {
		return sPid;
	}

	public static String getCatalog() {
		return sCatalog;
	}

	public static String getMoreGamesURL() {
		return sMoreGamesURL;
	}

	public static String getFacebookGroup() {
		return sFacebookGroup;
	}

	public static String getTwitterGroup() {
		return sTwitterGroup;
	}

	public static String getFacebookApp() {
		return sFacebookApp;
	}
}

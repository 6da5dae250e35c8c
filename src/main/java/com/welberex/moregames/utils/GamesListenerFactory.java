/*
 * Builds click and selection listeners that turn taps on game screens into navigation: starting an
 * installed game, opening a game's detail screen, opening a store or social page, and marking
 * which image dot is current. Each factory captures its Context and data in an anonymous listener
 * that acts only when the view fires it. The two detail-screen listeners use the same routing
 * rules, and both record the tap in DBManager before starting the activity.
 */
package com.welberex.moregames.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.moregames.R;
import com.welberex.moregames.activities.information.FreeGameInfoActivity;
import com.welberex.moregames.activities.information.InstalledGameInfoActivity;
import com.welberex.moregames.activities.information.PaidGameInfoActivity;
import com.welberex.moregames.db.DBManager;
import com.welberex.moregames.entities.GameInfo;

import java.util.ArrayList;
import java.util.List;

public class GamesListenerFactory {
	private static final String TAG = "ON_CLICK_LISTENER_FACTORY";

	public static OnClickListener getPlayBtnClickListener(final Context context, final GameInfo game) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// getLaunchIntentForPackage returns null when the package is not installed or has
				// no launchable activity; the tap then only logs.
				Intent appStartIntent = context.getPackageManager()
						.getLaunchIntentForPackage(game.getApkId());
				if (appStartIntent != null) {
					context.startActivity(appStartIntent);
				}
				Log.i(TAG, "CUSTOM BUTTON: BUING STARTED");
			}
		};
	}

	public static OnClickListener getStartGameInfoClickListener(final Context context, final GameInfo game) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				DBManager managerDB = DBManager.getInstance(context);
				// A paid game that is not yet BILLED goes to the purchase screen. Otherwise
				// INSTALLED or NEW_UPDATE games go to the installed screen, and every other game
				// goes to the free screen. For example, a paid, BILLED, INSTALLED game opens
				// InstalledGameInfoActivity, while a paid, BILLED game that is not installed opens
				// FreeGameInfoActivity.
				if (game.getLicense() == BaseGameInfo.GameLicense.PAID && game.getStatus() != BaseGameInfo.GameStatus.BILLED) {
					intent = new Intent(context, PaidGameInfoActivity.class);
				} else if (game.getStatus() == BaseGameInfo.GameStatus.INSTALLED
						|| game.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
					intent = new Intent(context, InstalledGameInfoActivity.class);
				} else {
					intent = new Intent(context, FreeGameInfoActivity.class);
				}
				// The stored flag for this apkId is updated before the screen starts, whichever
				// screen is chosen.
				managerDB.updateGameFlagStatus(game.getApkId());
				intent.putExtra("application", game);
				context.startActivity(intent);

			}
		};

	}
	
	public static OnItemClickListener getStartGameInfoItemClickListener(final Context context, final List<GameInfo> games) {
		return new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View item, int position, long id) {
				// position indexes games directly, so the list must match the adapter's items in
				// order and size.
				GameInfo game = games.get(position);
				Intent intent;
				DBManager managerDB = DBManager.getInstance(context);
				if (game.getLicense() == BaseGameInfo.GameLicense.PAID && game.getStatus() != BaseGameInfo.GameStatus.BILLED) {
					intent = new Intent(context, PaidGameInfoActivity.class);
				} else if (game.getStatus() == BaseGameInfo.GameStatus.INSTALLED
						|| game.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
					intent = new Intent(context, InstalledGameInfoActivity.class);
				} else {
					intent = new Intent(context, FreeGameInfoActivity.class);
				}
				managerDB.updateGameFlagStatus(game.getApkId());
				intent.putExtra("application", game);
				context.startActivity(intent);
			}
		};

	}
	
	public static OnClickListener getSocialNetworkGroupBtnClickListener(final Context context, final String path) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Paths are compared case-insensitively with the configured group links; a path
				// that matches neither does nothing on click.
				if (path.equalsIgnoreCase(ApplicationParams.getFacebookGroup())) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(ApplicationParams.getFacebookApp()));
						context.startActivity(intent);
					} catch (Exception e) {
						Log.i(TAG, "Facebook application not found");
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(path));
						context.startActivity(intent);
					}
				} else if (path.equalsIgnoreCase(ApplicationParams
						.getTwitterGroup())) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(path));
					context.startActivity(intent);
				}

			}
		};

	}
	
	public static OnClickListener getMarketBtnClickListener(final Context context, final GameInfo game) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The market: scheme needs a store app; if none handles it, the catch opens the
				// game's web URL instead.
				String url = "market://details?id=" + game.getApkId();
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					context.startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(game.getUrl()));
					context.startActivity(intent);
				}
				Log.i(TAG, "CUSTOM BUTTON: BUYING STARTED");
			}
		};
	}
	
	public static OnItemSelectedListener getImageSelectListener(final ArrayList<ImageView> checkBallsList) {
		
		return new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// Exactly one indicator ends up checked, the one at position, and all others are
				// unchecked. position must be below the list size, or get throws.
				checkBallsList.get(position).setImageResource(R.drawable.round_checked);
				for (int i = 0; i < checkBallsList.size(); i++) {
					if (i != position)
						checkBallsList.get(i).setImageResource(
								R.drawable.round_unchecked);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}
	
}

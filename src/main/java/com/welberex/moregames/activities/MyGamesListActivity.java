/*
 * Lists the games from mGames that the device reports as installed. Each time the screen resumes
 * it refreshes their statuses with InstalledGameSaver.checkIfInstalled, keeps the matching ones
 * under the "installed" key of mTaggedGamesMap, and inflates that list into a grid or a plain list
 * depending on screen size.
 */
package com.welberex.moregames.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.utils.InstalledGameSaver;
import com.welberex.moregames.R;
import com.welberex.moregames.entities.GameInfo;

import java.util.ArrayList;
import java.util.List;

public class MyGamesListActivity extends BaseGamesList {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_games_list);
        ((TextView) findViewById(R.id.activity_title)).setText(R.string.my_games);
        prepareContent();
    }

    /**
     * This work sits in onResume, so games installed or removed while the user was elsewhere show
     * up on return; every pass builds a new list that replaces the previous "installed" entry.
     */
    @Override
    protected void onResume() {
        super.onResume();
        List<GameInfo> games = new ArrayList<GameInfo>();
        InstalledGameSaver.checkIfInstalled(this, mGames);
        for (GameInfo tmp : mGames) {
            // Both statuses are kept, so a game that has an update pending still appears in the
            // list.
            if (tmp.getStatus() == BaseGameInfo.GameStatus.INSTALLED ||
                tmp.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
                games.add(tmp);
            }
        }
        mTaggedGamesMap.put("installed", games);
        // As in the other game lists, only sizes above LARGE use the grid container.
        if (SCREENLAYOUT_SIZE > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            inflateGamesList("installed", (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                    R.id.games_grid);
        } else {
            inflateGamesList("installed", (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                    R.id.games_list);
        }
    }
}

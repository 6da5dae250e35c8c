/*
 * Shows the games of one tag as a plain list. The caller supplies the title and the tag as intent
 * extras, as HotGamesList does for hits and new releases.
 */
package com.welberex.moregames.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.welberex.moregames.R;

public class SimpleGameList extends BaseGamesList {
    public static final String TAG_TO_SHOW = "tag";
    public static final String TITLE_GAME_LIST = "title";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the my-games layout, and onResume always fills its games_list container whatever
        // the screen size.
        setContentView(R.layout.my_games_list);
        
        String title = getIntent().getStringExtra(TITLE_GAME_LIST);
        ((TextView) findViewById(R.id.activity_title)).setText(title);
        prepareContent();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The tag is read again on every resume, and the list is inflated afresh each time the
    	// screen returns.
    	String tag = getIntent().getStringExtra(TAG_TO_SHOW);

    	inflateGamesList(tag, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.id.games_list);
    }
}

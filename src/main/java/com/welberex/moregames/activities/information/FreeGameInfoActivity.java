package com.welberex.moregames.activities.information;

import android.os.Bundle;
import android.widget.TextView;

import com.welberex.moregames.R;
import com.welberex.moregames.utils.GamesListenerFactory;

/**
 * The information screen of a free game that is not installed: its button opens the game's
 * page in the store.
 */
public class FreeGameInfoActivity extends BaseGameInfoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_info_free);
		initInfoActivity();
		TextView marketBtn = (TextView) findViewById(R.id.marketBtn);
		marketBtn.setText(R.string.free);
		marketBtn.setOnClickListener(GamesListenerFactory.getMarketBtnClickListener(this, mGame));
		((TextView) findViewById(R.id.activity_title)).setText("");
	}
}

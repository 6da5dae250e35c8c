package com.welberex.moregames.activities.information;

import android.os.Bundle;
import android.widget.TextView;

import com.welberex.moregames.R;
import com.welberex.moregames.utils.GamesListenerFactory;

/**
 * The information screen of a paid game that is not installed: its button opens the game's
 * page in the store.
 */
public class PaidGameInfoActivity extends BaseGameInfoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_info_paid);
		initInfoActivity();
		TextView marketBtn = (TextView) findViewById(R.id.marketBtn);
		marketBtn.setText(mGame.getPrice() != null ? mGame.getPrice().toString() : getString(R.string.paid));
		marketBtn.setOnClickListener(GamesListenerFactory.getMarketBtnClickListener(this, mGame));
		((TextView) findViewById(R.id.activity_title)).setText("");
	}
}

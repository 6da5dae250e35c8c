/*
 * Full-screen screenshot viewer. It reads the game and starting position that showScreens puts in
 * the intent, fills a gallery with the game's screenshots, and adds one indicator ball per
 * screenshot. It selects the starting image and finishes itself on every pause, so it never stays
 * behind another screen.
 */
package com.welberex.moregames.activities.information;

import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welberex.core.utils.ImageAdapter;
import com.welberex.moregames.R;
import com.welberex.moregames.activities.BaseActivity;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.utils.GamesListenerFactory;
import com.welberex.moregames.utils.ImageCacheController;

import java.util.ArrayList;
import java.util.List;

public class ScreenViewerActivity extends BaseActivity {
	
	/** Intent key for the selected screenshot position */
	private static final String SCREEN_TAG = "screen";
	
	/** Gallery to show screenshots */
	private Gallery mGallery;
	
	/** Linear Layout for screenshot indicator balls (one per screenshot). */
	private LinearLayout mCheckBallsLayout;
	private ArrayList<ImageView> mCheckBallsList;
	
	/** Current fullscreen game */
	private GameInfo mGame;
	private ImageAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.screen_viewer);
	    
	    // Get intent variables
	    int imageToShow = getIntent().getIntExtra(SCREEN_TAG, 0);
	    mGame = (GameInfo) getIntent().getSerializableExtra(BaseGameInfoActivity.CURRENT_GAME);
	    
	    mCheckBallsLayout = (LinearLayout) findViewById(R.id.checkBolls);
	    mGallery = (Gallery) findViewById(R.id.screens);
	    
	    ImageCacheController cacheController = new ImageCacheController(this, new ImageAdapterRunnable(), new CacheErrorRunnable());
	    mAdapter = new ImageAdapter(mGame.getScreenshots(), this, cacheController);
	    mGallery.setAdapter(mAdapter);
	    
	    // The balls must exist before the listener is created from mCheckBallsList, and the
	    // listener is attached before setSelection moves to the starting image.
	    initCheckBalls(mGame.getScreenshots());
		mGallery.setOnItemSelectedListener(GamesListenerFactory.getImageSelectListener(mCheckBallsList));
		mGallery.setSelection(imageToShow);
	    
	    TextView title = (TextView) findViewById(R.id.activity_title);
	    title.setText(mGame.getName());
	    // The title text is set but then hidden on this screen.
	    title.setVisibility(View.INVISIBLE);
	}

	private void initCheckBalls(List<String> screenshots) {
    	mCheckBallsList = new ArrayList<ImageView>();
    	for (int i = 0; i < screenshots.size(); i++) {
    		ImageView checkBall = new ImageView(this);
    		checkBall.setImageDrawable(getResources().getDrawable(R.drawable.round_unchecked));
    		mCheckBallsLayout.addView(checkBall);
    		mCheckBallsList.add(checkBall);
    	}
    }

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected View.OnClickListener getRetryBtnListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		};
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Finishing on every pause means leaving the viewer always destroys it, and reopening goes
		// through showScreens again.
		finish();
	}

	private class ImageAdapterRunnable implements Runnable {
		@Override
		public void run() {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private class CacheErrorRunnable implements Runnable {
		@Override
		public void run() {
			// Skips the dialog when the activity is already finishing, for example after onPause
			// has called finish.
			if (!isFinishing()) {
				showDialog(INTERNET_ERROR_DIALOG_ID);
			}
		}
	}
}

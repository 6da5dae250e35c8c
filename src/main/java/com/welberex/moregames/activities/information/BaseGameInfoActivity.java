/*
 * Base for the game detail screens. onCreate reads the current game and an optional recommended
 * list from the intent; a subclass then sets its layout and calls initInfoActivity, which fills
 * the icon, title, hit label, expandable description, screenshot gallery with indicator balls,
 * share button and recommended games row. Icons and screenshots are fetched through ImageCache,
 * with runnables that refresh the matching adapter or show the internet error dialog. Tapping a
 * recommended game opens a paid, installed or free info activity chosen by license and status, and
 * tapping a screenshot opens ScreenViewerActivity at that position.
 */
package com.welberex.moregames.activities.information;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.share.Share;
import com.welberex.core.utils.CacheController;
import com.welberex.core.utils.ImageAdapter;
import com.welberex.core.utils.ImageCache;
import com.welberex.core.utils.InstalledGameSaver;
import com.welberex.moregames.R;
import com.welberex.moregames.activities.BaseActivity;
import com.welberex.moregames.db.DBManager;
import com.welberex.moregames.db.GamesAdapter;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.utils.GamesListenerFactory;
import com.welberex.moregames.utils.ImageCacheController;
import com.welberex.moregames.utils.MarketRate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses must call setContentView with a layout holding the ids looked up here before calling
 * initInfoActivity, because every view is found by id at that point.
 */
public abstract class BaseGameInfoActivity extends BaseActivity {

	/** Logging tag */
	private static final String TAG = "BASE_GAME_INFO_ACTIVITY";
	/** Current application key */
	public static final String CURRENT_GAME = "application";
	
	/** Intent key for the selected screenshot position */
	private static final String SCREEN_TAG = "screen";
	
	/** Cached App rating values */
	private static HashMap<String, Float> cachedRating = new HashMap<String, Float>();
	/** Handler */
	private Handler mHandler;
	
	/** ImageView to show game icon */
	private ImageView imageIcon;
	/** AppRating value */
	protected float rate;
    /** Views and adapters */
    private Gallery mGallery;
    private TextView mGameTitle, mInfoView;
    private TextView mShare;
    
    protected GameInfo mGame;				// Current game
    protected ArrayList<GameInfo> mRecommendedGames;	// List of recommended games
    
    /** Linear Layout for screenshot indicator balls (one per screenshot). */
	private LinearLayout mCheckBallsLayout;
	/**
	 * One ball per screenshot, in screenshot order; the same list is handed to the gallery's
	 * item-selected listener from GamesListenerFactory.
	 */
	private ArrayList<ImageView> mCheckBallsList;	
	/** Linear Layout for recommended games package icons */
	private LinearLayout mRecommendedView;
	/**
	 * Screenshot adapter; ImageAdapterRunnable calls notifyDataSetChanged on it through the
	 * ImageCacheController built in setContent.
	 */
	private ImageAdapter mAdapter;
	/**
	 * Created only on the smaller-screen branch of initRecommendedGallery, so it stays null when
	 * GamesAdapter is used instead.
	 */
	private ImageAdapter mRecommendedAdapter;
	/** Text info view */
	private LinearLayout mInfoLayout;
	/**
	 * Its enabled state serves as the description's collapsed flag: enabled means collapsed to
	 * three lines, disabled means fully expanded.
	 */
	private ImageView mInfoExpander;
	
	/** Font settings: two fonts for textviews */
	protected Typeface mText, mTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mHandler = new Handler();
	 
	    mTitle = Typeface.SANS_SERIF;
		mText = Typeface.SANS_SERIF;
	    
	    // Getting current game and recommended games
	    mGame = (GameInfo)getIntent().getSerializableExtra(CURRENT_GAME);
	    // Unchecked cast; the value is null when the caller passed no list, and initInfoActivity
	    // then builds the list from the database.
	    mRecommendedGames = (ArrayList<GameInfo>) getIntent().getSerializableExtra("recommended_games");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, with the game read in onCreate, before the buttons are set up.
		InstalledGameSaver.checkCurrentgame(getApplicationContext(), mGame);
		initBtns();
	};
	
	/**
	 * Requires mGame to be non-null and the content view to be set, since each view below is found
	 * by id.
	 */
	protected void initInfoActivity() {
		
	    this.imageIcon = (ImageView) findViewById(R.id.games_image);
	    Bitmap result = ImageCache.get(mGame.getIconUrl());
		// On a cache miss the icon is fetched asynchronously; the callback sets the bitmap, or
		// shows the internet error dialog if the fetch fails.
		if (result == null) {
			ImageCache.obtainBitmap(mGame.getIconUrl(), new CacheController(){
				@Override
				public void processNewImage(Bitmap bitmap) {
					imageIcon.setImageBitmap(bitmap);
				}

				@Override
				public void processError(Throwable t) {
					showDialog(INTERNET_ERROR_DIALOG_ID);
				}
			}, this);
		}else {
			imageIcon.setImageBitmap(result);
		}
	    
	    ImageView hitLabel = (ImageView) findViewById(R.id.hits_label);
	    // The hit label is optional per layout and is shown only when the game's tags contain
	    // "hottest".
	    if (hitLabel != null && mGame.getTags().contains("hottest")) {
			hitLabel.bringToFront();
			hitLabel.setVisibility(View.VISIBLE);
	    }
	    
	    mGameTitle = (TextView) findViewById(R.id.games_title);
	    mGameTitle.setText(mGame.getName());
	    
	    mShare = (TextView) findViewById(R.id.shareBtn);
	    
	    mGallery = (Gallery)findViewById(R.id.screens_gallery);
	    mInfoView = (TextView) findViewById  (R.id.description);
	    mInfoView.setTypeface(mText);
	    mInfoExpander = (ImageView) findViewById(R.id.expander);
	    
	    DBManager db = DBManager.getInstance(this);
	    // Updates the stored flag status for this game each time the screen is built;
	    // startInfoActivity does the same for a game opened from the recommendations.
	    db.updateGameFlagStatus(mGame.getApkId());
	    mCheckBallsLayout = (LinearLayout) findViewById(R.id.checkBolls);
   
	    // These two calls need mShare, mInfoView, mInfoExpander, mGallery and mCheckBallsLayout,
	    // which are all looked up above.
	    initSharing();
	    setContent();
	    // This variable should be created only if we couldn't get it from intent.
	    if (mRecommendedGames == null) {
	    	mRecommendedGames = new ArrayList<GameInfo>();
	    	List<GameInfo> games = db.getGames();
	    	for (GameInfo gameInfo : games) {
				if (gameInfo.getTags().indexOf("recommendedforyou") != -1) {
					mRecommendedGames.add(gameInfo);
					InstalledGameSaver.checkIfInstalled(this, mRecommendedGames);
				}
			}
	    }
	    
	    // Must come after the list is settled, because the row is built by iterating
	    // mRecommendedGames.
	    initRecommendedGallery();
	}
	
	private void initRecommendedGallery() {
		List<String> recommendedIcons = new ArrayList<String>();
		for (GameInfo gameInfo : mRecommendedGames) {
			recommendedIcons.add(gameInfo.getIconUrl());
		}
		
		Configuration currentConfig = getResources().getConfiguration();
		// Screens larger than SCREENLAYOUT_SIZE_LARGE use GamesAdapter items. Landscape puts them
		// in a grid, while portrait adds each item to the linear row with its own observer so its
		// icon refreshes when the adapter changes. Smaller screens get plain icons from
		// ImageAdapter.
		if (SCREENLAYOUT_SIZE > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			GamesAdapter gamesAdapter = new GamesAdapter(mRecommendedGames, this, R.layout.recommended_item);
			if(currentConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				GridView gv = (GridView) findViewById(R.id.recommended_grid);
				gv.setAdapter(gamesAdapter);
			} else {
				mRecommendedView = (LinearLayout) findViewById (R.id.recommended_gallery);
				for(int i = 0; i < mRecommendedGames.size(); i++) {
					View v = gamesAdapter.getView(i, null, null);
					gamesAdapter.registerDataSetObserver(new GamesDataSetObserver(v));
					mRecommendedView.addView(v);
				}
			}
		} else {
		    mRecommendedAdapter = new ImageAdapter(recommendedIcons,
		    		this,
		    		new ImageCacheController(this, new RecommendedIconsRunnable(), new CacheErrorRunnable()));
	
		    mRecommendedView = (LinearLayout) findViewById (R.id.recommended_gallery);
		    for(int i = 0; i < recommendedIcons.size(); i++) {
		    	ImageView img = (ImageView) mRecommendedAdapter.getView(i, null, null);
		    	// Index i matches between recommendedIcons and mRecommendedGames because both come
		    	// from the same loop order; the tag is what the click listener reads back.
		    	img.setTag(mRecommendedGames.get(i));
		    	img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GameInfo tag = (GameInfo) v.getTag();
						startInfoActivity(tag);
					}
				});
		    	mRecommendedView.addView(img);
		    }
		}
	}
	
	public void startInfoActivity(GameInfo game) {
    	/**
    	 * Differentiate game license and status and open the matching info activity.
    	 */
    		DBManager db = DBManager.getInstance(this);
    		Intent intent;
    		
    		// Order matters. A paid game that is not billed opens the paid screen even if its
    		// status is INSTALLED. A billed game with status INSTALLED or NEW_UPDATE opens the
    		// installed screen. Anything else, for example a free uninstalled game, opens the free
    		// screen.
    		if ((game.getLicense() == BaseGameInfo.GameLicense.PAID) &&
        			(game.getStatus() != BaseGameInfo.GameStatus.BILLED)) {
        			intent = new Intent(this, PaidGameInfoActivity.class);
        	} else if ((game.getStatus() == BaseGameInfo.GameStatus.INSTALLED) ||
        			(game.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE)){
        			intent = new Intent(this, InstalledGameInfoActivity.class);
        	} else {
        			intent = new Intent(this, FreeGameInfoActivity.class);
        	}
    		
            db.updateGameFlagStatus(game.getApkId());
    		// Forwarding the list means the next screen skips the database query in
    		// initInfoActivity.
    		intent.putExtra("recommended_games", mRecommendedGames);
            intent.putExtra(CURRENT_GAME, game);
            startActivity(intent);
    } 
	
	/**
	 * A cached rating is shown at once. Otherwise a background thread calls getRating, stores the
	 * result under the game's apk id, and posts it to the UI. Any exception is logged, and the bar
	 * is left as it was.
	 */
	private void initAppRating() {
		final RatingBar ratingBar = (RatingBar) findViewById(R.id.rating);

		// Do we have cached value?
		if (cachedRating.containsKey(mGame.getApkId())) {
			// Yeah, set it!
			ratingBar.setRating(cachedRating.get(mGame.getApkId()));
			ratingBar.setVisibility(View.VISIBLE);
		} else {
			// Nope :( Get it now
			Thread getRatingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getRating();
						// Save rate to cache
						cachedRating.put(mGame.getApkId(), rate);
						showRating(ratingBar);
					} catch (Exception e) {
						Log.w(TAG, "Could not recive rating. ", e);
					}
				}
			});
			getRatingThread.start();
		}
	}
	
	private void initSharing(){
		mShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Posted to the handler created in onCreate, so the share runs on that handler's
				// thread after the click returns.
				mHandler.post(new Runnable() {
						public void run() {
							new Share(BaseGameInfoActivity.this, mGame.getShareText()).share();
						}
					});
			}
		});
	}
	
	private void setContent() {
		
		mInfoView.setText(mGame.getDesciption());
		mInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expanding sets maxLines to the current line count; collapsing returns it to
				// three lines.
				if (mInfoExpander.isEnabled()) {
					int max = mInfoView.getLineCount();
					mInfoView.setMaxLines(max);
					mInfoExpander.setEnabled(false);
				} else {
					mInfoView.setMaxLines(3);
					mInfoExpander.setEnabled(true);
				}
			}
		});
		// Balls are created before the gallery listener is attached, because the listener is built
		// from mCheckBallsList.
		initCheckBalls(mGame.getScreenshots());

		ImageCacheController cacheController = new ImageCacheController(this, new ImageAdapterRunnable(), new CacheErrorRunnable());
		mAdapter = new ImageAdapter(mGame.getScreenshots(), this, cacheController);
		
		mGallery.setAdapter(mAdapter);
    	mGallery.setOnItemSelectedListener(GamesListenerFactory.getImageSelectListener(mCheckBallsList));
		mGallery.setOnItemClickListener(imageClicker());
	}

	@Override
	protected View.OnClickListener getRetryBtnListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		};
	}
	
	private AdapterView.OnItemClickListener imageClicker() {
		return new AdapterView.OnItemClickListener()  {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showScreens(position, mGame);		
			}
		};
	}
		
	/**
	 * Adds one unchecked ball per screenshot to both the layout and the list, in order; an empty
	 * screenshot list adds none.
	 */
	private void initCheckBalls(List<String> screenshots) {
    	mCheckBallsList = new ArrayList<ImageView>();
    	for (int i = 0; i < screenshots.size(); i++) {
    		ImageView checkBall = new ImageView(this);
    		checkBall.setImageDrawable(getResources().getDrawable(R.drawable.round_unchecked));
    		mCheckBallsLayout.addView(checkBall);
    		mCheckBallsList.add(checkBall);
    	}
    }
	
	public LinearLayout getCheckBallsLayout() {
		return mCheckBallsLayout;
	}
	
	/**
	 * Show screens
	 * @param position - selected screen
	 * 
	 * @param game
	 */
	protected void showScreens(final Integer position, final GameInfo game) {
		// Start screen viewer, passing selected screen and game info
		mHandler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(getApplicationContext(), ScreenViewerActivity.class);
				// Stored under "screen" and read back by ScreenViewerActivity with getIntExtra,
				// which defaults to 0.
				intent.putExtra(SCREEN_TAG, position);
				intent.putExtra(CURRENT_GAME, game);
				startActivity(intent);		
			}
		});
	}
	
	/**
	 * Only logs the new orientation; the views are not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "CONFIG CHANGED");
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i(TAG, "ORINTATION: PORT");
		} else {
			Log.i(TAG, "ORINTATION: LAND");	
		}
	}
	
	/**
	 * Returns the screenshots adapter
	 */
	public BaseAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * Update to new value of rate
	 */
	protected final void getRating() throws IllegalStateException, IOException {

		// Writes the shared field rate. In this class it is called only from the background thread
		// in initAppRating, off the UI thread.
		rate = MarketRate.getRate(mGame.getApkId());
	}
	
	/**
	 * Switches to the UI thread, because the caller runs on a background thread.
	 */
	private void showRating(final RatingBar ratingBar) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ratingBar.setVisibility(View.VISIBLE);
				ratingBar.setRating(rate);
			}			
		});		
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
			if (!isFinishing()) {
				showDialog(INTERNET_ERROR_DIALOG_ID);
			}
		}
	}
	
	private class RecommendedIconsRunnable implements Runnable {
		@Override
		public void run() {
			mRecommendedAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Updates the icon of a recommended game item when the adapter data changes.
	 */
	private class GamesDataSetObserver extends DataSetObserver {
		/**
		 * onChanged reads this view's tag as a GameInfo and looks its icon up in ImageCache. Any
		 * exception, such as a missing tag or icon view, is printed and ignored.
		 */
		private final View mView;
		
		public GamesDataSetObserver(View v) {
			mView = v;
			Log.i(TAG, "VIEW OBSERVED" + mView.toString());
		}
		
		@Override
		public void onChanged() {
			try {
			((ImageView) mView.findViewById(R.id.item_icon)).
				setImageBitmap(ImageCache.get(((GameInfo) mView.getTag()).getIconUrl()));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}

/*
 * Shows news items from DBManager in a grid through NewsCursorAdapter, and downloaded images
 * trigger a redraw of the adapter's rows. On screens above LARGE in landscape, a click fills a
 * description pane on this screen: the clicked cell is highlighted, the news' game icon, date,
 * title and HTML body are loaded, and the get-it and share buttons are wired. On start it also
 * clicks the first NEWS-type item. Otherwise a click opens NewsDescriptionActivity, or the news
 * link in an external viewer when the item has one. The cursor is closed in onDestroy.
 */
package com.welberex.moregames.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberex.core.share.Share;
import com.welberex.core.utils.ImageCache;
import com.welberex.moregames.R;
import com.welberex.moregames.db.DBManager;
import com.welberex.moregames.db.NewsCursorAdapter;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.entities.News;
import com.welberex.moregames.utils.GamesListenerFactory;
import com.welberex.moregames.utils.ImageCacheController;

import java.util.Calendar;

public class NewsActivity extends BaseActivity
{
	private static final String TAG = "Welberex more games: NewsActivity";

	private GridView mGridView;
	private NewsCursorAdapter mNewsCursorAdapter;
	private DBManager mDBManager;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate()...");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		mContext = this;
		mDBManager = DBManager.getInstance(this);
		mGridView = (GridView) findViewById(R.id.gridview);
		((TextView) findViewById(R.id.activity_title)).setText(R.string.news);

		Calendar calendar = Calendar.getInstance();
		// The query takes the current time in milliseconds; the cursor stays open for the
		// adapter's lifetime.
		Cursor cursor = mDBManager.getNewsCursor(calendar.getTimeInMillis());
		
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
		
		// This controller's runnable has no URL, so any finished download makes the whole adapter
		// re-bind its rows with the cached images.
		ImageCacheController imageCacheController = new ImageCacheController(this,
				new ImageAdapterRunnable(), new CacheErrorRunnable());
		mNewsCursorAdapter = new NewsCursorAdapter(this, cursor, true, display.getOrientation(), imageCacheController);
		mGridView.setAdapter(mNewsCursorAdapter);

		// The two-pane mode needs both a size above LARGE and landscape orientation; every other
		// combination uses the click-to-open branch below.
		if (SCREENLAYOUT_SIZE > Configuration.SCREENLAYOUT_SIZE_LARGE && getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_LANDSCAPE) {
			// show the selected news in the description pane
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// background drawing
					for (int i = 0; i < parent.getChildCount(); ++i) {
						parent.getChildAt(i).setBackgroundResource(0);
					}
					view.setBackgroundResource(R.color.middle_grey);

					try {
						// The adapter's row id doubles as the news id in the database.
						News news = mDBManager.getNewsWithId(id);
						GameInfo game = mDBManager.getGameByApkId(news.getGameApkId());

						// Only NEWS items are shown in the pane; any other type opens its link in
						// an external viewer instead.
						if (news.getNewsType() == News.NewsType.NEWS) {
							ImageView iconNews = (ImageView) findViewById(R.id.news_descr_icon);
							TextView dateTV = (TextView) findViewById(R.id.Date);
							TextView titleTV = (TextView) findViewById(R.id.news_descr_title);
							WebView descrTV = (WebView) findViewById(R.id.news_dscr);
							TextView toGameBtn = (TextView) findViewById(R.id.get_it_btn);
							TextView shareBtn = (TextView) findViewById(R.id.shareBtn);
							if (game != null) {
								toGameBtn.setOnClickListener(GamesListenerFactory.getMarketBtnClickListener(mContext,
										game));
								// A new controller per click carries the game's icon URL, so its
								// runnable sets only the pane icon instead of refreshing the grid.
								ImageCacheController iconCacheController =
										new ImageCacheController((BaseActivity) mContext, 
												new ImageAdapterRunnable(game.getIconUrl()), new CacheErrorRunnable());
								String iconURL = game.getIconUrl();
								// A cached icon is shown at once; otherwise it is fetched and set
								// later by the runnable. A null or empty URL skips the icon
								// entirely.
								if ((iconURL != null) && (!iconURL.equals(""))) {
									Bitmap bm = ImageCache.get(iconURL);
									if (bm == null) {
										ImageCache.obtainBitmap(iconURL, iconCacheController, mContext);
									} else {
										iconNews.setImageBitmap(bm);
									}
								}
							}
							shareBtn.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Posting the share to a Handler runs it on a later pass of
									// the message loop rather than inside the click callback.
									Handler h = new Handler();
									h.post(new Runnable() {
		
										@Override
										public void run()
										{
											// When the short description is missing or empty, the
											// news title is shared instead.
											String shDesc = news.getShortDescription();
		
											if (shDesc == null || shDesc.equals(""))
											{
												shDesc = news.getTitle();
											}
		
											Share share = new Share(NewsActivity.this, shDesc);
											share.share();
										}
									});					
								}
							});

							dateTV.setText(news.getPublishDateInStyle());
							titleTV.setText(news.getTitle());
							descrTV.setBackgroundColor(Color.TRANSPARENT);
							// Passing a null base URL renders the stored HTML inline, with a
							// transparent background so the pane behind shows through.
							descrTV.loadDataWithBaseURL(null, news.getFullDescription(), "text/html", "UTF-8", null);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink()));
							startActivity(intent);
						}
					} catch (Exception e) {
						Log.e(TAG, "Problem with NEWS tab", e);
					}
				}
			});

			// fire click on the first news
			if (!mNewsCursorAdapter.isEmpty()) {
				// Scans for the first row whose view tag is the NEWS type, building a fresh view
				// per step. For example, with items [promo, promo, news] the scan stops at
				// position 2.
				int position = 0;
				while (position < mNewsCursorAdapter.getCount()
						&& !mNewsCursorAdapter.getView(position, null, mGridView).getTag().equals(News.NewsType.NEWS)) {
					position++;
				}

				// If the scan ran past the end without a match, no item is clicked and the
				// description pane is hidden.
				if (mNewsCursorAdapter.getCount() > position) {
					mGridView.performItemClick(mNewsCursorAdapter.getView(position, null, mGridView), 
							position, mGridView.getItemIdAtPosition(position));
				} else {
					findViewById(R.id.news_desc_layout).setVisibility(View.INVISIBLE);
				}
			}
		} else {
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					try
					{
						News news = mDBManager.getNewsWithId(id);
						Intent intent;
						// A missing or empty link opens the in-app description screen, which reads
						// the News from the "news" extra; otherwise the link opens in an external
						// viewer.
						if (news.getLink() == null || news.getLink().equalsIgnoreCase(""))
						{
							intent = new Intent(NewsActivity.this, NewsDescriptionActivity.class);
							intent.putExtra("news", news);
						}
						else
						{
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink()));
						}
						startActivity(intent);
					}
					catch(Exception e)
					{
						Log.e(TAG, "Problem with main tab", e);
					}
				}
			});
		}

		initBtns();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop()...");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()...");
		super.onDestroy();
		// The adapter's cursor is closed here because it stays open from onCreate until the
		// activity is destroyed.
		mNewsCursorAdapter.getCursor().close();
	}

	/**
	 * The error dialog is skipped once the activity is finishing, so no dialog is shown for a
	 * closing screen.
	 */
	private class CacheErrorRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if (!NewsActivity.this.isFinishing()) {
				showDialog(INTERNET_ERROR_DIALOG_ID);
			}
		}
	}

	/**
	 * It works in two modes. With no URL it refreshes the whole grid adapter; with a URL it sets
	 * only the description-pane icon, if that view exists in the current layout.
	 */
	private class ImageAdapterRunnable implements Runnable
	{
		String mIconUrl;
		
		public ImageAdapterRunnable(String icon) {
			mIconUrl = icon;
		}
		public ImageAdapterRunnable() {
			mIconUrl = null;
		}
		@Override
		public void run()
		{
			if (mIconUrl == null) {
				mNewsCursorAdapter.notifyDataSetChanged();
			} else {
				ImageView icon = (ImageView) findViewById(R.id.news_descr_icon);
				if (icon != null) {
					icon.setImageBitmap(ImageCache.get(mIconUrl));
					icon.invalidate();
				}
			}
		}
	}

	/**
	 * This screen supplies no retry listener.
	 */
	@Override
	protected View.OnClickListener getRetryBtnListener() {
		return null;
	}
}

/*
 * Shows one news item, passed in as a serializable "news" extra: its date, title, HTML body, and
 * either a banner image or, for NEWS-type items, no banner. It also looks up the item's game to
 * show the game icon and wire the get-it button. One ImageCacheController serves both the icon and
 * banner requests, and its NewsDescriptionRunnable redraws whichever bitmaps the cache now holds.
 * Any failure while loading shows a non-cancelable dialog that closes the screen.
 */
package com.welberex.moregames.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberex.core.share.Share;
import com.welberex.core.utils.ImageCache;
import com.welberex.moregames.R;
import com.welberex.moregames.db.DBManager;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.entities.News;
import com.welberex.moregames.utils.GamesListenerFactory;
import com.welberex.moregames.utils.ImageCacheController;

public class NewsDescriptionActivity extends BaseActivity 
{
	public static final String MIME_TYPE = "text/html";
	public static final String ENCODING = "UTF-8";
	private ImageView mIconView;
	private TextView mDate;
	private TextView mTitle;
	private ImageView mBanner;
	private WebView mWebView;
	private View mShareBtn;
	private View mGetItBtn;

	private News mNews;
	private GameInfo mGame;

	private static final String TAG = "News Description Runnable";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// On screens above LARGE in landscape, NewsActivity shows details in its own pane, so this
		// screen finishes itself. finish does not return early, so the rest of onCreate still
		// runs.
		if (SCREENLAYOUT_SIZE > Configuration.SCREENLAYOUT_SIZE_LARGE && getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_LANDSCAPE) {
			finish();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_description);

		initBtns();
		mIconView = (ImageView)findViewById(R.id.news_descr_icon);

		mDate = (TextView) findViewById(R.id.Date);
		mTitle = (TextView) findViewById(R.id.news_descr_title);
		mBanner = (ImageView) findViewById(R.id.news_banner);
		mWebView = (WebView) findViewById(R.id.news_dscr);		
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mShareBtn = findViewById(R.id.shareBtn);
		mGetItBtn = findViewById(R.id.get_it_btn);
		try
		{
			// If the extra is missing, mNews is null and the next call throws, which leads to the
			// error dialog in the catch block.
			mNews = (News) getIntent().getSerializableExtra("news");
			mDate.setText(mNews.getPublishDateInStyle());
			mTitle.setText(mNews.getTitle());
			String html_news = mNews.getFullDescription();
			mWebView.loadDataWithBaseURL(null, html_news, MIME_TYPE, ENCODING, null);
			// A single controller is shared by the icon and banner requests, so its runnable must
			// check both images.
			ImageCacheController controller = new ImageCacheController(this, new NewsDescriptionRunnable(), new CacheErrorRunnable());

			// The game lookup and icon run only when the layout contains a news_descr_icon view.
			if (mIconView != null)
			{
				// game icon and "get it" button for the news' game
				DBManager manager = DBManager.getInstance(this);
				mGame = manager.getGameByApkId(mNews.getGameApkId());
				if (mGame != null) {
					mGetItBtn.setOnClickListener(GamesListenerFactory.getMarketBtnClickListener(this, mGame));
					Bitmap bm = ImageCache.get(mGame.getIconUrl());
					if (bm != null)
					{
						mIconView.setImageBitmap(bm);
					}
					else
					{
						ImageCache.obtainBitmap(mGame.getIconUrl(), controller, this);
					}	
				}
			}

			// NEWS items hide the banner. Other types show it from the cache at once, or fetch it
			// and let NewsDescriptionRunnable set it later.
			if (mNews.getNewsType() == News.NewsType.NEWS)
			{
				mBanner.setVisibility(View.GONE);
			}
			else
			{
				Bitmap bmap = ImageCache.get(mNews.getBannerUrl());
				if (bmap != null)
				{
					mBanner.setImageBitmap(bmap);
				}
				else
				{
					ImageCache.obtainBitmap(mNews.getBannerUrl(), controller, this);
				}	
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "We have big problems", e);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Error. No items found. Return later.")
			.setCancelable(false)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					NewsDescriptionActivity.this.finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();			
		}

		TextView title = (TextView) findViewById(R.id.activity_title);
		// The shared title bar is blanked, since the news title is shown in the body instead.
		title.setText("");
		
		initSharing();
	}

    /**
     * The share is posted to a Handler and runs after the click returns. It uses the news short
     * description, or the title when the description is null or empty.
     */
    private void initSharing() {
    	
		mShareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Handler h = new Handler();
				h.post(new Runnable() {
	
					@Override
					public void run()
					{
						String shDesc = mNews.getShortDescription();
	
						if (shDesc == null || shDesc.equals(""))
						{
							shDesc = mNews.getTitle();
						}
	
						Share share = new Share(NewsDescriptionActivity.this, shDesc);
						share.share();
					}
				});					
			}
		});
	}

	@Override
	protected View.OnClickListener getRetryBtnListener() {
		return null;
	}

	private class CacheErrorRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if (!NewsDescriptionActivity.this.isFinishing()) {
				showDialog(INTERNET_ERROR_DIALOG_ID);
			}
		}
	}

	private class NewsDescriptionRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// This mirrors onCreate: non-NEWS items request the banner, and every item requests
			// the icon when mGame was found, so either download may be the one that arrived.
			if (mNews.getNewsType() != News.NewsType.NEWS)
			{
				mBanner.setImageBitmap(ImageCache.get(mNews.getBannerUrl()));
			}
			// The cache can return no icon when only the banner has arrived, so the icon view is
			// set only when a bitmap exists.
			Bitmap icon = (mIconView != null && mGame != null) ? ImageCache.get(mGame.getIconUrl()) : null;
			if (icon != null)
			{
				mIconView.setImageBitmap(icon);
			}
		}
	}
}

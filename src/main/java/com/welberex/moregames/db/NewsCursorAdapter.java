/*
 * Binds news cursor rows into one row layout that holds two forms: a text item with a game icon,
 * or a promo banner image. The user_type column picks the form; any value other than the NEWS code
 * shows the banner. Icons and banners come from ImageCache by URL, and every cache miss is handed
 * to the shared CacheController, leaving the image empty until a later bind. Dates are turned from
 * millisecond strings into the News date pattern by getFormatTime.
 */
package com.welberex.moregames.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberex.core.utils.CacheController;
import com.welberex.core.utils.ImageCache;
import com.welberex.moregames.R;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.entities.News;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Cursor adapter for news items and promo banners
 *
 */
public class NewsCursorAdapter extends CursorAdapter {
    /**
     * Initializes class fields
     * @param context - Context
     * @param c - Cursor
     * @param autoRequery - requery on content change
     * @param orientation
     * @param cacheController
     */
    public NewsCursorAdapter(Context context, Cursor c, boolean autoRequery, int orientation,
                             CacheController cacheController) {
        super(context, c, autoRequery);
        mContext = context;

        mCacheController = cacheController;
        this.orientation = orientation;
        // valueDips is already 160 here because field initializers run once super() returns; at a
        // display density of 2.0 this gives 320 pixels.
        valuePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                valueDips, context.getResources().getDisplayMetrics());
    }
    /**
     * Fills a news item or a promo banner
     * @see CursorAdapter
     */
    public void bindView(View view, Context context, Cursor c) {
        TextView date = (TextView) view.findViewById(R.id.date);
        // publish_date holds epoch milliseconds as text; getFormatTime returns the raw text if it
        // isn't a number.
        date.setText(getFormatTime(c.getString(c.getColumnIndex("publish_date"))));
        ImageView promoBanner = (ImageView) view.findViewById(R.id.banner_news);
        ViewGroup newsView = (ViewGroup) view.findViewById(R.id.newsLayout);
        // Only the NEWS code (2) takes this branch; PROMO (1), UNDEFINED (0) and any other value
        // show the banner.
        if (c.getInt(c.getColumnIndex("user_type")) == News.NewsType.NEWS.getCode()) {
            view.setTag(News.NewsType.NEWS);
            // Both visibilities are set on every bind, because a recycled row may last have shown
            // the other form.
            newsView.setVisibility(View.VISIBLE);
            promoBanner.setVisibility(View.GONE);
            ImageView newsIcon = (ImageView) view.findViewById(R.id.news_icon);
            // A recycled row may still show another item's icon.
            newsIcon.setImageDrawable(null);
            String gameApkId = c.getString(c.getColumnIndex("apkId"));
            // Looked up in the database on each bind; with no matching game the icon stays
            // cleared.
            GameInfo gameInfoById = DBManager.getInstance(context).getGameByApkId(gameApkId);
            if (gameInfoById != null) {
                String iconUrl = gameInfoById.getIconUrl();
                // Empty or missing icon URLs are skipped. On a cache miss the request goes to
                // mCacheController, and newsIcon stays empty for now.
                if (iconUrl != null && !iconUrl.equals("")) {
                    Bitmap bitmap = ImageCache.get(iconUrl);
                    if (bitmap == null) {
                        ImageCache.obtainBitmap(iconUrl, mCacheController, mContext);
                    } else {
                        newsIcon.setImageBitmap(bitmap);
                    }
                }
            }

            TextView newsTitle = (TextView) view.findViewById(R.id.news_item_title);
            newsTitle.setText(c.getString(c.getColumnIndex("title")));
            TextView shortDescription = (TextView) view.findViewById(R.id.Text);
            shortDescription.setText(c.getString(c.getColumnIndex("shdc")));
        } else {
            view.setTag(News.NewsType.PROMO);
            newsView.setVisibility(View.GONE);
            promoBanner.setVisibility(View.VISIBLE);
            // Cleared first for the same recycled-row reason as the news icon.
            promoBanner.setImageDrawable(null);
            // The banner column is both the cache key and the URL passed on a miss.
            Bitmap bitmap = ImageCache.get(c.getString(c.getColumnIndex("banner")));
            if (bitmap == null) {
                ImageCache.obtainBitmap(c.getString(c.getColumnIndex("banner")), mCacheController, mContext);
            } else {
                promoBanner.setImageBitmap(bitmap);
            }
        }
    }
    /**
     * Returns the view for a news item
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Only inflates; all content is set in bindView.
        View view = inflater.inflate(R.layout.news_container, null);
        return view;
    }
    /**
     * Returns formatted date 
     * @param time - time
     * @return String
     */
    public String getFormatTime(String time) {
        // Parses the text as epoch milliseconds and formats it with News.mSimpleDateFormat in the
        // default time zone; for example "0" in a UTC zone gives "01.01.70". Any exception, such
        // as on null or non-numeric text, leaves the input returned unchanged.
        DateFormat dateFormat = null;
        Calendar calendar = null;
        try {
            dateFormat = new SimpleDateFormat(News.mSimpleDateFormat);
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(time));
            time = dateFormat.format(calendar.getTime());
        } catch (Exception e) {
        }
        return time;
    }
    protected Context mContext;
    /**
     * Receives every cache-miss request made in bindView.
     */
    private CacheController mCacheController;
    private int orientation;
    private final float valueDips = 160;
    private int valuePixels;

}

/*
 * Shows a list of games as rows built from one item layout and fills whatever title, short
 * description, action button and icon views that layout has. The action button's label, background
 * and click listener come from the game's status, license and price. Icons are read from
 * ImageCache; on a miss a load is requested whose success runnable refreshes the whole list
 * through the mGamesAdapter self-reference, so getView runs again and finds the bitmap. If the
 * load fails, the internet error dialog is shown on the hosting activity.
 */
package com.welberex.moregames.db;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.utils.ImageCache;
import com.welberex.moregames.R;
import com.welberex.moregames.activities.BaseActivity;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.utils.GamesListenerFactory;
import com.welberex.moregames.utils.ImageCacheController;

import java.util.List;

/**
 * Adapter for game list
 *
 */
public class GamesAdapter extends BaseAdapter {
    /**
     * Tag
     */
    private static final String TAG = "GAMES_ADAPTER";
    /**
     * Content
     */
    private List<GameInfo> mGames = null;
    /**
     * Current context
     */
    private BaseActivity mContext = null;
    /**
     * Layout id for list item
     */
    private int mItemLayoutId;
    /**
     * 
     * @param games Games to show
     * @param context Current context
     * @param layoutId - Layout id for list item
     */
    public GamesAdapter(List<GameInfo> games, BaseActivity context, int layoutId) {
        // The list is held by reference, so getCount and getItem read its current contents;
        // changes show once notifyDataSetChanged is called.
        mGames = games;
        mContext = context;
        mItemLayoutId = layoutId;
        // Self-reference read by ImageAdapterRunnable to refresh the list after an icon arrives.
        mGamesAdapter = this;
    }
    /**
     * @see android.widget.BaseAdapter
     */
    public int getCount() {
        return mGames.size();
    }

    /**
     * @see android.widget.BaseAdapter
     */
    public Object getItem(int position) {
        return mGames.get(position);
    }

    /**
     * @see android.widget.BaseAdapter
     */
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a game if the list is reordered.
        return position;
    }
    /**
     * Builds the list item for a game
     * 
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // position must lie in 0..getCount()-1, or List.get throws.
        final GameInfo game = mGames.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row from mItemLayoutId rather than reusing convertView.
        convertView = inflater.inflate(mItemLayoutId, null);
        final ImageView gameTypeIcon = (ImageView) convertView.findViewById(R.id.item_icon);
        final ImageView hitLabel = (ImageView) convertView.findViewById( R.id.item_icon_hit_label );
        TextView gameTitle = (TextView) convertView.findViewById(R.id.item_title);
        TextView gameTypeBut = (TextView) convertView.findViewById(R.id.item_button);
        TextView gameShdsc = (TextView)convertView.findViewById(R.id.item_shdsc);
        // Every view lookup is checked for null, so a layout without one of these ids just skips
        // that part.
        if (gameTitle != null) {
            gameTitle.setText(game.getName());

            // A game the database reports as fresh gets the newest marker as a right-hand
            // drawable; otherwise all compound drawables are cleared.
            if (DBManager.getInstance(mContext).checkGameFresh(game.getApkId())) {
                gameTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.newest, 0);
            } else {
                gameTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

        }
        if (gameShdsc != null) {
            gameShdsc.setText(game.getShortDesciption());
        }
        if (gameTypeBut != null) {
            String name = null;
            int imageResource = 0;
            View.OnClickListener onClickListener = null;
            final Resources resources = mContext.getResources();
            // Installed or updatable games get a play button; otherwise free games get the free
            // label and paid games their price. For example, a paid game whose price is null falls
            // through to the paid string with the arrow background and a market listener.
            if (game.getStatus() == BaseGameInfo.GameStatus.INSTALLED
                    || game.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
                name = resources.getString(R.string.play);
                imageResource = R.drawable.arrow_btn;
                onClickListener = GamesListenerFactory.getPlayBtnClickListener(mContext, game);
            } else if (game.getLicense() == BaseGameInfo.GameLicense.FREE) {
                name = resources.getString(R.string.free);
                imageResource = R.drawable.green_but;
                onClickListener = GamesListenerFactory.getMarketBtnClickListener(mContext, game);
            } else {
                if (game.getPrice() != null) {
                    name = game.getPrice().toString();
                } else {
                    name = resources.getString(R.string.paid);
                }
                imageResource = R.drawable.arrow_btn;
                onClickListener = GamesListenerFactory.getMarketBtnClickListener(mContext, game);
            }
            gameTypeBut.setText(name);
            gameTypeBut.setBackgroundResource(imageResource);
            gameTypeBut.setOnClickListener(onClickListener);
        }
        if (gameTypeIcon != null) {
            gameTypeIcon.setTag(game);
            gameTypeIcon.setOnClickListener(GamesListenerFactory.getStartGameInfoClickListener(mContext, game));

            // On a miss the icon stays empty for this pass; the success runnable triggers
            // notifyDataSetChanged, and the next getView finds the bitmap in the cache.
            final Bitmap bitmap = ImageCache.get(game.getIconUrl());
            if (bitmap == null) {
                ImageCacheController controller = new ImageCacheController(
                        mContext,
                        new ImageAdapterRunnable(position, game.getIconUrl()),
                        new CacheErrorRunnable());
                ImageCache.obtainBitmap(game.getIconUrl(), controller, mContext);
            } else {
                gameTypeIcon.setImageBitmap(bitmap);
                gameTypeIcon.invalidate();
            }
            // Raises the hit label above the icon in their parent so the icon does not cover it.
            if ( hitLabel != null ) {
                hitLabel.bringToFront();
            }
        }

        // The whole row opens the same game info as a tap on the icon.
        convertView.setOnClickListener(GamesListenerFactory.getStartGameInfoClickListener(mContext, game));
        convertView.setTag(game);
        convertView.invalidate();
        return convertView;
    }
    /**
     * Refreshes the list when an icon has been loaded
     *
     */
    private class ImageAdapterRunnable implements Runnable {

        public ImageAdapterRunnable(final int numberOfTab, final String imageUrl) {

        }

        @Override
        public void run() {
            // Rebuilds every visible row, not only the one whose icon loaded.
            mGamesAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Cache error
     *
     */
    protected class CacheErrorRunnable implements Runnable {

        @Override
        public void run() {
            // No dialog is shown for an activity that is already finishing.
            if (!mContext.isFinishing()) {
                mContext.showDialog(BaseActivity.INTERNET_ERROR_DIALOG_ID);
            }
        }
    }

    private GamesAdapter mGamesAdapter;


}

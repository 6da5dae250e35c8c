/*
 * Loads all games from the database and groups them into lists keyed by lower-case tag, plus
 * combined OR categories such as arcade&action. Each group is shown either as a GridView backed by
 * GamesAdapter on screens larger than large, or as one inflated row per game added to a container.
 * On each resume the installed state is refreshed, the tag map rebuilt, old rows cleared, and
 * initLists called, which subclasses extend to inflate their groups. A row shows a title, a
 * play/free/price button, a short description, an icon from the cache or fetched asynchronously,
 * and opens the matching info screen on click.
 */
package com.welberex.moregames.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.entity.Price;
import com.welberex.core.utils.ImageCache;
import com.welberex.core.utils.InstalledGameSaver;
import com.welberex.moregames.R;
import com.welberex.moregames.activities.information.FreeGameInfoActivity;
import com.welberex.moregames.activities.information.InstalledGameInfoActivity;
import com.welberex.moregames.activities.information.PaidGameInfoActivity;
import com.welberex.moregames.db.DBManager;
import com.welberex.moregames.db.GamesAdapter;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.utils.GamesListenerFactory;
import com.welberex.moregames.utils.ImageCacheController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the base class for game list
 */
public abstract class BaseGamesList extends BaseActivity {
    private static final String TAG = "BaseGamesList";

    /**
     * RECOMMENDED_FOR_YOU is a tag key in the tag map, while RECOMMENDED_GAMES is the intent extra
     * name under which that tag's list is passed on.
     */
    public static final String RECOMMENDED_GAMES = "recommended_games";
    public static final String HITS = "hottest";
    public static final String RECOMMENDED_FOR_YOU = "recommendedforyou";
    protected static final String NEW_RELEASES = "new";
    protected static final String INSTALLED = "installed";
    protected static final String HOG = "hog";
    /**
     * Combined keys follow the form first + "&" + second, the same form combineAndTags builds. So
     * ARCADE_ACTION matches the key stored for the pair {"arcade","action"}.
     */
    protected static final String ARCADE_ACTION = "arcade" + "&" + "action";
    protected static final String BRAIN_PUZZLE = "brain" + "&" + "puzzle";
    protected static final String SIM_STRATEGY = "sim" + "&" + "strategy";
    protected static final String QUEST_ADVENTURES = "quest" + "&"
            + "adventures";
    /**
     * Key under which fillTaggedMap stores the full, unfiltered game list.
     */
    protected static final String ALL = "all";

    /**
     * Pairs of lower-case tags; each pair produces one combined category in combineAndTags.
     */
    private List<String[]> combinedTags = new ArrayList<String[]>();

    private DBManager dbManager;
    private Resources mRes;

    /**
     * List containers keyed by tag, filled lazily by inflateGamesList. The icon callback and the
     * category header listeners read it to find their views.
     */
    protected HashMap<String, ViewGroup> mLists;
    /**
     * Replaced by the database list in prepareContent. Each resume passes these objects to
     * InstalledGameSaver.checkIfInstalled and then regroups them.
     */
    protected List<GameInfo> mGames = new ArrayList<GameInfo>();
    // map with lists of tagged games
    public Map<String, List<GameInfo>> mTaggedGamesMap;

    /**
     *  Here we specify combined tags, for example "arcade&action"
     *  This way you can group your games by combined tags, so users 
     *  can see combined categories with all games that contain 
     *  one tag OR another
     */
    public BaseGamesList() {
        combinedTags.add(new String[]{"arcade","action"});
        combinedTags.add(new String[]{"brain","puzzle"});
        combinedTags.add(new String[]{"sim", "strategy"});
        combinedTags.add(new String[]{"quest", "adventures"});
    }
    
    /**
     * Callback for a fetched icon. It holds the tag and row index rather than a view, and finds
     * the row again when it runs.
     */
    private class ImageAdapterRunnable implements Runnable {
        private String mTag;
        private int mPosition;
        private String mUrl;

        public ImageAdapterRunnable(final String tag, final int position,
                final String url) {
            mTag = tag;
            mPosition = position;
            mUrl = url;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Finds the row by child index in the tag's container, which relies on rows having
            // been added in list order from index 0. The bitmap is read from the cache again, so
            // it must already be stored there when this runs.
            final ViewGroup g = mLists.get(mTag);

            final View view = g.getChildAt(mPosition);
            final ImageView imageView = (ImageView) view
                    .findViewById(R.id.games_image);
            if (imageView != null) {
                imageView.setImageBitmap(ImageCache.get(mUrl));
                imageView.invalidate();
            }
        }
    }

    protected class CacheErrorRunnable implements Runnable {
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Skipped while the activity is finishing, so no dialog is shown over a closing
            // screen.
            if (!isFinishing()) {
                showDialog(INTERNET_ERROR_DIALOG_ID);
            }
        }
    }

    /**
     * This method will fill specified map with GameInfo objects that contain specified tags. 
     * If some object has combination of tags (for exmaple). So we have combinations of
     * tags - "arcade&action", "brain&puzzle". And so on. But we can have several tags, such
     * as "family". So in this case we fill many maps: "arcade", "arcade&action", etc.
     * 
     * @param games - List of all the games
     */
    protected void fillTaggedMap(final List<GameInfo> games) {
        // Rebuilt from scratch on each call, so tags from a previous game list do not linger.
        mTaggedGamesMap = new HashMap<String, List<GameInfo>>();
        // ALL holds the same list object that was passed in, not a copy.
        mTaggedGamesMap.put(ALL, games);
        for (GameInfo game : games) {
            for (String tag : game.getTags()) {
                // Lower-casing merges tags that differ only in case: "Arcade" and "arcade" end up
                // in one list, matching the lower-case pairs in combinedTags.
                tag = tag.toLowerCase();
                List<GameInfo> tagList = mTaggedGamesMap.get(tag);
                if (tagList == null) {
                    // The first game with a tag creates that tag's list and later games append to
                    // it, so every list keeps the input order.
                    mTaggedGamesMap.put(tag, new ArrayList<GameInfo>());
                }
                mTaggedGamesMap.get(tag).add(game);
            }
        }
        // Must run after all single-tag lists are collected, because the combined lists are unions
        // of them.
        combineAndTags();
    }

    /**
     * When neither tag of a pair occurs, the union is empty and no key is stored, so lookups of
     * that combined key return null.
     */
    private void combineAndTags() {
        for (String[] tag : combinedTags) {
            List<GameInfo> list;
            List<GameInfo> list2;
            if (mTaggedGamesMap.containsKey(tag[0])) {
                list = new ArrayList<GameInfo>(mTaggedGamesMap.get(tag[0]));
            } else {
                list = new ArrayList<GameInfo>();
            }
            if (mTaggedGamesMap.containsKey(tag[1])) {
                list2 = new ArrayList<GameInfo>(mTaggedGamesMap.get(tag[1]));
            } else {
                list2 = new ArrayList<GameInfo>();
            }
            // This forms an OR-union without duplicates, on copies, so the single-tag lists stay as
            // they are. Example: arcade [A,B] and action [B,C] give list2 = [C] and list = [A,B,C],
            // which is stored under "arcade&action".
            list2.removeAll(list);
            list.addAll(list2);
            if (list.size() > 0) {
                String key = tag[0]+"&"+tag[1];
                // If some game carries a literal tag such as "arcade&action", that list already
                // exists, and the union is appended to it instead of replacing it.
                if (mTaggedGamesMap.get(key) == null) {
                    mTaggedGamesMap.put(key, list);
                } else {
                    mTaggedGamesMap.get(key).addAll(list);
                }
            }
        }
    }

    /**
     * Specific listener for items
     * 
     */
    private final class GamesListItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // prepareListItem attached the game to the row with setTag.
            final GameInfo game = (GameInfo) v.getTag();
            Log.i(TAG, game + " was selected");
            startInfoActivity(game);
        }
    }

    /**
     * Starting Info activity.
     * {@link FreeGameInfoActivity}
     * {@link PaidGameInfoActivity} 
     * {@link InstalledGameInfoActivity}
     * 
     * @param game
     */
    protected void startInfoActivity(final GameInfo game) {
        dbManager = DBManager.getInstance(this);
        Intent intent = null;
        // Branch order decides the screen. An unbilled paid game gets the paid screen even when
        // installed; otherwise installed or updatable games get the installed screen; everything
        // else, including a billed paid game that is not installed, gets the free screen.
        if (game.getLicense() == BaseGameInfo.GameLicense.PAID
                && game.getStatus() != BaseGameInfo.GameStatus.BILLED) {
            intent = new Intent(this, PaidGameInfoActivity.class);
        } else if (game.getStatus() == BaseGameInfo.GameStatus.INSTALLED
                || game.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
            intent = new Intent(this, InstalledGameInfoActivity.class);
        } else {
            intent = new Intent(this, FreeGameInfoActivity.class);
        }
        dbManager.updateGameFlagStatus(game.getApkId());
        // Passes the recommended-for-you list, which is null when no game has that tag. The cast
        // holds because fillTaggedMap stores ArrayList values under tag keys.
        intent.putExtra(RECOMMENDED_GAMES,
                (ArrayList<GameInfo>) mTaggedGamesMap.get(RECOMMENDED_FOR_YOU));
        intent.putExtra("application", game);
        startActivity(intent);
    }

    /**
     * Preparing list item
     * 
     * @param item
     * @param gameItem
     * @param tag
     * @param i
     */
    public void prepareListItem(final GameInfo item, final View gameItem,
            final String tag, final int i) {
        View.OnClickListener clickListener;

        final TextView title = (TextView) gameItem
                .findViewById(R.id.games_title);

        title.setText(item.getName());

        // The green button is the default; the installed and paid branches switch to the arrow
        // drawable.
        int drawableResource = R.drawable.green_but;
        String label;
        final TextView market_price_button = (TextView) gameItem
                .findViewById(R.id.games_price);
        // Installed or updatable state is checked before the license, so an installed paid game
        // shows Play rather than its price.
        if (item.getStatus() == BaseGameInfo.GameStatus.INSTALLED
                || item.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
            label = mRes.getString(R.string.play);
            drawableResource = R.drawable.arrow_btn;
            clickListener = GamesListenerFactory
                    .getPlayBtnClickListener(this, item);
        } else if (item.getLicense() == BaseGameInfo.GameLicense.FREE) {
            label = mRes.getString(R.string.free);
            clickListener = GamesListenerFactory.getMarketBtnClickListener(
                    this, item);
        } else {
            final Price price = item.getPrice();
            // Falls back to the generic paid label when the game has no price.
            if (price != null) {
                label = price.toString();
            } else {
                label = mRes.getString(R.string.paid);
            }
            drawableResource = R.drawable.arrow_btn;
            clickListener = GamesListenerFactory.getMarketBtnClickListener(
                    this, item);
        }

        market_price_button.setText(label);
        market_price_button.setBackgroundResource(drawableResource);
        market_price_button.setOnClickListener(clickListener);

        final TextView shortDsc = (TextView) gameItem
                .findViewById(R.id.games_shdsc);

        shortDsc.setText(item.getShortDesciption());

        final ImageView image = (ImageView) gameItem
                .findViewById(R.id.games_image);

        Bitmap bitmap = ImageCache.get(item.getIconUrl());

        // Cache miss: the icon is requested asynchronously. ImageCacheController gets one runnable
        // that updates row i of this tag's container and one that shows the internet error dialog.
        if (bitmap == null) {
            ImageCacheController imageCtrl = new ImageCacheController(this,
                    new ImageAdapterRunnable(tag, i, item.getIconUrl()),
                    new CacheErrorRunnable());
            ImageCache.obtainBitmap(item.getIconUrl(), imageCtrl, this);
        } else {
            image.setImageBitmap(bitmap);
            image.invalidate();

        }

        final DBManager db = DBManager.getInstance(this);

        // Check and set "New" icon on the title
        if (db.checkGameFresh(item.getApkId())) {
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.newest, 0);
        } else {
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The tag lets GamesListItemClickListener get the game back from the clicked view.
        gameItem.setTag(item);
        gameItem.setOnClickListener(new GamesListItemClickListener());

        gameItem.invalidate();
    }

    /**
     * Preparing data for GamesAdapter
     */
    protected void prepareContent() {
        // Resources are stored here for prepareListItem, so this must run before any row is
        // prepared.
        mRes = getResources();
        mGames = DBManager.getInstance(this).getGames();
    }

    /**
     * Inflating games lists. These lists can be different for Activities, 
     * that reused this class
     * 
     * @param tag
     * @param inflater
     * @param layId
     */
    protected void inflateGamesList(final String tag,
            final LayoutInflater inflater, final int layId) {
        // preparing list container
        ViewGroup gl = mLists.get(tag);
        // Each container is looked up once per tag and cached in mLists, so later resumes reuse
        // the same view.
        if (gl == null) {
            gl = (ViewGroup) findViewById(layId);
            mLists.put(tag, gl);
        }

        // When the tag has no list (for example, no game is tagged arcade or action), the
        // container stays empty.
        final List<GameInfo> list = mTaggedGamesMap.get(tag);

        if (list != null) {
            int i = 0;
            boolean isGrid = false;
            // Only sizes above large, that is xlarge, use a grid. The container must then be a
            // GridView, or the cast fails.
            if (SCREENLAYOUT_SIZE > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                isGrid = true;
            }
            if (isGrid) {
                GridView grid = (GridView) gl;
                GamesAdapter gamesAdapter = new GamesAdapter(list, this,
                        R.layout.games_list_item);
                grid.setAdapter(gamesAdapter);
                grid.setOnItemClickListener(GamesListenerFactory
                        .getStartGameInfoItemClickListener(this, list));
                switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:

                    break;
                case Configuration.ORIENTATION_LANDSCAPE:

                    break;

                }

            } else {
                // Row index i starts at 0 and matches the child position that ImageAdapterRunnable
                // uses when the icon arrives.
                for (GameInfo item : list) {
                    View gameItem = inflater.inflate(R.layout.games_list_item,
                            null);
                    prepareListItem(item, gameItem, tag, i++);
                    gl.addView(gameItem);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before fillTaggedMap, so the regrouped lists carry whatever checkIfInstalled has
        // updated.
        InstalledGameSaver.checkIfInstalled(this, mGames);
        fillTaggedMap(mGames);

        // Clears the previous resume's rows so re-inflating does not duplicate them. On xlarge the
        // containers are GridViews, where AdapterView.removeAllViews throws, and a new adapter is
        // set instead.
        if (mLists != null) {
            for (Map.Entry<String, ViewGroup> entry : mLists.entrySet()) {
                if (SCREENLAYOUT_SIZE != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    entry.getValue().removeAllViews();
                }
            }
        }
        initBtns();
        // Runs last because subclasses read the tag map rebuilt just above.
        initLists();
    }

    protected void initLists() {
        if (mLists == null) {
            mLists = new HashMap<String, ViewGroup>();
        }
    }

    /* (non-Javadoc)
     * @see com.welberex.moregames.activities.BaseActivity#getRetryBtnListener()
     */
    @Override
    protected android.view.View.OnClickListener getRetryBtnListener() {
        // Passing null to setOnClickListener leaves the server error dialog's retry button with no
        // action on list screens.
        return null;
    }

}

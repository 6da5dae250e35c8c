/*
 * Stores more-games news and games in a local SQLite database and answers the freshness queries
 * the module uses. getInstance hands out one instance, whose constructor opens the database once
 * into a static handle that every query and write uses. News rows are matched by title plus
 * publish date and games by apkId, so adding a list updates matching rows and inserts the rest. A
 * news row counts as fresh while unexpired and unread, a game while its new flag holds the text
 * 'true'; getNewsWithId and updateGameFlagStatus clear those marks.
 */
package com.welberex.moregames.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.entity.Price;
import com.welberex.core.exceptions.NoDatabase;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.entities.News;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class DBManager extends SQLiteOpenHelper {

    private static final String TAG = "Welberex more games: DatabaseMng";

    private static DBManager instance;

    /**
     * Opens the database at construction, which runs onCreate the first time the file is created;
     * the schema version is fixed at 1.
     */
    private DBManager(Context context) {
        super(context, DATABASE_NAME, null, 1);
        mDataBase = getReadableDatabase();
    }

    private static final String DATABASE_NAME = "more_games.db";

    /**
     * Static handle shared by all methods; set in the constructor and closed in close().
     */
    private static SQLiteDatabase mDataBase;

    // Database fields for news
    public static final String TABLE_NEWS = "news";
    public static final String NEWS_ID = "_id";
    public static final String NEWS_TITLE = "title";
    public static final String NEWS_PUBLISH_DATE = "publish_date";
    public static final String NEWS_EXPIRES_DATE = "expires_date";

    // News type code (see News.NewsType)
    public static final String NEWS_TYPE = "user_type";
    /**
     * Stays 0 until getNewsWithId loads the row, then becomes 1; fresh-news queries count only
     * rows with 0.
     */
    public static final String NEWS_READ = "read";

    // User type: News
    public static final String NEWS_SHDC = "shdc";
    public static final String NEWS_FLDC = "fldc";
    public static final String NEWS_GAMEAPKID = "apkId";

    // User type: Promo
    public static final String NEWS_BANNER = "banner";
    public static final String NEWS_LINK = "link";

    /**
     * The first caller's context builds the instance, and later calls return it and ignore their
     * own context. The method is synchronized so that concurrent first calls still build only one
     * instance.
     */
    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager(context);
        }
        return instance;
    }

    private static final String TABLE_GAMES = "games";
    private static final String GAMES_ID = "id";
    private static final String GAMES_APK_ID_COLUMN = "apkId";
    private static final String GAMES_SHDSC_COLUMN = "shdsc";
    private static final String GAMES_DSC_COLUMN = "dsc";
    private static final String GAMES_NAME_COLUMN = "name";
    private static final String GAMES_VERSION_COLUMN = "version";
    private static final String GAMES_URL_COLUMN = "url";
    private static final String GAMES_LICENSE_COLUMN = "license";
    private static final String GAMES_ICON_URL_COLUMN = "icon_url";
    private static final String GAMES_DATE_COLUMN = "date";
    private static final String GAMES_SCREENSHOTS_COLUMN = "screenshots";
    private static final String GAMES_COST_COLUMN = "cost";
    private static final String GAMES_SHARETEXT_COLUMN = "sharetext";
    private static final String GAMES_STATUS_COLUMN = "status";
    /**
     * Holds the text 'true' or 'false', not an integer, and every query compares against that
     * text.
     */
    private static final String GAMES_NEW_FLAG_COLUMN = "new";
    private static final String GAMES_TAGS_COLUMN = "tags";

    /**
     * Returns the number of rows deleted.
     */
    public long removeAllNews() {
        return mDataBase.delete(TABLE_NEWS, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "On Create");
        // With 'if not exists', an already present table and its rows are left as they are.
        String newsSqlExec = "create table if not exists " + TABLE_NEWS + "(" + NEWS_ID
                + " integer primary key autoincrement, " + NEWS_TITLE + " text not null, " + NEWS_SHDC
                + " text default null, " + NEWS_GAMEAPKID + " text default null," + NEWS_FLDC
                + " text default null, " + NEWS_PUBLISH_DATE + " integer not null, " + NEWS_EXPIRES_DATE
                + " integer not null, " + NEWS_BANNER + " text default null, " + NEWS_TYPE
                + " integer default 0, " + NEWS_READ + " integer default 0, " + NEWS_LINK
                + " text default null)";
        db.execSQL(newsSqlExec);

        final String gamesSqlExec = "create table if not exists " + TABLE_GAMES + " ("
                + GAMES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + GAMES_APK_ID_COLUMN
                + " TEXT," + GAMES_VERSION_COLUMN + " TEXT," + GAMES_NAME_COLUMN
                + " TEXT," + GAMES_SHDSC_COLUMN + " TEXT," + GAMES_DSC_COLUMN + " TEXT,"
                + GAMES_NEW_FLAG_COLUMN + " TEXT," + GAMES_URL_COLUMN + " TEXT,"
                + GAMES_LICENSE_COLUMN + " TEXT," + GAMES_ICON_URL_COLUMN + " TEXT,"
                + GAMES_DATE_COLUMN + " TEXT," + GAMES_SCREENSHOTS_COLUMN + " TEXT,"
                + GAMES_SHARETEXT_COLUMN + " TEXT," + GAMES_COST_COLUMN + " TEXT,"
                + GAMES_STATUS_COLUMN + " TEXT," + GAMES_TAGS_COLUMN + " TEXT);";

        db.execSQL(gamesSqlExec);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addNewsList(List<News> news) throws NoDatabase {
        if (null != news) {
            Iterator<News> i = news.iterator();
            while (i.hasNext()) {
                ContentValues cv = new ContentValues();
                News item = i.next();

                cv.put(NEWS_TITLE, item.getTitle());

                cv.put(NEWS_GAMEAPKID, item.getGameApkId());
                cv.put(NEWS_SHDC, item.getShortDescription());
                cv.put(NEWS_FLDC, item.getFullDescription());
                cv.put(NEWS_BANNER, item.getBannerUrl());
                cv.put(NEWS_PUBLISH_DATE, item.getPublishDate());
                cv.put(NEWS_EXPIRES_DATE, item.getExpiresDate());
                cv.put(NEWS_TYPE, item.getNewsType().getCode());
                cv.put(NEWS_LINK, item.getLink());

                // A new row starts unread. An existing row is updated without touching the read
                // column, so news already opened stays read across refreshes.
                if (!checkNews(item)) {
                    cv.put(NEWS_READ, 0);
                    mDataBase.insert(TABLE_NEWS, null, cv);
                } else {
                    mDataBase.update(TABLE_NEWS, cv, NEWS_TITLE + "=? AND "
                            + NEWS_PUBLISH_DATE + "=?", new String[] {
                                    String.valueOf(item.getTitle()),
                                    String.valueOf(item.getPublishDate()) });
                }
            }
        }
    }

    public Boolean checkNews(News news) {
        Cursor result = mDataBase.query(TABLE_NEWS, null, NEWS_TITLE + "=? AND "
                + NEWS_PUBLISH_DATE + "=?", new String[] {
                        String.valueOf(news.getTitle()), String.valueOf(news.getPublishDate()) },
                null, null, null);
        // Only whether a first row exists matters; the cursor is closed on both paths.
        if (result.moveToFirst()) {
            result.close();
            return true;
        } else {
            result.close();
            return false;
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public News getNewsWithId(long id) throws NoDatabase {
        News result = null;
        Cursor cursor = mDataBase.query(TABLE_NEWS, null, NEWS_ID + "=" + id, null, null, null,
                null);
        if (cursor.moveToFirst()) {
            result = new News();

            result.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(NEWS_TITLE)));

            result.setGameApkId(cursor.getString(cursor.getColumnIndexOrThrow(NEWS_GAMEAPKID)));
            // Dates are stored as integers but read back as strings.
            result.setPublishDate(cursor.getString(cursor.getColumnIndexOrThrow(NEWS_PUBLISH_DATE)));
            result.setExpiresDate(cursor.getString(cursor.getColumnIndexOrThrow(NEWS_EXPIRES_DATE)));

            // Only the PROMO code gets a banner and link; every other stored code is loaded as
            // NEWS with its two descriptions.
            if (cursor.getInt(cursor.getColumnIndexOrThrow(NEWS_TYPE)) == News.NewsType.PROMO
                    .getCode()) {

                result.setNewsType(News.NewsType.PROMO);
                result.setBannerUrl(cursor.getString(cursor.getColumnIndexOrThrow(NEWS_BANNER)));
                result.setLink(cursor.getString(cursor.getColumnIndexOrThrow(NEWS_LINK)));

            } else {
                result.setNewsType(News.NewsType.NEWS);
                result.setShortDescription(cursor.getString(cursor
                        .getColumnIndexOrThrow(NEWS_SHDC)));
                result.setFullDescription(cursor.getString(cursor
                        .getColumnIndexOrThrow(NEWS_FLDC)));
            }

            // Loading a row marks it read, so it drops out of getFreshNewsCount and
            // checkForNewsUpdates.
            ContentValues cv = new ContentValues();
            cv.put(NEWS_READ, 1);
            mDataBase.update(TABLE_NEWS, cv, NEWS_ID + "=" + id, null);

        }
        cursor.close();
        return result;
    }

    public void updateGameFlagStatus(String apkId) {

        ContentValues cv = new ContentValues();
        // Matches every row with this apkId; an unknown apkId changes nothing.
        cv.put(GAMES_NEW_FLAG_COLUMN, "false");
        mDataBase.update(TABLE_GAMES, cv, GAMES_APK_ID_COLUMN + "=?",
                new String[] { String.valueOf(apkId) });

    }

    /**
     * The caller owns the returned cursor and must close it. For currentDate 1000, a row expiring
     * at 999 is deleted, one at 1000 stays stored but is not returned, and one at 1001 is
     * returned.
     */
    public Cursor getNewsCursor(long currentDate) {
        cleanNews(currentDate);
        return mDataBase.query(TABLE_NEWS, null, NEWS_EXPIRES_DATE + ">" + currentDate, null,
                null, null, null);
    }

    /**
     * True when at least one unexpired, unread news row remains after expired rows are removed.
     */
    public boolean checkForNewsUpdates(long currentTime) throws NoDatabase {
        cleanNews(currentTime);
        boolean result = false;
        Cursor cursor = mDataBase.query(TABLE_NEWS, null, NEWS_EXPIRES_DATE + ">" + currentTime
                + " AND " + NEWS_READ + "=0", null, null, null, null);
        if (cursor.moveToFirst()) {
            result = true;
            cursor.close();
        } else {
            cursor.close();
        }

        return result;

    }

    /**
     * Deletes only rows strictly before currentDate. The numbers are compared as given, so callers
     * must pass the same unit as the stored expires_date values.
     */
    private void cleanNews(long currentDate) {
        mDataBase.delete(TABLE_NEWS, NEWS_EXPIRES_DATE + "<" + currentDate, null);
    }

    public int getFreshNewsCount(long currentTime) {
        cleanNews(currentTime);
        Cursor result = mDataBase.query(TABLE_NEWS, null, NEWS_EXPIRES_DATE + ">" + currentTime
                + " AND " + NEWS_READ + "=0", null, null, null, null);

        // Both branches return the cursor's row count, so an empty result gives 0.
        int count = result.getCount();
        if (count != 0) {
            result.close();
            return count;
        } else {
            result.close();
            return 0;
        }

    }

    public long removeAllGames() {
        return mDataBase.delete(TABLE_GAMES, null, null);
    }

    public void addGamesList(List<GameInfo> gameList) throws NoDatabase {
        // A null list does nothing, and each item is written by its own insert or update.
        if (null != gameList) {
            Iterator<GameInfo> i = gameList.iterator();
            while (i.hasNext()) {
                ContentValues cv = new ContentValues();
                GameInfo item = i.next();
                cv.put(GAMES_APK_ID_COLUMN, item.getApkId());
                cv.put(GAMES_SHDSC_COLUMN, item.getShortDesciption());
                cv.put(GAMES_DSC_COLUMN, item.getDesciption());
                cv.put(GAMES_NAME_COLUMN, item.getName());
                cv.put(GAMES_VERSION_COLUMN, item.getVersion());
                cv.put(GAMES_URL_COLUMN, item.getUrl());
                cv.put(GAMES_LICENSE_COLUMN, item.getLicense().toString());
                cv.put(GAMES_ICON_URL_COLUMN, item.getIconUrl());
                cv.put(GAMES_SHARETEXT_COLUMN, item.getShareText());
                // With no price the cost column is left out: null on insert, unchanged on update.
                if (item.getPrice() != null) {
                    cv.put(GAMES_COST_COLUMN, item.getPrice().toString());
                }
                // Lists are stored with ';' after each item, so [a, b] becomes 'a;b;'.
                cv.put(GAMES_SCREENSHOTS_COLUMN,
                        convertScreenshotsUrlsToString(item.getScreenshots()));

                cv.put(GAMES_TAGS_COLUMN, convertTagsToString(item.getTags()));

                // Status and the new flag are written only on insert. An update keeps the stored
                // status and flag, so a game keeps its fresh state across refreshes.
                if (!checkGame(item)) {

                    // Free games get no status; getGames and getGameByApkId likewise read status
                    // only for non-free licenses.
                    if (item.getLicense() != BaseGameInfo.GameLicense.FREE) {
                        cv.put(GAMES_STATUS_COLUMN, item.getStatus().toString());
                    }

                    cv.put(GAMES_NEW_FLAG_COLUMN, "true");
                    mDataBase.insert(TABLE_GAMES, null, cv);
                } else {
                    mDataBase.update(
                            TABLE_GAMES,
                            cv,
                            GAMES_APK_ID_COLUMN + "=?",
                            new String[] { String.valueOf(item.getApkId()) });
                }
            }

        }
    }

    /**
     * A null list gives null and an empty list gives an empty string; otherwise each tag is
     * followed by ';'.
     */
    private String convertTagsToString(List<String> tags) {
        String result = null;
        if (null != tags) {
            Iterator<String> it = tags.iterator();
            result = "";
            while (it.hasNext()) {
                result += (it.next() + ";");
            }
        }
        return result;
    }

    /**
     * A null input (a null list was saved) gives an empty list. StringTokenizer drops empty
     * tokens, so "a;;b;" yields [a, b].
     */
    private List<String> convertStringToTagsContainer(String tags) {
        StringTokenizer tokenizer = new StringTokenizer(tags == null ? "" : tags, ";");
        List<String> result = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken());
        }
        return result;
    }

    /**
     * Same format as convertTagsToString; convertStringToScreensContainer splits it back.
     */
    private String convertScreenshotsUrlsToString(List<String> scr) {
        String result = null;
        if (null != scr) {
            Iterator<String> it = scr.iterator();
            result = "";
            while (it.hasNext()) {
                result += (it.next() + ";");
            }
        }
        return result;
    }

    /**
     * True when any row has this apkId.
     */
    public Boolean checkGame(GameInfo game) throws NoDatabase {
        Cursor result = mDataBase.query(TABLE_GAMES, null, GAMES_APK_ID_COLUMN + "=?",
                new String[] { String.valueOf(game.getApkId()) }, null, null, null);
        if (result.moveToFirst()) {
            result.close();
            return true;
        } else {
            result.close();
            return false;
        }
    }

    public List<GameInfo> getGames() {
        List<GameInfo> list = new ArrayList<GameInfo>();
        Cursor c = mDataBase.query(TABLE_GAMES, null, null, null, null, null, null);
        try {
            // The cursor starts before the first row, so moveToNext at the top reaches row 0. On
            // an empty table, moveToNext returns false and the first getString throws
            // CursorIndexOutOfBoundsException, which is caught below and leaves the list empty.
            // With two rows, row 0 is read, isLast is false, row 1 is read, isLast is true and the
            // loop ends.
            do {
                c.moveToNext();
                GameInfo g = new GameInfo();
                g.setApkId(c.getString(c.getColumnIndex(GAMES_APK_ID_COLUMN)));
                g.setDesciption(c.getString(c.getColumnIndex(GAMES_DSC_COLUMN)));
                g.setShortDesciption(c.getString(c.getColumnIndex(GAMES_SHDSC_COLUMN)));
                g.setIconUrl(c.getString(c.getColumnIndex(GAMES_ICON_URL_COLUMN)));
                g.setLicense(BaseGameInfo.GameLicense.fromString(c.getString(c
                        .getColumnIndex(GAMES_LICENSE_COLUMN))));
                g.setName(c.getString(c.getColumnIndex(GAMES_NAME_COLUMN)));
                g.setScreenshots(convertStringToScreensContainer(c.getString(c
                        .getColumnIndex(GAMES_SCREENSHOTS_COLUMN))));
                g.setShareText(c.getString(c.getColumnIndex(GAMES_SHARETEXT_COLUMN)));
                // Status and price are read only for non-free games, matching how addGamesList
                // writes status.
                if (g.getLicense() != BaseGameInfo.GameLicense.FREE) {
                    g.setStatus(BaseGameInfo.GameStatus.fromString(c.getString(c
                            .getColumnIndex(GAMES_STATUS_COLUMN))));
                    if (c.getString(c.getColumnIndex(GAMES_COST_COLUMN)) != null) {
                        g.setPrice(convertStringToPrice(c.getString(c
                                .getColumnIndex(GAMES_COST_COLUMN))));
                    }
                }

                g.setTags(convertStringToTagsContainer(c.getString(c
                        .getColumnIndex(GAMES_TAGS_COLUMN))));
                g.setUrl(c.getString(c.getColumnIndex(GAMES_URL_COLUMN)));
                g.setVersion(c.getString(c.getColumnIndex(GAMES_VERSION_COLUMN)));
                list.add(g);
            } while (!c.isLast());
        } catch (CursorIndexOutOfBoundsException e) {
            Log.i(TAG, "Cursor is empty");
        }

        c.close();
        return list;
    }

    /**
     * Builds the game from the first row with this apkId, or returns null if there is none.
     */
    public GameInfo getGameByApkId(String apkId) {
        GameInfo g = null;
        Cursor c = mDataBase.query(TABLE_GAMES, null, GAMES_APK_ID_COLUMN + "=?",
                new String[] { String.valueOf(apkId) }, null, null, null);

        if (c.moveToFirst()) {
            g = new GameInfo();

            g.setApkId(c.getString(c.getColumnIndex(GAMES_APK_ID_COLUMN)));
            g.setDesciption(c.getString(c.getColumnIndex(GAMES_DSC_COLUMN)));
            g.setShortDesciption(c.getString(c.getColumnIndex(GAMES_SHDSC_COLUMN)));
            g.setIconUrl(c.getString(c.getColumnIndex(GAMES_ICON_URL_COLUMN)));
            g.setLicense(BaseGameInfo.GameLicense.fromString(c.getString(c
                    .getColumnIndex(GAMES_LICENSE_COLUMN))));
            g.setName(c.getString(c.getColumnIndex(GAMES_NAME_COLUMN)));
            g.setScreenshots(convertStringToScreensContainer(c.getString(c
                    .getColumnIndex(GAMES_SCREENSHOTS_COLUMN))));
            g.setShareText(c.getString(c.getColumnIndex(GAMES_SHARETEXT_COLUMN)));
            if (g.getLicense() != BaseGameInfo.GameLicense.FREE) {
                g.setStatus(BaseGameInfo.GameStatus.fromString(c.getString(c
                        .getColumnIndex(GAMES_STATUS_COLUMN))));
                if (c.getString(c.getColumnIndex(GAMES_COST_COLUMN)) != null) {
                    g.setPrice(convertStringToPrice(c.getString(c
                            .getColumnIndex(GAMES_COST_COLUMN))));
                }
            }

            g.setTags(convertStringToTagsContainer(c.getString(c
                    .getColumnIndex(GAMES_TAGS_COLUMN))));
            g.setUrl(c.getString(c.getColumnIndex(GAMES_URL_COLUMN)));
            g.setVersion(c.getString(c.getColumnIndex(GAMES_VERSION_COLUMN)));

        }
        c.close();
        return g;
    }

    /**
     * A null value gives an empty list, and empty tokens are dropped, so 'x;y;' gives [x, y].
     */
    private List<String> convertStringToScreensContainer(String screenshots) {
        StringTokenizer tokenizer = new StringTokenizer(screenshots == null ? "" : screenshots, ";");
        List<String> result = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken());
        }
        return result;
    }

    /**
     * Splits on spaces. The first token goes to the Price constructor and the second becomes the
     * currency, so '1.99 USD' passes '1.99' and sets 'USD'. Extra tokens are ignored, and with
     * fewer than two nextToken throws NoSuchElementException.
     */
    public Price convertStringToPrice(String str) {
        StringTokenizer tokenizer = new StringTokenizer(str, " ");
        Price result = new Price(tokenizer.nextToken());
        result.setCurrency(tokenizer.nextToken());
        return result;
    }

    /**
     * True when any game row has its new flag set to 'true'.
     */
    public boolean checkForGamesUpdates() throws NoDatabase {
        boolean result = false;
        Cursor cursor = mDataBase.query(TABLE_GAMES, null, GAMES_NEW_FLAG_COLUMN + "='true'", null,
                null, null, null);
        if (cursor.moveToFirst()) {
            result = true;
            cursor.close();
        } else {
            cursor.close();
        }

        return result;
    }

    /**
     * True only when a row with this apkId exists and is still flagged new.
     */
    public boolean checkGameFresh(String apkId) {
        boolean result = false;
        Cursor cursor = mDataBase.query(TABLE_GAMES, null, GAMES_APK_ID_COLUMN + "=? AND "
                + GAMES_NEW_FLAG_COLUMN + "='true'", new String[] { String.valueOf(apkId) },
                null, null, null);
        if (cursor.moveToFirst()) {
            result = true;
            cursor.close();
            return result;
        } else {
            cursor.close();
            return result;
        }
    }

    public int getFreshGamesCount() {
        Cursor result = mDataBase.query(TABLE_GAMES, null, GAMES_NEW_FLAG_COLUMN + "='true'", null,
                null, null, null);
        // Counts rows flagged new; both branches return that count, so none gives 0.
        int count = result.getCount();
        if (count != 0) {
            result.close();
            return count;
        } else {
            result.close();
            return 0;
        }
    }

    @Override
    public synchronized void close() {
        // Closes the shared static handle before the helper's own close.
        if (mDataBase != null)
            mDataBase.close();
        super.close();
    }

}

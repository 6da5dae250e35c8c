package com.welberex.moregames.entities;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The description of news object.
 *
 *
 */
public class News  implements Serializable {
    /**
     * Keep this value unchanged so previously serialized News objects can still be read.
     */
    private static final long serialVersionUID = 7941442512768153270L;
    /**
     * Format of date
     */
    public static final String mSimpleDateFormat = "MM.dd.yy";
    /**
     * NewsType
     *
     */
    public enum NewsType {
        /**
         * PROMO
         */
        PROMO(1),
        /**
         * NEWS
         */
        NEWS(2),
        /**
         * UNDEFINED
         */
        UNDEFINED(0);
        /**
         * Defines code of NewType
         */
        private int code;
        /**
         * Initialize class field
         * @param value - field value
         */
        private NewsType(int value) {
            code = value;
        }
        /**
         * Returns value of code
         * @return value - field value
         */
        public int getCode() {
            // NewsCursorAdapter compares this code with the user_type column, so the numbers must
            // stay as they are.
            return code;
        }
        /**
         * Returns value of NewsType
         * @param str - value of news type(news, promo)
         * @return value of NewsType
         * PROMO -- for str "promo"
         * NEWS -- for str "news"
         * UNDEFINED -- in other cases
         */
        public static NewsType fromString(String str) {
            // A null str throws NullPointerException. The match ignores case, so "PROMO" also
            // gives PROMO.
            if (str.equalsIgnoreCase("promo")) {
                return PROMO;
            } else if (str.equalsIgnoreCase("news")) {
                return NEWS;
            } else {
                return UNDEFINED;
            }
        }
        /**
         * Return value of NewsType
         * @param value - value of news type(1,2)
         * @return value of NewsType
         * PROMO -- for value 1
         * NEWS -- for value 2
         * UNDEFINED -- in other cases
         */
        public static NewsType fromInt(int value) {
            // Keep this in step with the codes given to the constants above.
            if (value == 1) {
                return PROMO;
            } else if (value == 2) {
                return NEWS;
            } else {
                return UNDEFINED;
            }
        }
    }
    /**
     * Title of news
     */
    private String mTitle;
    /**
     * Short description of news
     */
    private String mShortDescription;
    /**
     * Full description of news
     */
    private String mFullDescription;
    /**
     * Banner url
     */
    private String mBannerUrl;
    /**
     * Type of news
     */
    private NewsType mNewsType;
    /**
     * ApkId of game
     */
    private String mGameApkId;
    /**
     * Publish date
     */
    private String mPublishDate;
    /**
     * Expire date
     */
    private String mExpiresDate;
    /**
     * Defines current link
     */
    private String mLink;
    /**
     * Initialize class fields
     */
    public News() {
        // These three start as "" so their getters never return null unless set to null. Title,
        // link, type and dates start as null.
        mBannerUrl = "";
        mShortDescription = "";
        mFullDescription = "";
    }
    /**
     * Returns title
     */
    public String getTitle() {
        return mTitle;
    }
    /**
     * Returns apkId
     */
    public String getGameApkId() {
        return mGameApkId;
    }
    /**
     * Returns short description
     */
    public String getShortDescription() {
        return mShortDescription;
    }
    /**
     * Returns full description
     */
    public String getFullDescription() {
        return mFullDescription;
    }
    /**
     * Returns banner url
     */
    public String getBannerUrl() {
        return mBannerUrl;
    }
    /**
     * Return news type
     */
    public NewsType getNewsType() {
        return mNewsType;
    }
    /**
     * Returns publish date
     */
    public String getPublishDate() {
        return mPublishDate;
    }
    public String getPublishDateInStyle() {
        // This falls back to the stored string, including the "000" added by the setter.
        String result = mPublishDate;
        try {
            DateFormat dateFormat = null;
            Calendar calendar = null;
            dateFormat = new SimpleDateFormat(News.mSimpleDateFormat);
            calendar = Calendar.getInstance();
            // The setter appended "000", and dividing by 1000 removes it again. For example,
            // setPublishDate("1300000000") stores "1300000000000", and 1300000000 is passed here.
            calendar.setTimeInMillis(Long.parseLong(mPublishDate)/1000);
            result = dateFormat.format(calendar.getTime());
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * Returns expire date
     */
    public String getExpiresDate() {
        return mExpiresDate;
    }
    public String getExpiresDateInStyle() {
        String result = mExpiresDate;
        try {
            DateFormat dateFormat = null;
            Calendar calendar = null;
            dateFormat = new SimpleDateFormat(News.mSimpleDateFormat);
            calendar = Calendar.getInstance();
            // Same conversion as in getPublishDateInStyle: the stored value divided by 1000.
            calendar.setTimeInMillis(Long.parseLong(mExpiresDate)/1000);
            result = dateFormat.format(calendar.getTime());
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * Sets title
     * @param title
     */
    public void setTitle(String title) {
        mTitle = title;
    }
    /**
     * Sets apkId
     * @param id - apkId
     */
    public void setGameApkId(String id) {
        mGameApkId = id;
    }
    /**
     * Sets short description
     * @param desc - short description
     */
    public void setShortDescription(String desc) {
        mShortDescription = desc;
    }
    /**
     * Sets full description
     * @param desc - full description
     */
    public void setFullDescription(String desc) {
        mFullDescription = desc;
    }
    /**
     * Sets banner url
     * @param bannerUrl - banner url
     */
    public void setBannerUrl(String bannerUrl) {
        mBannerUrl = bannerUrl;
    }
    /**
     * Sets news type
     * @param type - news type
     */
    public void setNewsType(NewsType type) {
        mNewsType = type;
    }
    /**
     * Sets publish date
     * @param date - publish date
     */
    public void setPublishDate(String date) {
        // This appends text rather than multiplying. "1300000000" becomes "1300000000000", and
        // null becomes "null000", which the InStyle getters cannot parse.
        mPublishDate = date + "000";
    }
    /**
     * Sets expires date
     * @param date - expire date
     */
    public void setExpiresDate(String date) {
        // Same text append as setPublishDate.
        mExpiresDate = date + "000";
    }
    /**
     * Returns link
     */
    public String getLink() {
        return mLink;
    }
    /**
     * Sets link
     */
    public void setLink(String link) {
        mLink = link;
    }
}

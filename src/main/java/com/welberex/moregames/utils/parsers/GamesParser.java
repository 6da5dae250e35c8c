/*
 * SAX handler that builds a list of GameInfo from a games XML feed. startElement opens a new list
 * at games, a new GameInfo at game and a new screenshot list at screenshots. characters appends
 * all text to one shared buffer. endElement copies the trimmed buffer into the current game for
 * each recognised leaf element and then clears it. A game joins the list when its closing tag
 * arrives, and getGamesContainer returns the list after parsing.
 */
package com.welberex.moregames.utils.parsers;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.entity.Price;
import com.welberex.moregames.entities.GameInfo;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * This class implements parsing logic for XML.
 * </p>
 *
 */
public class GamesParser extends DefaultHandler {

    private static final String TAG_GAMES = "games";
    private static final String TAG_GAME = "game";
    private static final String TAG_ID = "id";
    private static final String TAG_APK_ID = "apkid";
    private static final String TAG_NAME = "name";
    private static final String TAG_DSC = "dsc";
    private static final String TAG_SHDSC = "shdsc";
    private static final String TAG_ICON = "icon";
    private static final String TAG_URL = "url";
    private static final String TAG_CREATED = "created";
    private static final String TAG_STATUS = "status";
    private static final String TAG_PRICE = "price";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_SCREENSHOTS = "screenshots";
    private static final String TAG_SCREENSHOT = "screenshot";
    private static final String TAG_TAGS = "tags";
    private static final String TAG_VERSION = "version";
    private static final String TAG_LICENSE = "license";
    private static final String TAG_SHARETEXT = "sharetext";

    /**
     * Null until a games element starts, so getGamesContainer returns null for a feed without one.
     */
    private ArrayList<GameInfo> gameInfoList;
    private GameInfo gameInfo;
    /**
     * Only recognised leaf elements clear this buffer, so whitespace between tags builds up until
     * the next leaf and is removed by trim.
     */
    private StringBuilder sb = new StringBuilder();
    private ArrayList<String> screenList;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (qName.equalsIgnoreCase(TAG_GAMES)) {
            gameInfoList = new ArrayList<GameInfo>();
        } else if (qName.equalsIgnoreCase(TAG_GAME)) {
            gameInfo = new GameInfo();
        } else if (qName.equalsIgnoreCase(TAG_SCREENSHOTS)) {
            screenList = new ArrayList<String>();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equalsIgnoreCase(TAG_GAME)) {
            gameInfoList.add(gameInfo);
        } else if (qName.equalsIgnoreCase(TAG_ID)) {
            // The id text is dropped; clearing the buffer keeps it out of the next field.
            sb.setLength(0);
        } else if (qName.equalsIgnoreCase(TAG_APK_ID)) {
            gameInfo.setApkId(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.equalsIgnoreCase(TAG_URL)) {
            gameInfo.setUrl(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.equals(TAG_NAME)) {
            gameInfo.setName(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.equals(TAG_VERSION)) {
            gameInfo.setVersion(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.equals(TAG_LICENSE)) {
            gameInfo.setLicense(BaseGameInfo.GameLicense.fromString(sb.toString().trim()));
            sb.setLength(0);
        } else if (qName.endsWith(TAG_LICENSE)) {
            gameInfo.setIconUrl(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.endsWith(TAG_TAGS)) {
            gameInfo.setTags(obtainTags(sb.toString().trim()));
            sb.setLength(0);
        } else if (qName.endsWith(TAG_CREATED)) {
            // java.sql.Date.valueOf needs yyyy-[m]m-[d]d text and throws IllegalArgumentException
            // for anything else, which ends the parse.
            gameInfo.setCreated(Date.valueOf(sb.toString().trim()));
            sb.setLength(0);
        } else if (qName.endsWith(TAG_SHDSC)) {
            gameInfo.setShortDesciption(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.endsWith(TAG_DSC)) {
            gameInfo.setDesciption(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.endsWith(TAG_SHARETEXT)) {
            gameInfo.setShareText(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.endsWith(TAG_PRICE)) {
            gameInfo.setPrice(new Price(sb.toString().trim()));
            sb.setLength(0);
        } else if (qName.endsWith(TAG_CURRENCY)) {
            // Sets the currency on the Price built from the price element, so price must come
            // before currency within a game.
            gameInfo.getPrice().setCurrency(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.endsWith(TAG_SCREENSHOTS)) {
            // Attaches the list built since screenshots opened; the buffer is not cleared here.
            gameInfo.setScreenshots(screenList);
        } else if (qName.endsWith(TAG_STATUS)) {
            gameInfo.setStatus(BaseGameInfo.GameStatus.fromString(sb.toString().trim()));
            sb.setLength(0);
        } else if (qName.endsWith(TAG_SCREENSHOT)) {
            screenList.add(sb.toString().trim());
            sb.setLength(0);
        } else if (qName.endsWith(TAG_ICON)) {
            gameInfo.setIconUrl(sb.toString().trim());
            sb.setLength(0);
        }
    }

    /**
     * Splits on commas, skips empty pieces and does not trim each token, so "puzzle, kids,,arcade"
     * gives "puzzle", " kids" and "arcade".
     */
    private List<String> obtainTags(String tag) {
        String tagString = tag.trim();
        List<String> tagList = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(tagString, ",");
        while (st.hasMoreTokens()) {
            tagList.add(st.nextToken());
        }

        return tagList;
    }

    public ArrayList<GameInfo> getGamesContainer() {
        return gameInfoList;
    }
}

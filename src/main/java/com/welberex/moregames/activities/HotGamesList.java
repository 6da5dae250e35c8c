/*
 * Shows the "hot" tab, built from the game lists that mTaggedGamesMap keeps under each tag.
 * initLists picks one of two layouts by screen size. On screens above LARGE it fills grids for
 * recommended games and new releases, and builds one row per hits game in a scroll container. On
 * smaller screens it features the first hits game and the first new release in their own panels
 * and requests their icons through ImageCache; cacheSuccess draws the icons once a download
 * finishes. Click handlers open a game's info screen, or a SimpleGameList filtered by one tag.
 */
package com.welberex.moregames.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberex.core.utils.ImageCache;
import com.welberex.moregames.R;
import com.welberex.moregames.db.GamesAdapter;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.utils.ImageCacheController;

import java.util.List;

public class HotGamesList extends BaseGamesList
{
	/**
	 * Set only by assembleHits to the first HITS game; it stays null until then, and also when
	 * that list is missing or empty.
	 */
	private GameInfo hitsGame;
	private GameInfo newGame;
	
	/**
	 * Runs after any icon request made through cacheController finishes. One controller serves
	 * both featured panels, so it redraws both icons from the cache, and the null checks skip a
	 * panel whose game was never set.
	 */
	private Runnable cacheSuccess = new Runnable() {
		@Override
		public void run()
		{
			ImageView iconHits = (ImageView) findViewById(R.id.hits_game_image);
			ImageView iconNew = (ImageView) findViewById(R.id.new_game_image);
			
			if (hitsGame != null)
			{
				iconHits.setImageBitmap(ImageCache.get(hitsGame.getIconUrl()));
			}
			if (newGame != null)
			{
				iconNew.setImageBitmap(ImageCache.get(newGame.getIconUrl()));
			}
		}
	};		
	
	/**
	 * Shared by both featured-icon requests, so each successful download runs cacheSuccess and
	 * each failure runs CacheErrorRunnable.
	 */
	private ImageCacheController cacheController = new ImageCacheController(
			this, cacheSuccess, new CacheErrorRunnable());

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_games_list);
		prepareContent();
		
		((TextView) findViewById(R.id.activity_title)).setText(R.string.hot);
	}
	
	@Override
	protected void initLists() {
		super.initLists();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Only sizes strictly above LARGE, such as XLARGE, get the grid layout; LARGE itself uses
		// the featured panels.
		if (SCREENLAYOUT_SIZE > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			inflateGamesList(RECOMMENDED_FOR_YOU, inflater, R.id.recommended_grid);
			inflateGamesList(NEW_RELEASES, inflater, R.id.new_releases_grid);
			
			List<GameInfo> taggedGames = mTaggedGamesMap.get(HITS);
			if (taggedGames != null) {
				GamesAdapter ga = new GamesAdapter(taggedGames, this, R.layout.hits_item);
				ViewGroup llContainer = (ViewGroup) findViewById(R.id.hits_scroll);
				// Clearing first keeps a repeated initLists from adding duplicate rows to the
				// container.
				llContainer.removeAllViews();
				for (int i = 0; i < taggedGames.size(); ++i) {
					// Each row is built straight from the adapter with no recycled view or parent.
					// A separate observer per row lets an adapter change refresh every row's icon,
					// and the observer relies on the row's tag holding its GameInfo.
					View tmpView = ga.getView(i, null, null);
					llContainer.addView(tmpView);
					ga.registerDataSetObserver(new GamesDataSetObserver(tmpView));
				}
			}
		} else {
			assembleHits();
			assembleNew();
			inflateGamesList(RECOMMENDED_FOR_YOU, inflater, R.id.recommended_list); // the place for 'Recomended for you' games
		}
	}
	
	private void assembleNew()
	{
		ViewGroup newLayout = (ViewGroup) findViewById(R.id.new_layout);
		
		// get(0) is reached only for a non-empty list; otherwise the panel is set to GONE so it
		// takes no space.
		if (mTaggedGamesMap.get(NEW_RELEASES) != null
				&& mTaggedGamesMap.get(NEW_RELEASES).size() > 0)
		{
			newLayout.setVisibility(View.VISIBLE);
			newGame = mTaggedGamesMap.get(NEW_RELEASES).get(0);
			
			((TextView) findViewById(R.id.new_games_title)).setText(newGame.getName());
			((TextView) findViewById(R.id.new_games_shdsc)).setText(newGame.getShortDesciption());
			
			// The icon arrives asynchronously through cacheController, which then runs
			// cacheSuccess to set it.
			ImageCache.obtainBitmap(newGame.getIconUrl(), cacheController, this);
		}
		else
			newLayout.setVisibility(View.GONE);
	}
	
	private void assembleHits()
	{
		ViewGroup hitsLayout = (ViewGroup) findViewById(R.id.hits_layout);

		if (mTaggedGamesMap.get(HITS) != null
				&& mTaggedGamesMap.get(HITS).size() > 0)
		{
		
			hitsLayout.setVisibility(View.VISIBLE);
			hitsGame = mTaggedGamesMap.get(HITS).get(0);

			((TextView) findViewById(R.id.hits_games_title)).setText(hitsGame.getName());
			((TextView) findViewById(R.id.hits_games_shdsc)).setText(hitsGame.getShortDesciption());
			
			ImageCache.obtainBitmap(hitsGame.getIconUrl(), cacheController, this);
		}
		else
			hitsLayout.setVisibility(View.GONE);
	}



	public void onHitGameClicked(View v)
	{
		startInfoActivity(hitsGame);
	}
	
	/**
	 * SimpleGameList reads these two extras to choose which tagged list to show and what title to
	 * display.
	 */
	public void onMoreHitsClicked(View v)
	{
		Intent	intent = new Intent(this, SimpleGameList.class);
		intent.putExtra(SimpleGameList.TAG_TO_SHOW, HITS);
		intent.putExtra(SimpleGameList.TITLE_GAME_LIST, getString(R.string.hits));
		startActivity(intent);
	}
	
	public void onMoreReleasesClicked(View v)
	{
		Intent	intent = new Intent(this, SimpleGameList.class);
		intent.putExtra(SimpleGameList.TAG_TO_SHOW, NEW_RELEASES);
		intent.putExtra(SimpleGameList.TITLE_GAME_LIST, getString(R.string.new_releases));
		startActivity(intent);
	}
	
	public void onNewGameClicked(View v)
	{
		startInfoActivity(newGame);
	}
	
	/**
	 * Bound to one row built in initLists. onChanged re-reads the icon from ImageCache using the
	 * GameInfo stored in that row's tag.
	 */
	private class GamesDataSetObserver extends DataSetObserver {
		private final View mView;

		public GamesDataSetObserver(View view) {
			mView = view;
		}

		@Override
		public void onChanged() {
			((ImageView) mView.findViewById(R.id.item_icon)).setImageBitmap(
					ImageCache.get(((GameInfo) mView.getTag()).getIconUrl()));
		}
		
	}
}

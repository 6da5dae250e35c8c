/*
 * Hosts the four top-level screens as tabs, and each tab's content is an activity started by an
 * intent. placeTab inflates a shared indicator layout, labels it with a localized string chosen by
 * the tab's tag, and adds the tab. After all tabs are added, onCreate selects the starting tab
 * from the TARGET_TAB extra.
 */
package com.welberex.moregames.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.welberex.moregames.R;

public class MoreGamesTabActivity extends TabActivity
{
	
	/**
	 * Intent extra naming the tab to show at start.
	 * The value is one of the *_TAB_INDEX constants, e.g.:</br>
	 *
	 * Intent intent = new Intent(Context, MoreGamesTabActivity.class);</br>
	 * intent.putExtra(MoreGamesTabActivity.TARGET_TAB, 0);</br>
	 * 
	 * If the extra is not specified, the first tab is shown.
	 */
	public static final String TARGET_TAB = "target_tab";
	
	/**
	 * Tag strings identify tabs inside TabHost and select the label in placeTab; the user sees the
	 * resource strings, not these.
	 */
	public static final String HOT_TAB_TAG = "Hot";
	public static final String GAMES_TAB_TAG = "All games";
	public static final String NEWS_TAB_TAG = "News";
	public static final String MY_TAB_TAG = "My games";
	
	/**
	 * These indices match the order of the placeTab calls in onCreate, so reordering those calls
	 * changes which screen each index opens.
	 */
	public static final int HOT_TAB_INDEX = 0;
	public static final int GAMES_TAB_INDEX = 1;
	public static final int NEWS_TAB_INDEX = 2;
	public static final int MY_TAB_INDEX = 3;
	
	private LayoutInflater mLayoutInflater;
	private Resources mRes;
	private TabHost mTabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_host_layout);
		
		mLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTabHost = getTabHost();
		mRes = getResources();
		
		// The listener is empty, so a tab change triggers nothing beyond TabHost's own switching.
		TabHost.OnTabChangeListener changeListener = new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tag)
			{
				
			}
		};
		
		mTabHost.setOnTabChangedListener(changeListener);
		
		placeTab(HOT_TAB_TAG, HotGamesList.class, R.layout.tab_indicator_layout);
		placeTab(GAMES_TAB_TAG, GamesListActivity.class, R.layout.tab_indicator_layout);
		placeTab(NEWS_TAB_TAG, NewsActivity.class, R.layout.tab_indicator_layout);
		placeTab(MY_TAB_TAG, MyGamesListActivity.class, R.layout.tab_indicator_layout);
		
		// With no extra, the default 0 selects the Hot tab.
		int targetTab = getIntent().getIntExtra(TARGET_TAB, 0);
		mTabHost.setCurrentTab(targetTab);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * The tag both names the TabSpec and picks the label text; a tag matching none of the four
	 * constants gets an empty label.
	 */
	private void placeTab(String tag, Class<?> intentActivity, int tabsLayout)
	{
		Intent tabIntent = new Intent().setClass(this, intentActivity);
		
		// Each call inflates a fresh indicator view, because one view cannot serve as the
		// indicator of several tabs.
		View tmpLayout = mLayoutInflater.inflate(tabsLayout, null);
		TextView title = (TextView) tmpLayout.findViewById(R.id.text);
		String name;
		if (tag.equals(HOT_TAB_TAG))
		{
			name = mRes.getString(R.string.hot);
		}
		else if (tag.equals(GAMES_TAB_TAG))
		{
			name = mRes.getString(R.string.games);
		}
		else if (tag.equals(NEWS_TAB_TAG))
		{
			name = mRes.getString(R.string.news);
		}
		else if (tag.equals(MY_TAB_TAG))
		{
			name = mRes.getString(R.string.my_games);
		}
		else
		{
			name = "";
		}
		title.setText(name);
		
		TabHost.TabSpec tab = mTabHost.newTabSpec(tag).setIndicator(tmpLayout).setContent(tabIntent);
		
		mTabHost.addTab(tab);
	}
	
}

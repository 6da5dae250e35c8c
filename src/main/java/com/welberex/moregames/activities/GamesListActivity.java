/*
 * Shows the main games screen: four collapsible sections for the combined categories plus an
 * all-games section, with a game count for each category. onCreate sets the layout, title and
 * content and wires the category headers. Each resume then calls initLists, which fills grids on
 * xlarge screens or lists otherwise and writes the counts. Clicking a header shows or hides that
 * category's container.
 */
package com.welberex.moregames.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welberex.moregames.R;

public class GamesListActivity extends BaseGamesList {
    public static final String TAG = "GamesListActivity";

    /**
     * Header listener bound to one tag. It looks the container up in mLists at click time, so it
     * only works once initLists has registered that tag.
     */
    private final class OnCategoryBtnClickListener implements
            View.OnClickListener {
        private String mTag;

        public OnCategoryBtnClickListener(final String tag) {
            mTag = tag;
        }

        @Override
        public void onClick(final View view) {
            final ViewGroup g = mLists.get(mTag);
            // Collapsing the section enables the expander view and expanding it disables it, so
            // the expander's enabled state tracks the section state.
            if (g.getVisibility() == View.VISIBLE) {
                g.setVisibility(View.GONE);
                view.findViewById(R.id.expander).setEnabled(true);
            } else {
                g.setVisibility(View.VISIBLE);
                view.findViewById(R.id.expander).setEnabled(false);
            }
        }
    }

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart().
     * 
     * @param savedInstanceState
     *            Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before prepareContent, because initCategoryBtns looks up the
        // category headers in it.
        setContentView(R.layout.games_list);
        final TextView title = (TextView) findViewById(R.id.activity_title);
        title.setText(R.string.games);
        prepareContent();
    }

    /**
     * init category buttons
     */
    private void initCategoryBtns() {
        View.OnClickListener clickListener;

        clickListener = new OnCategoryBtnClickListener(ARCADE_ACTION);
        final View actionCat = findViewById(R.id.arcade_and_action_category);
        actionCat.setOnClickListener(clickListener);

        clickListener = new OnCategoryBtnClickListener(BRAIN_PUZZLE);
        final View puzzleCat = findViewById(R.id.brain_and_puzzle_category);
        puzzleCat.setOnClickListener(clickListener);

        clickListener = new OnCategoryBtnClickListener(SIM_STRATEGY);
        final View strategyCat = findViewById(R.id.sim_and_strategy_category);
        strategyCat.setOnClickListener(clickListener);

        clickListener = new OnCategoryBtnClickListener(QUEST_ADVENTURES);
        final View adventureCat = findViewById(R.id.quest_and_adventures_category);
        adventureCat.setOnClickListener(clickListener);
    }

    /**
     * creating game list objects on the screen depending on it's size init
     * lists and list adapters
     */
    @Override
    protected void initLists() {
        super.initLists();
        final LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Uses the same size test as inflateGamesList, so the grid IDs are passed exactly when
        // that method casts the container to GridView.
        if (SCREENLAYOUT_SIZE > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            inflateGamesList(ARCADE_ACTION, inflater, R.id.arcade_and_action_grid);
            inflateGamesList(BRAIN_PUZZLE, inflater,
                    R.id.brain_and_puzzle_grid);
            inflateGamesList(SIM_STRATEGY, inflater,
                    R.id.sim_and_strategy_grid);
            inflateGamesList(QUEST_ADVENTURES, inflater,
                    R.id.quest_and_adventures_grid);
            inflateGamesList(ALL, inflater, R.id.all_games_grid);
        } else {
            inflateGamesList(ARCADE_ACTION, inflater,
                    R.id.arcade_and_action_list);
            inflateGamesList(BRAIN_PUZZLE, inflater,
                    R.id.brain_and_puzzle_list);
            inflateGamesList(SIM_STRATEGY, inflater,
                    R.id.sim_and_strategy_list);
            inflateGamesList(QUEST_ADVENTURES, inflater,
                    R.id.quest_and_adventures_list);
            inflateGamesList(ALL, inflater, R.id.all_games_list);
        }

        // Counts come from the tag map rebuilt in onResume, so they match the rows just inflated.
        setCounter(ARCADE_ACTION, R.id.count_arcade_action);
        setCounter(BRAIN_PUZZLE, R.id.count_brain_puzzle);
        setCounter(SIM_STRATEGY, R.id.count_sim_strategy);
        setCounter(QUEST_ADVENTURES, R.id.count_quest_adventures);
    }

    private void setCounter(String tag, int resourceId) {
        final TextView cnt = (TextView) findViewById(resourceId);
        // A category with no games has no entry, so its counter keeps whatever text the layout
        // gives it.
        if (mTaggedGamesMap.get(tag) != null) {
            cnt.setText(Integer.toString(mTaggedGamesMap.get(tag).size()));
        }
    }

    @Override
    protected void prepareContent() {
        // Calls super first so mRes and mGames are set, then wires the category headers.
        super.prepareContent();
        initCategoryBtns();
    }

}

package com.dalteria.myreader.core;

import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.Set;

/**
 * The page behind a TimelineRecyclerViewAdapter: its selection state, its list and what a row
 * click or an offline request does.
 */
public interface ITimelineProvider {

    /**
     * The running multi-select mode, or null when none is active.
     */
    ActionMode getActionMode();

    /**
     * Selected adapter positions.
     */
    Set<Integer> getPositionSet();

    /**
     * Toggles the row at position in the selection.
     */
    void addOrRemove(View view, int position);

    /**
     * Returns true when the click was handled; false lets the adapter open the row's url.
     */
    boolean onClick(View view, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position);

    boolean startOfflineTask(Map<String, String> itemValueMap, int position);

    RecyclerView getRecyclerView();

    void refreshAdapter(String query);
}

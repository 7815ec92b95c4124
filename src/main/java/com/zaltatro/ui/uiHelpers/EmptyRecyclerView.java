/*
 * RecyclerView that shows an alternate view instead of itself while its adapter is missing or has
 * no items. setAdapter moves a single observer from the old adapter to the new one, and that
 * observer rechecks visibility after full changes, insertions and removals. The check does nothing
 * until setEmptyView has supplied a view, and setEmptyView applies it right away.
 */
package com.zaltatro.ui.uiHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * EmptyRecyclerView
 *
 * Allows alternate layout shown when RectyclerView is empty
 * Will show alternate view eg. No zone setup page when RecyclerView is empty
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    /**
     * A single instance follows whichever adapter is current; moves and item updates are not
     * observed, since they do not change the count.
     */
    final RecyclerView.AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            notifyEmptyViewChanged(EmptyRecyclerView.this);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            notifyEmptyViewChanged(EmptyRecyclerView.this);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            notifyEmptyViewChanged(EmptyRecyclerView.this);
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    static void notifyEmptyViewChanged(EmptyRecyclerView view) {
        view.updateEmptyViewVisibility();
    }

    private void updateEmptyViewVisibility() {
        if (emptyView != null) {
            // A null adapter is treated like an empty one: 0 items shows the empty view and sets
            // this list GONE; any count above 0 does the opposite.
            emptyView.setVisibility(getAdapter() == null || getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
            setVisibility(getAdapter() == null || getAdapter().getItemCount() == 0 ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter newAdapter) {
        Adapter<?> oldAdapter = getAdapter();
        super.setAdapter(newAdapter);
        if (oldAdapter != null) {
            // Removing the observer from the old adapter stops its later changes from toggling
            // this view.
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        if (newAdapter != null) {
            newAdapter.registerAdapterDataObserver(adapterDataObserver);
        }
        updateEmptyViewVisibility();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyViewVisibility();
    }
}

/*
 * RecyclerView that trades places with a separate empty view depending on whether its adapter has
 * items. setAdapter moves one observer from the old adapter to the new one, and that observer
 * rechecks visibility after full changes, insertions and removals. While there are no items the
 * empty view shows and the list is gone, and the reverse otherwise. Nothing toggles until
 * setEmptyView supplies a view.
 */
package com.zaltatro.ui.uiHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * <b>EmptyCardView</b>
 *
 * <p>When CardView is empty show alternate view, if not hide empty view</p>
 */
public class EmptyCardView extends RecyclerView
{

    private View emptyView;
    /**
     * One observer instance is reused across adapters; moves and item updates are not observed,
     * since they leave the item count unchanged.
     */
    final AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            notifyEmptyViewChanged(EmptyCardView.this);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            notifyEmptyViewChanged(EmptyCardView.this);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            notifyEmptyViewChanged(EmptyCardView.this);
        }
    };

    public EmptyCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    static void notifyEmptyViewChanged(EmptyCardView view) {
        view.updateEmptyViewVisibility();
    }

    private void updateEmptyViewVisibility() {
        if (emptyView != null) {
            // A null adapter counts as empty: for example, 0 items shows the empty view and sets
            // the list GONE, while 3 items hides the empty view and shows the list.
            emptyView.setVisibility(getAdapter() == null || getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
            setVisibility(getAdapter() == null || getAdapter().getItemCount() == 0 ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter newAdapter) {
        Adapter<?> oldAdapter = getAdapter();
        super.setAdapter(newAdapter);
        if (oldAdapter != null) {
            // Unregistering keeps changes in the old adapter from toggling this view after it has
            // been replaced.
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

/*
 * Keeps the list and its empty view in step: checkIfEmpty shows one and hides the other. It runs
 * when the adapter, the empty view or the header flag is set, and on each change, insert or remove
 * event from the registered observer. Until both an adapter and an empty view exist, visibility is
 * left alone.
 */
package com.zenvonix.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows its empty view in its place while its adapter has no items. With a
 * header, the header alone counts as empty.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;
    private boolean hasHeader;

    /**
     * Only events that can change the item count recheck; range-changed and move events keep the
     * defaults.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void checkIfEmpty() {
        Adapter adapter = getAdapter();
        if (emptyView == null || adapter == null) {
            return;
        }
        // With a header, a count of 1 still counts as empty; without one, only 0 does. With
        // hasHeader true and 3 items, the list is shown.
        boolean empty = adapter.getItemCount() <= (hasHeader ? 1 : 0);
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // The observer moves from the old adapter to the new one, so an adapter that has been
        // swapped out no longer toggles the views.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
        checkIfEmpty();
    }
}

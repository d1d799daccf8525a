/*
 * Shows a list of image paths or URLs in a three-column RecyclerView grid, loading each with Glide
 * into the PhotoHolder row of the photo picker screen. The list mData is shared by the adapter,
 * the drag callback and the public setters, and the setters for data, max count, editable and plus
 * call notifyDataSetChanged so the grid re-reads it. An ItemTouchHelper attached in the
 * constructor reorders mData in place while dragging and reports each swap to the Delegate.
 * Deletes and adds are only reported to the Delegate, so the caller changes the list, for example
 * with removeItem or addMoreData.
 */
package com.wt.gx.utils.bga;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wt.gx.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A grid of photos, three to a row. When editable each photo has a delete mark and a "+" cell
 * follows them while fewer than maxItemCount; when also sortable a long press drags a photo to
 * another place. Clicks go to the Delegate, which changes the data.
 */
public class BGASortableNinePhotoLayout extends RecyclerView {
    /**
     * Held by reference: setData keeps the caller's list and getData returns it, so a change made
     * on either side reaches the grid only after a notify call.
     */
    private ArrayList<String> mData = new ArrayList<>();
    private Delegate mDelegate;
    /**
     * Caps only the plus cell: with 9 and 9 photos no plus cell shows, but addMoreData does not
     * check it, so the list can hold more.
     */
    private int mMaxItemCount = 9;
    private boolean mEditable;
    private boolean mPlusEnable;
    private boolean mSortable;
    private final PhotoAdapter mAdapter = new PhotoAdapter();

    public BGASortableNinePhotoLayout(Context context) {
        this(context, null);
    }

    public BGASortableNinePhotoLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGASortableNinePhotoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new GridLayoutManager(context, 3));
        // With nested scrolling off, the grid does not scroll on its own inside a scrolling
        // parent.
        setNestedScrollingEnabled(false);
        setAdapter(mAdapter);
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                // Read at each long press, which is why setSortable needs no notify call.
                return mEditable && mSortable;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
                // The plus cell, at any position from mData.size() on, cannot be picked up.
                if (isPlusItem(viewHolder.getAdapterPosition())) return 0;
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder source, @NonNull ViewHolder target) {
                int from = source.getAdapterPosition();
                int to = target.getAdapterPosition();
                // Refusing the plus cell as a target keeps it last; swapping into it would index
                // past the end of mData.
                if (isPlusItem(to)) return false;
                // Swaps neighbours because ItemTouchHelper calls onMove for each cell passed:
                // dragging from 0 to 2 swaps 0 with 1, then 1 with 2, so the photo moves and the
                // others keep their order.
                Collections.swap(mData, from, to);
                mAdapter.notifyItemMoved(from, to);
                if (mDelegate != null) mDelegate.onNinePhotoItemExchanged(BGASortableNinePhotoLayout.this, from, to, mData);
                return true;
            }

            @Override
            public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Rebinds every cell once the drop ends, so each cell shows and reports its
                // current entry.
                mAdapter.notifyDataSetChanged();
            }
        }).attachToRecyclerView(this);
    }

    private boolean isPlusItem(int position) {
        // Positions at or past the photo count are the plus cell: with 3 photos, position 3 is the
        // plus cell.
        return position >= mData.size();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setData(ArrayList<String> data) {
        // A null list becomes an empty one, so the later size and get calls have a list to read.
        mData = data == null ? new ArrayList<>() : data;
        mAdapter.notifyDataSetChanged();
    }

    public ArrayList<String> getData() {
        return mData;
    }

    public void addMoreData(ArrayList<String> data) {
        if (data != null) mData.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // List.remove(int) throws IndexOutOfBoundsException for a position outside 0 to size-1.
        mData.remove(position);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Counts photos only; the adapter's count can be one more because of the plus cell.
     */
    public int getItemCount() {
        return mData.size();
    }

    public void setMaxItemCount(int maxItemCount) {
        mMaxItemCount = maxItemCount;
        mAdapter.notifyDataSetChanged();
    }

    public int getMaxItemCount() {
        return mMaxItemCount;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        mAdapter.notifyDataSetChanged();
    }

    public void setPlusEnable(boolean plusEnable) {
        mPlusEnable = plusEnable;
        mAdapter.notifyDataSetChanged();
    }

    public void setSortable(boolean sortable) {
        mSortable = sortable;
    }

    /**
     * Callbacks for taps and drag swaps. The models argument is the live list, so a change to it
     * needs a notify call afterwards, for example through removeItem.
     */
    public interface Delegate {
        void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models);

        void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models);
    }

    private class PhotoAdapter extends Adapter<BGAPhotoPickerActivity.PhotoHolder> {
        @NonNull
        @Override
        public BGAPhotoPickerActivity.PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BGAPhotoPickerActivity.PhotoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.own_photo_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BGAPhotoPickerActivity.PhotoHolder holder, int position) {
            // Holders are reused, so each branch sets every view it touches: the plus cell clears
            // the photo and hides the badge left over from a photo cell.
            if (isPlusItem(position)) {
                holder.photo.setImageDrawable(null);
                holder.label.setVisibility(VISIBLE);
                holder.label.setText("+");
                holder.badge.setVisibility(GONE);
                holder.itemView.setOnClickListener(v -> {
                    // The position is read at click time, not bind time, so it stays correct after
                    // moves.
                    if (mDelegate != null) mDelegate.onClickAddNinePhotoItem(BGASortableNinePhotoLayout.this, v, holder.getAdapterPosition(), mData);
                });
                return;
            }
            String model = mData.get(position);
            Glide.with(holder.photo).load(model).centerCrop().into(holder.photo);
            holder.label.setVisibility(GONE);
            // The × badge shows only while the grid is editable.
            holder.badge.setVisibility(mEditable ? VISIBLE : GONE);
            holder.badge.setText("×");
            holder.badge.setOnClickListener(v -> {
                if (mDelegate != null) mDelegate.onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout.this, v, holder.getAdapterPosition(), model, mData);
            });
            holder.itemView.setOnClickListener(v -> {
                if (mDelegate != null) mDelegate.onClickNinePhotoItem(BGASortableNinePhotoLayout.this, v, holder.getAdapterPosition(), model, mData);
            });
        }

        @Override
        public int getItemCount() {
            // Adds the plus cell only when editable, plus is enabled and the count is below the
            // cap: 4 photos with a cap of 9 give 5 cells, and 9 photos give 9.
            return mEditable && mPlusEnable && mData.size() < mMaxItemCount ? mData.size() + 1 : mData.size();
        }
    }
}

/*
 * Binds each row view to the title of the playlist item at its position and passes taps and
 * context-menu requests to the two listeners with that position. The playlist is read live, so its
 * size sets the row count on each layout.
 */
package com.ixlevan.usaindiana;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track, with the row layout the station passes in (a TextView that
 * shows the title). A tap reaches the ItemClickListener; a long press opens the track's context
 * menu, filled by the TrackMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null, and the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ at every position.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // null for a null playlist or an out-of-range position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    /**
     * The row layout's root view must be a TextView, since the whole row is cast to one.
     */
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ((TextView) holder.itemView).setText(getItem(position).title);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * The listeners are set once per holder, and the position is read when the row is used,
         * because recycled holders show different tracks.
         */
        RowHolder(View row) {
            super(row);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION, that is -1, while a change to the row's data is
            // still pending.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}

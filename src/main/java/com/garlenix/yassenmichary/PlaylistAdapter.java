/*
 * Binds a Playlist to a RecyclerView. The item count and the rows come straight from the playlist,
 * so with no playlist set the list is empty and nothing is bound. Each row's title is bolded by
 * asking the playlist whether its position is current, and its status text comes from the audio
 * cache for the item's uri. The playlist and the cache can be swapped at any time through the
 * setters, which redraw every row. Taps and context-menu requests are forwarded, with the row's
 * live adapter position, to the two listeners given at construction.
 */
package com.garlenix.yassenmichary;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title, in bold on the playlist's current track, and its cache
 * status when an audio cache is given. A tap reports the row to the click listener; a long press
 * opens the context menu that the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private Playlist playlist;
    private AudioCacheProvider audioCache;

    /** playlist and audioCache may be null. */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener menuListener, Playlist playlist,
                           AudioCacheProvider audioCache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist can differ in size and in which item
        // is current.
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCacheProvider audioCache) {
        this.audioCache = audioCache;
        // Redrawn so that each row's status text is read again from the new cache, or cleared when
        // the cache is null.
        notifyDataSetChanged();
    }

    /** The item at position, or null without a playlist or out of range. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent so it gets the parent's layout params, but not attached;
        // RecyclerView attaches the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // The typeface is set both ways because rows are recycled; a row once bold for the current
        // track would otherwise stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.status.setText((audioCache != null) ? audioCache.getStatus(item.uri).getDisplayName(context) : "");
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position now, not at bind time, and
            // RecyclerView.NO_POSITION while the row is being removed.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same live position as a tap; the listener adds the menu items.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

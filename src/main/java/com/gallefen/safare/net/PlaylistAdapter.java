/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from audio_list_row and filled with its
 * track's title and description. A row gets a separate background colour when the playlist reports
 * that position as its current index. The view holder forwards taps and context-menu creation to
 * the two listeners given at construction, passing the holder's adapter position. setPlaylist
 * swaps the data and redraws every row, and a null playlist shows zero rows.
 */
package com.gallefen.safare.net;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, the current track
 * highlighted. A tap selects a track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface OnTrackClickListener {
        /**
         * index comes from getAdapterPosition, which RecyclerView gives as NO_POSITION (-1) when
         * the row no longer matches current data.
         */
        void onTrackSelected(int index);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the old and new playlists are not compared item by item.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set; otherwise the lookup is left to Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies the layout params.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The background is set on every bind, current or not, because a recycled row keeps the
        // colour of the track it showed before.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, playlist.isCurrentIndex(position)
                ? R.color.current_track_background : R.color.track_background));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            // The holder handles both events and reads its position only when an event fires, so
            // nothing is re-registered when the row is rebound.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

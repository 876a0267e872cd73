/*
 * Binds one Playlist to a RecyclerView, inflating the given row layout per track. Each row shows
 * the track's title and description, and the row of the playlist's current index is activated.
 * Each holder hands its adapter position to the click or context-menu listener, and setPlaylist
 * swaps the data and redraws every row.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the station's row layout; a tap plays a track, a long press opens
 * its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int itemIndex);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null: the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the whole list and its current track may differ.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Position comes from RecyclerView within getItemCount, so the item is in range.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current index is activated, so a changed current track shows only after rows
        // are rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            // The row layout must hold views with the ids title and description.
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while rows change, and the
            // listener gets it as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Same position rule as clicks; the listener fills the menu.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Binds a Playlist's items to RecyclerView rows and sends taps and long presses back to the two
 * listeners as item positions. Rows are inflated from a layout the caller supplies, which must
 * contain row_state and row_title views. The adapter reads the shared Playlist live. When the
 * current index or playbackState changes, the caller has to notify the adapter before the icons
 * update.
 */
package com.renvovik.kambi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current row whether it plays or
 * is paused. A tap selects the track; a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemSelectListener selectListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectListener selectListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new list can change the row count and every row, so all rows are rebound.
        notifyDataSetChanged();
    }

    // null for a position without an item
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder never runs against a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A track without a title shows its uri
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Resource 0 leaves the row without an icon. Rows are recycled, so a row that showed an
        // icon before must have it reset here.
        int stateIcon = 0;
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                stateIcon = R.drawable.ic_pause;
            } else if (playlist.playbackState != AudioService.PlaybackState.Stopped) {
                stateIcon = R.drawable.ic_play;
            }
        }
        holder.state.setImageResource(stateIcon);
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final ImageView state;
        final TextView title;

        TrackViewHolder(View row) {
            super(row);
            state = row.findViewById(R.id.row_state);
            title = row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            // This also makes the row long-clickable, so a long press opens the context menu
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition takes pending changes into account and is NO_POSITION (-1) while
            // the row is being removed, so a listener can receive -1.
            selectListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rules as for a tap apply here, so this listener can also receive
            // -1.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

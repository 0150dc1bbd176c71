/*
 * Binds a Playlist to a RecyclerView. Each row shows its track's title and description in the
 * given row layout, which must contain title_text and description_text views. A row is activated
 * when the playlist reports its position as the current index. Taps and long presses pass the
 * row's adapter position to the two listeners. The playlist is read live, so its changes appear
 * only after a notify call; setPlaylist does a full refresh.
 */
package com.syratec;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks in a screen's row layout, the current one activated. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    /** A tap on a row. */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /** A long press on a row: fill in its context menu; the chosen item goes to the activity's onContextItemSelected. */
    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public AudioItem getItem(int index) {
        // Gives null when no playlist is set; the playlist itself handles indexes out of range.
        return playlist != null ? playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes everything, because the old and new playlists may differ in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are 0 rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Activation lets the row layout's state list highlight the current track; when the
        // current index moves, the rows must be rebound to show it.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            description = row.findViewById(R.id.description_text);
            // The holder is the click and context-menu listener for its row. It is set once here
            // and stays with the row as the row is recycled.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout change is
            // pending, and it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Neither listener is checked for null here, so both must be supplied to the
            // constructor.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}

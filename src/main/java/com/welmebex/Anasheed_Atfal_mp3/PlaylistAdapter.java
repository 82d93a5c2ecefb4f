/*
 * Binds a Playlist to RecyclerView rows. Each row shows title, description and a status line, and
 * passes clicks and context-menu requests to the listeners by adapter position. A row's status
 * comes from the playlist's player state when it is the current track, or else from the cache.
 * setPlaylist and setCache redraw every row.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows the tracks of a playlist, one row each; the current one is highlighted. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    private CacheInfo cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, OnTrackContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, OnTrackContextMenuListener menuListener,
                           Playlist playlist, CacheInfo cache) {
        // Rows built with a cache use the podcast row layout.
        this(context, clickListener, menuListener, playlist, R.layout.podcast_list_row);
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the old and new playlists may differ in length and content.
        notifyDataSetChanged();
    }

    public void setCache(CacheInfo cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist yields an empty list rather than an error.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The highlight and the playback status follow the playlist's current index, so changing
        // it needs a rebind to show.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        String status = "";
        // For the current track while it is playing or paused, the state's enum name is shown and
        // takes priority over the cache status.
        if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            status = playlist.playerState.name();
        } else if (cache != null && item != null) {
            status = cache.getStatus(item.uri).getLabel(context);
        }
        holder.status.setText(status);
        // An empty status hides the view entirely, so it takes no space in the row.
        holder.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setBackgroundColor(current ? Color.parseColor("#C8E6C9") : Color.TRANSPARENT);
    }

    /**
     * Holds the three text views, which every row layout must provide under these ids.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            itemView.setLongClickable(true);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                // removed, and that value is passed on as is.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

/*
 * Binds RecyclerView rows to a Playlist that may be replaced or null, which shows no rows. Each
 * row shows its title and, only at the playlist's current index, a label for the playlist's
 * playerState. RowHolder wires each row: a tap reports the adapter position to the click listener,
 * and a long press lets the screen add its entries before addTrackEntries appends the playback and
 * download entries, each with the action as group id and the row position as item id.
 */
package com.caldelor.freemusic2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and whether it is the current track and how it
 * plays. A tap plays the row; a long press opens its menu, the screen's entries and then the playback and download
 * entries that the screens' onContextItemSelected handles (group = action, item id = position).
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AudioItemClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Group ids of the track menu entries; a handler tells the action by getGroupId and the row by
     * getItemId.
     */
    private static final int DOWNLOAD_TRACK_AND_PLAY = 11;
    private static final int DOWNLOAD_TRACK = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int RESTART_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int CLEAR_FROM_QUEUE = 18;
    private static final int DELETE_CACHED = 19;

    private final Context context;
    private final AudioItemClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, AudioItemClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * null for a missing playlist or an index isValidIndex rejects; a bound row then shows an
     * empty title.
     */
    public Object getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return null;
        return playlist.getItem(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        RowHolder row = (RowHolder) holder;
        row.title.setText(item != null ? item.title : "");
        // isCurrent also ensures playlist is non-null before playerState is read.
        row.state.setText(isCurrent(position) ? context.getString(stateText(playlist.playerState)) : "");
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    private boolean isCurrent(int position) {
        // Example: with current index 2, only row 2 shows a state; negative positions never match.
        return playlist != null && position >= 0 && playlist.getCurrentIndex() == position;
    }

    /**
     * Stopped, and a null state, fall through to the plain current label.
     */
    private static int stateText(AudioService.PlaybackState state) {
        if (state == AudioService.PlaybackState.Playing)
            return R.string.row_state_playing;
        if (state == AudioService.PlaybackState.Paused)
            return R.string.row_state_paused;
        if (state == AudioService.PlaybackState.Preparing)
            return R.string.row_state_preparing;
        return R.string.row_state_current;
    }

    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null)
            return;

        AudioService.PlaybackState state = playlist.playerState;
        // The current row counts as active unless the player is stopped or has no state yet;
        // active rows get restart, stop and clear, plus pause only while playing, and other rows
        // just get play.
        boolean active = isCurrent(position) && state != null && state != AudioService.PlaybackState.Stopped;
        if (active) {
            menu.add(RESTART_TRACK, position, 0, R.string.track_menu_restart);
            if (state == AudioService.PlaybackState.Playing)
                menu.add(PAUSE_TRACK, position, 0, R.string.track_menu_pause);
            menu.add(STOP_TRACK, position, 0, R.string.track_menu_stop);
            menu.add(CLEAR_FROM_QUEUE, position, 0, R.string.track_menu_clear_from_queue);
        }
        else
            menu.add(PLAY_TRACK, position, 0, R.string.track_menu_play);

        // The download entries appear only for remote FILE tracks, as isDownloadable requires, and
        // all four are added together.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(DOWNLOAD_TRACK_AND_PLAY, position, 0, R.string.track_menu_download_and_play);
            menu.add(DOWNLOAD_TRACK, position, 0, R.string.track_menu_download);
            menu.add(CANCEL_DOWNLOAD, position, 0, R.string.track_menu_cancel_download);
            menu.add(DELETE_CACHED, position, 0, R.string.track_menu_delete_cached);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // NO_POSITION when the row is no longer tied to an adapter position, e.g. during
            // removal; no menu is then built.
            if (position == RecyclerView.NO_POSITION)
                return;
            // The screen's entries go first, so they appear above the track entries.
            if (menuListener != null)
                menuListener.onCreateTrackMenu(menu, position);
            addTrackEntries(menu, position);
        }
    }
}

package com.caldelor.freemusic2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;

/**
 * The rows of a screen's playlist. (API skeleton: issue 6 completes it.)
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AudioItemClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    public AudioListAdapter(Context context, AudioItemClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        throw new UnsupportedOperationException();
    }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }

    public Object getItem(int position) { throw new UnsupportedOperationException(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { throw new UnsupportedOperationException(); }

    @Override
    public int getItemCount() { throw new UnsupportedOperationException(); }
}

/*
 * Binds each position of the current Playlist to a row inflated from the given layout. It fills in
 * the title and description and tints the row at the playlist's current index. Each row holder
 * sends taps and long-press menus to the listeners with the row's adapter position, and the screen
 * reads the track back through getItem. With no playlist the list is empty.
 */
package com.lanretec.doasholat.carasholat;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track marked. A tap
 * on a row and the context menu of a long press go to the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    private final int rowLayout;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set; getItemCount reports zero then, so binding never asks for
        // a row.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        // notifyDataSetChanged redraws every row, since the whole list may differ.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Colour 0 is fully transparent, so rows other than the current one show what lies behind
        // them. Both branches set a colour, so a recycled row loses an old highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at tap time, so the position matches the row's
                    // place now rather than when it was bound.
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                    // The screen's listener fills the menu, using the row's position at the moment
                    // of the long press.
                    contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}

/*
 * Shows each row of a cursor as one list row, with the row's "title" and "pubdate" columns.
 * swapCursor replaces the cursor and redraws the whole list, and a null cursor gives an empty
 * list.
 */
package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per video of the channel, with its title and date.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.VideoHolder> {
    private final LayoutInflater inflater;
    private Cursor cursor;

    public FeedAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /** Shows the cursor's rows, or none for null. */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no cursor the count is zero, so onBindViewHolder is never reached while the cursor
        // is null.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // Every holder is filled from the one shared cursor, so it must first be moved to this
        // position before any column is read.
        cursor.moveToPosition(position);
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor's projection lacks
        // "title" or "pubdate".
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
    }

    static final class VideoHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;

        VideoHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            // The date goes into the playlist_row layout's description view, because that layout
            // has no separate date view.
            date = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}

/*
 * Shows a list of tracks as a grid of text cells and passes a tap or a long press on a cell to the
 * listener with that cell's track.
 */
package com.brasafen.adaehisongs;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/** A playlist's tracks as grid cells: a tap on one plays it, a long press asks for its info. */
final class TrackGridAdapter extends RecyclerView.Adapter<TrackGridAdapter.Cell> {
    interface Listener {
        void onPlay(AudioItem item);

        void onInfo(AudioItem item);
    }

    static final class Cell extends RecyclerView.ViewHolder {
        Cell(View view) {
            super(view);
        }
    }

    private final Listener listener;
    /**
     * Starting from an empty list gives a count of 0 before setTracks is called.
     */
    private List<AudioItem> tracks = Collections.emptyList();

    TrackGridAdapter(Listener listener) {
        this.listener = listener;
    }

    void setTracks(List<AudioItem> tracks) {
        // The given list itself is kept, so later changes to it only show after another setTracks.
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @Override
    public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Cell(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(Cell cell, int position) {
        final AudioItem item = tracks.get(position);
        ((TextView) cell.itemView).setText(item.title);
        // The item bound at this moment is captured, and a recycled cell gets new listeners when
        // it is bound again.
        cell.itemView.setOnClickListener(v -> listener.onPlay(item));
        cell.itemView.setOnLongClickListener(v -> {
            listener.onInfo(item);
            // Returning true consumes the long press, so no tap is reported after it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }
}

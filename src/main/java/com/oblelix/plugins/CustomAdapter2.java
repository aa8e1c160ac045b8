/*
 * Fills the reply list from a JSONArray, one item_reply TextView per entry, showing its "content".
 * A tap passes the row's current adapter position to the listener, so tapping the first row calls
 * onItemClick2(0), as HostExample does. A null list yields no rows.
 */
package com.oblelix.plugins;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;

/**
 * The reply list of the reply panel. Each item shows its "content"; a tap hands its position on.
 */
public class CustomAdapter2 extends RecyclerView.Adapter<CustomAdapter2.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick2(int position);
    }

    private final JSONArray list;
    private final OnItemClickListener listener;

    public CustomAdapter2(JSONArray list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView content;

        ViewHolder(View itemView) {
            super(itemView);
            // The cast expects the root of item_reply to be a TextView.
            content = (TextView) itemView;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reply, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.content.setText(list.getJSONObject(position).getString("content"));
        // The position is read at tap time, so it is right even after the list changes; it is
        // NO_POSITION (-1) for a removed row.
        holder.content.setOnClickListener(v -> listener.onItemClick2(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}

/*
 * Fills the reply panel's style grid from a JSONArray, one row per style, each row an item_style
 * view whose root is a TextView. The selection and loading state are read from FloatKeyboard's
 * static fields at bind time, so a row only changes when it is rebound after those fields change.
 */
package com.oblelix.plugins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;

/**
 * The style grid of the reply panel. Each item shows its "title"; the one at FloatKeyboard.index is
 * marked as selected, and all are dimmed and disabled while FloatKeyboard.Loading is set.
 */
public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final JSONArray list;
    private final OnItemClickListener listener;

    public CustomAdapter(Context context, JSONArray list, OnItemClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            // The cast expects the root of item_style to be a TextView.
            title = (TextView) itemView;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_style, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With index 1, only the second row is selected and drawn in the selected colours.
        boolean selected = position == FloatKeyboard.index;
        holder.title.setText(list.getJSONObject(position).getString("title"));
        holder.title.setSelected(selected);
        holder.title.setBackgroundColor(context.getColor(selected ? R.color.style_selected : R.color.style_normal));
        holder.title.setTextColor(context.getColor(selected ? R.color.on_icon : R.color.text));
        holder.title.setEnabled(!FloatKeyboard.Loading);
        holder.title.setAlpha(FloatKeyboard.Loading ? 0.5f : 1f);
        // The position is read when the tap happens, not when the row was bound, so it stays right
        // after rows move; RecyclerView gives NO_POSITION (-1) for a row already removed.
        holder.title.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return list == null ? 0 : list.size();
    }
}

/*
 * Shows a list of history entries in a RecyclerView, one row per entry with its date, a title and
 * a signed amount. RecyclerView calls onCreateViewHolder, which inflates a row through
 * inflateViewHolder, and then onBindViewHolder, which casts the holder and lets bindItem fill it
 * from the list at that position. The list is held by reference, so the item count follows
 * whatever the list holds when RecyclerView asks.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlefen.meeting.data.HistoryInfo;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;

import java.text.NumberFormat;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter {

    private final List<HistoryInfo> histories;

    private Context context;

    public HistoryAdapter(List<HistoryInfo> items) {
        histories = items;
    }

    public HistoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_history_list,
                parent, false);
        return new HistoryViewHolder(view);
    }

    public void bindItem(final HistoryViewHolder historyViewHolder, int position) {

        // The holder keeps the entry it now shows, replacing the one from its earlier position
        // when the row is recycled.
        historyViewHolder.history = histories.get(position);

        historyViewHolder.dateView.setText(historyViewHolder.history.date);

        // fall back to the content when there is no title
        if (!StringUtils.isEmpty(historyViewHolder.history.title)) {
            historyViewHolder.titleView.setText(historyViewHolder.history.title);
        } else {
            historyViewHolder.titleView.setText(historyViewHolder.history.content);
        }

        // Only positive amounts get a plus sign: negatives keep the formatter's minus, and zero
        // shows as plain 0. In a US-style locale, 1500 gives "+1,500" and -20 gives "-20", since
        // the grouping separator follows the device locale.
        historyViewHolder.valueView.setText(((historyViewHolder.history.amount > 0) ? "+" : "") +
                NumberFormat.getNumberInstance().format(historyViewHolder.history.amount));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns HistoryViewHolder.
        bindItem((HistoryViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return histories.size();
    }

    /**
     * Holds the three text views of a row, found once by id when the row is inflated, plus the
     * entry last bound to it.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        public final View root;

        public final TextView dateView;

        public final TextView titleView;

        public final TextView valueView;

        public HistoryInfo history;

        public HistoryViewHolder(View view) {
            super(view);
            root = view;

            dateView = (TextView) view.findViewById(R.id.tvDate);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            valueView = (TextView) view.findViewById(R.id.tvValue);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}

/*
 * Feeds a list view with one row per transaction, showing its date, description, amount and
 * status. Rows are recycled through convertView, and a ViewHolder stored in each row's tag saves
 * the four view lookups on reuse. The adapter keeps the caller's list reference, not a copy, so
 * getCount and getView always see the list as it is now.
 */
package com.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorverex.R;

import java.util.ArrayList;

public class TransactionAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Transaction> transactions;

    public TransactionAdapter(Context context, ArrayList<Transaction> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Transaction getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order and change if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle. The row is inflated without
        // attaching it, because the list view attaches it. Its four TextViews are found once and
        // kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.payment_list_item, parent, false);
            holder = new ViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.payment_date);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.payment_description);
            holder.amountView = (TextView) convertView.findViewById(R.id.payment_amount);
            holder.statusView = (TextView) convertView.findViewById(R.id.payment_status);
            convertView.setTag(holder);
        } else {
            // A recycled row carries the holder set when it was inflated; the cast relies on every
            // row passed back having been made by this adapter.
            holder = (ViewHolder) convertView.getTag();
        }
        Transaction transaction = transactions.get(position);
        holder.dateView.setText(transaction.getDate());
        holder.descriptionView.setText(transaction.getDescription());
        holder.amountView.setText(transaction.getAmount());
        holder.statusView.setText(transaction.getStatus());
        return convertView;
    }

    static class ViewHolder {
        private TextView dateView;
        private TextView descriptionView;
        private TextView amountView;
        private TextView statusView;
    }
}

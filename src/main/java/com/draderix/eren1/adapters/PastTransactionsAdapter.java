/*
 * Shows a list of Transaction records as RecyclerView rows of name, date and price, reading each
 * row by index from the list given to the constructor. The price text is formatted in
 * onBindViewHolder, with a fallback when moneySpent is not a number.
 */
package com.draderix.eren1.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draderix.eren1.R;
import com.draderix.eren1.models.Transaction;

import java.util.ArrayList;

public class PastTransactionsAdapter extends RecyclerView.Adapter<PastTransactionsAdapter.PastTransactionsViewHolder> {
    private final LayoutInflater inflater;
    private ArrayList<Transaction> transactions;

    public PastTransactionsAdapter(ArrayList<Transaction> transactions, Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.transactions = transactions;
    }

    @Override
    public PastTransactionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_past_transactions, parent, false);
        return new PastTransactionsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PastTransactionsViewHolder holder, int position) {
        Transaction transaction = transactions.get(position);
        holder.name.setText(transaction.name);
        holder.date.setText(transaction.date);
        try {
            // Parses moneySpent, then formats it to two decimals with the TL suffix; the replace
            // keeps a dot as the separator even where the default locale formats with a comma.
            // Example: "12.5" gives "12.50TL".
            Double price = Double.valueOf(transaction.moneySpent);
            holder.price.setText(String.format("%.2fTL", price).replace(',', '.'));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            holder.price.setText(String.format("%sTL", transaction.moneySpent));
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    static class PastTransactionsViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView price;
        TextView name;

        public PastTransactionsViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            price = (TextView) itemView.findViewById(R.id.price);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

}

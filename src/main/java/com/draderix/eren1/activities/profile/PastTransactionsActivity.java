/*
 * Lists the user's past transactions in pages of 30, appending every page into one list that the
 * adapter displays. onCreate fetches page 0 behind a progress dialog and only then attaches the
 * scroll listener. The listener requests the next page as the user nears the end and shows an
 * inline progress bar instead of the dialog. It removes itself before each request and is added
 * back only when the returned page has items, so only one page request is pending at a time and an
 * empty page ends paging.
 */
package com.draderix.eren1.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Response;
import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.BaseActivity;
import com.draderix.eren1.adapters.PastTransactionsAdapter;
import com.draderix.eren1.models.Transaction;
import com.draderix.eren1.network.GetPastTransactionsRequest;

import java.util.ArrayList;
import java.util.List;

public class PastTransactionsActivity extends BaseActivity {

    /**
     * Zero-based index of the last page requested; it is pre-incremented before each later
     * request.
     */
    private int currentPage = 0;
    /**
     * The adapter holds this same list, so each page is appended here and then announced with
     * notifyDataSetChanged.
     */
    private final ArrayList<Transaction> transactions = new ArrayList<>();
    private PastTransactionsAdapter adapter;
    private View progressBar;

    public static void start(Context context) {
        Intent i = new Intent(context, PastTransactionsActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_transactions);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        adapter = new PastTransactionsAdapter(transactions, this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        showProgressDialog();
        executeRequest(new GetPastTransactionsRequest(ErenHoldingPreferences.getUserId(this), currentPage, 30,
                new Response.Listener<List<Transaction>>() {
                    @Override
                    public void onResponse(List<Transaction> response) {
                        hideProgressDialog();
                        transactions.addAll(response);
                        adapter.notifyDataSetChanged();
                        // Attaching the listener only after page 0 has arrived keeps early scroll
                        // events from requesting page 1 before page 0.
                        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);
                    }
                }, this));
    }

    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // Remaining items are total minus (visible plus first visible). For example, with 30
            // items, 8 visible and the first visible at 19, 30 - 27 = 3, so the next page is
            // requested.
            if (totalItemCount - (visibleItemCount + firstVisibleItem) <= 3) { //start loading new items when 3 items to end
                // Removing the listener first stops further scroll events from sending duplicate
                // requests while this one is pending.
                recyclerView.removeOnScrollListener(recyclerViewOnScrollListener);
                progressBar.setVisibility(View.VISIBLE);
                executeRequest(new GetPastTransactionsRequest(ErenHoldingPreferences.getUserId(PastTransactionsActivity.this),
                        ++currentPage, 30,
                        new Response.Listener<List<Transaction>>() {
                            @Override
                            public void onResponse(List<Transaction> response) {
                                progressBar.setVisibility(View.GONE);
                                transactions.addAll(response);
                                adapter.notifyDataSetChanged();
                                // keep paging while the server still returns items
                                if (!response.isEmpty()) {
                                    recyclerView.addOnScrollListener(recyclerViewOnScrollListener);
                                }
                            }
                        }, PastTransactionsActivity.this));
            }
        }
    };
}

/*
 * Shows the user's transactions. Each JSON item that load fetches for "transactions" becomes a
 * UserTransaction row in the adapter, and tapping a row opens TransactionDetailsActivity with that
 * transaction's id under "id".
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import app.adapter.TransactionsAdapter;
import app.model.UserTransaction;

public class TransactionsActivity extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransactionsAdapter adapter = new TransactionsAdapter(config.showProductImage());
        adapter.setOnItemClickListener((view, position, transaction) ->
                startActivity(new Intent(this, TransactionDetailsActivity.class).putExtra("id", transaction.getId())));
        list.setAdapter(adapter);
        // The adapter is attached before loading starts, so rows appear as each item arrives.
        load("transactions", null, item -> adapter.addItem(UserTransaction.fromJson(item)));
    }
}

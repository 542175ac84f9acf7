/*
 * Shows one voucher's name and price above a list of its transactions. Two independent requests
 * fill these, and their answers may arrive in either order.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

import app.adapter.TransactionListAdapter;
import app.model.Transaction;
import app.model.Voucher;

public class ProductDetailsActivity extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView product = new TextView(this);
        // The padding values are raw pixels.
        product.setPadding(16, 16, 16, 16);
        layout.addView(product, 0);
        TransactionListAdapter adapter = new TransactionListAdapter();
        list.setAdapter(adapter);
        // A missing id extra gives "0", which is then sent in both requests.
        String id = String.valueOf(getIntent().getIntExtra("id", 0));
        load("vouchers_by_id", "," + id, item -> {
            Voucher voucher = voucher(item);
            // Each returned voucher overwrites the text, so the last one in the results is the one
            // shown.
            product.setText(voucher.getVoucherName() + "\n" + voucher.getPriceText());
        });
        // This request uses the plain id, without the comma prefix.
        load("product_transactions", id, item -> adapter.addItem(Transaction.fromJson(item)));
    }
}

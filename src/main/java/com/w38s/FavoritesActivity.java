/*
 * Shows the favorite vouchers. The voucher ids stored in the local favorites table are read in id
 * order and sent together as one vouchers_by_id request. Each returned voucher becomes a product
 * row that opens checkout when tapped.
 */
package com.w38s;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.adapter.ProductListAdapter;
import util.DatabaseHelper;

public class FavoritesActivity extends BaseListActivity {
    ProductListAdapter productAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the base's plain linear layout manager with the one the config builds for the
        // product image setting.
        list.setLayoutManager(config.createLayoutManager(config.showProductImage()));
        productAdapter = new ProductListAdapter(this);
        productAdapter.setLongClickListener(new FavoritesCallback(this));
        productAdapter.setClickListener(position -> openCheckout(productAdapter.getProduct(position)));
        list.setAdapter(productAdapter);
        StringBuilder ids = new StringBuilder();
        SQLiteDatabase database = new DatabaseHelper(this).getReadableDatabase();
        Cursor cursor = database.query("favorites", new String[]{"voucher_id"}, null, null, null, null, "id");
        while (cursor.moveToNext()) ids.append(",").append(cursor.getInt(0));
        cursor.close();
        // The database is only needed for this read, so it is closed before the request starts.
        database.close();
        load("vouchers_by_id", ids.toString(), item -> productAdapter.addProduct(voucher(item)));
    }
}

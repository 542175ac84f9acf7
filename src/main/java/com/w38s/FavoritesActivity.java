package com.w38s;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ProductListAdapter;
import app.checkout.OrderCheckout;
import app.model.Voucher;

public class FavoritesActivity extends BaseActivity {
    ProductListAdapter productAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        setContentView(recyclerView);
        recyclerView.setLayoutManager(config.createLayoutManager(config.showProductImage()));
        productAdapter = new ProductListAdapter(this);
        productAdapter.setLongClickListener(new FavoritesCallback(this));
        productAdapter.setClickListener(position -> {
            OrderCheckout checkout = new OrderCheckout(this);
            checkout.setVoucher(productAdapter.getProduct(position));
            checkout.show();
        });
        recyclerView.setAdapter(productAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        productAdapter.clearProducts();
        for (Object voucher : config.getVouchers(null)) {
            if (((Voucher) voucher).isFavorite()) productAdapter.addProduct((Voucher) voucher);
        }
    }
}

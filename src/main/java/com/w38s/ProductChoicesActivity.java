/*
 * Offers a searchable list of vouchers whose ids arrive in the product extra. Typing in the box
 * filters the list, and picking a voucher opens checkout for it.
 */
package com.w38s;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.adapter.ProductChoicesAdapter;

public class ProductChoicesActivity extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProductChoicesAdapter adapter = new ProductChoicesAdapter(this);
        adapter.setListener((productAdapter, position, voucher) -> openCheckout(voucher));
        list.setAdapter(adapter);
        EditText search = new EditText(this);
        // The title extra becomes the search box's hint.
        search.setHint(getIntent().getStringExtra("title"));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change reruns the adapter's filter with the field's whole current text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Index 0 puts the search box above the list that the base layout already holds.
        layout.addView(search, 0);
        // The ids come as a list's text, for example "[3, 7, 9]", and go as ",3,7,9".
        String ids = getIntent().getStringExtra("product").replaceAll("[\\[ \\]]", "");
        // The leading comma gives the same id list form that the favorites screen sends.
        load("vouchers_by_id", "," + ids, item -> adapter.addProduct(voucher(item)));
    }
}

/*
 * Implements the product list's long-click listener type and keeps the FavoritesActivity it was
 * built with.
 */
package com.w38s;

import app.adapter.ProductListAdapter;

public final class FavoritesCallback implements ProductListAdapter.OnProductLongClickListener {
    public final FavoritesActivity activity;

    public FavoritesCallback(FavoritesActivity activity) {
        this.activity = activity;
    }
}

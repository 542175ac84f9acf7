/*
 * Ties one set of address form views and lists to a dropdown callback. The constructor stores the
 * given references without copying them, so the handler sees whatever the two lists hold at click
 * time.
 */
package com.w38s;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Dropdown click listener that holds the views and both lists it was built with and passes every
 * click, with all its arguments, to ShippingAddressActivity.onProvinceClick.
 */
public final class ShippingAddressItemClickListener implements AdapterView.OnItemClickListener {
    public final ShippingAddressActivity activity;
    public final AutoCompleteTextView cityDropdown;
    public final TextInputEditText postalCodeInput;
    public final ArrayList regions;
    public final ArrayList cities;

    public ShippingAddressItemClickListener(ShippingAddressActivity activity, AutoCompleteTextView cityDropdown, TextInputEditText postalCodeInput, ArrayList regions, ArrayList cities) {
        this.activity = activity;
        this.cityDropdown = cityDropdown;
        this.postalCodeInput = postalCodeInput;
        this.regions = regions;
        this.cities = cities;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The handler is static, so the captured activity is passed to it explicitly as the first
        // argument.
        ShippingAddressActivity.onProvinceClick(this.activity, this.cityDropdown, this.postalCodeInput, this.regions, this.cities, parent, view, position, id);
    }
}

package com.w38s;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Dropdown click listener that holds the views and both lists it was built with and passes every
 * click, with all its arguments, to ShippingAddressActivity.onDropdownItemClick.
 */
public final class ShippingAddressItemClickListener implements AdapterView.OnItemClickListener {
    public final ShippingAddressActivity activity;
    public final AutoCompleteTextView dropdown;
    public final TextInputEditText phoneInput;
    public final ArrayList firstList;
    public final ArrayList secondList;

    public ShippingAddressItemClickListener(ShippingAddressActivity activity, AutoCompleteTextView dropdown, TextInputEditText phoneInput, ArrayList firstList, ArrayList secondList) {
        this.activity = activity;
        this.dropdown = dropdown;
        this.phoneInput = phoneInput;
        this.firstList = firstList;
        this.secondList = secondList;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        ShippingAddressActivity.onDropdownItemClick(this.activity, this.dropdown, this.phoneInput, this.firstList, this.secondList, parent, view, position, id);
    }
}

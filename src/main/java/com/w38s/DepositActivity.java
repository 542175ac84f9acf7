/*
 * Lists the user's deposits. The base list screen gets a deposit adapter and loads the deposits
 * section, turning each result into one Deposit row.
 */
package com.w38s;

import android.os.Bundle;

import app.adapter.DepositListAdapter;
import app.model.Deposit;

public class DepositActivity extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DepositListAdapter adapter = new DepositListAdapter();
        list.setAdapter(adapter);
        load("deposits", null, item -> adapter.addItem(Deposit.fromJson(item)));
    }
}

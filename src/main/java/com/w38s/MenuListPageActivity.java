/*
 * Lists the pages of one menu, chosen by the intent's id extra, and opens a page's link when it is
 * tapped.
 */
package com.w38s;

import android.os.Bundle;

import app.adapter.PageListAdapter;
import app.model.Page;

public class MenuListPageActivity extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageListAdapter adapter = new PageListAdapter(this);
        adapter.setOnPageClickListener(position -> config.openLink(adapter.getItem(position).getLink()));
        list.setAdapter(adapter);
        // Without an id extra, the whole menu_list_page section is requested instead of a single
        // menu.
        load("menu_list_page", getIntent().getStringExtra("id"), item -> adapter.addItem(Page.fromJson(item)));
    }
}

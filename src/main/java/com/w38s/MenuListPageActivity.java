package com.w38s;

public class MenuListPageActivity extends BaseActivity {
}

package com.w38s;

public class ProductChoicesActivity extends BaseActivity {
}

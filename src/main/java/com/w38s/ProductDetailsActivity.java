package com.w38s;

public class ProductDetailsActivity extends BaseActivity {
}

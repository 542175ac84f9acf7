package com.w38s;

public class BalanceActivity extends BaseActivity {
}

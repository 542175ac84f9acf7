package com.w38s;

public class TransactionsActivity extends BaseActivity {
}

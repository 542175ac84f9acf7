package com.w38s;

public class DepositActivity extends BaseActivity {
}

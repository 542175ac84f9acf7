/*
 * Deposit details screen, using only the shared base activity setup.
 */
package com.w38s;

public class DepositDetailsActivity extends BaseActivity {
}

/*
 * ID card verification screen, with only the base activity's setup.
 */
package com.w38s;

public class KtpVerificationActivity extends BaseActivity {
}

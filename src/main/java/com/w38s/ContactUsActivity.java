/*
 * Contact screen, with nothing beyond the base activity's setup.
 */
package com.w38s;

public class ContactUsActivity extends BaseActivity {
}

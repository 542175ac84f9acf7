/*
 * A screen that adds no members to BaseActivity.
 */
package com.w38s;

public class VerificationsActivity extends BaseActivity {
}

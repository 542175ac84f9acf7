/*
 * Notifications screen, with only the base activity's setup and helpers.
 */
package com.w38s;

public class NotificationsActivity extends BaseActivity {
}

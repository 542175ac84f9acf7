/*
 * Profile editing screen, with only the base activity's setup and helpers.
 */
package com.w38s;

public class EditProfileActivity extends BaseActivity {
}

/*
 * A settings screen that adds no members to BaseActivity.
 */
package com.w38s.settings;

import com.w38s.BaseActivity;

public class PasswordActivity extends BaseActivity {
}

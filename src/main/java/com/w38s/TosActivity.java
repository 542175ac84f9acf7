/*
 * Terms of service screen, with only the base activity setup.
 */
package com.w38s;

public class TosActivity extends BaseActivity {
}

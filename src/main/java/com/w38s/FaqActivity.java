/*
 * FAQ screen, adding nothing to the base activity setup.
 */
package com.w38s;

public class FaqActivity extends BaseActivity {
}

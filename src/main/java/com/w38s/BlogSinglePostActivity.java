/*
 * Single blog post screen, using only the base activity setup.
 */
package com.w38s;

public class BlogSinglePostActivity extends BaseActivity {
}

package com.w38s;

public class TestimonialActivity extends BaseActivity {
}

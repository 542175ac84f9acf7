/*
 * Lists testimonials from the testimonials section, one Testimonial row per result, in a plain
 * base list screen.
 */
package com.w38s;

import android.os.Bundle;

import app.adapter.TestimonialListAdapter;
import app.model.Testimonial;

public class TestimonialActivity extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TestimonialListAdapter adapter = new TestimonialListAdapter();
        list.setAdapter(adapter);
        load("testimonials", null, item -> adapter.addItem(Testimonial.fromJson(item)));
    }
}

/*
 * A preference row whose summary text and icon preview are set in one call each, together with a
 * visibility flag.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class ImagePreference extends Preference {

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSummaryText(CharSequence text, boolean visible) {
        // Hiding clears the summary rather than hiding the row.
        setSummary(visible ? text : null);
    }

    public void setPreviewBitmap(Bitmap bitmap, boolean visible) {
        // A false flag removes the icon; a true flag wraps the bitmap with the context's
        // resources.
        setIcon(visible ? new BitmapDrawable(getContext().getResources(), bitmap) : null);
    }
}

// Stand-in for the CouponView library, which no registry here serves: a plain layout.
package yyydjk.com.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CouponView extends LinearLayout {

    /**
     * Ignores the custom attributes and draws no coupon edges, unlike CouponView.
     */
    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

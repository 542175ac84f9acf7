/*
 * Fills the coupon sheet's list from the server's reply to the coupon request that
 * setupCouponSheet sends when the sheet opens. A reply is handled only while that sheet is still
 * showing. The reply is parsed and the progress row hidden. Then, if both the outer success flag
 * and the nested coupon success flag are true and the results array is non-empty, the list title
 * is shown and one coupon is added to the adapter per entry.
 */
package app.checkout;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.adapter.CouponListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;

class CouponResponseCallback implements ApiClient.ApiCallback {
    final OrderCheckout checkout;
    final DialogInterface dialog;
    final LinearLayout progressLayout;
    final TextView title;
    final CouponListAdapter adapter;

    CouponResponseCallback(OrderCheckout checkout, DialogInterface dialog, LinearLayout progressLayout, TextView title, CouponListAdapter adapter) {
        this.checkout = checkout;
        this.dialog = dialog;
        this.progressLayout = progressLayout;
        this.title = title;
        this.adapter = adapter;
    }

    @Override
    public void onSuccess(String result) {
        // A reply that arrives after the sheet has closed is dropped, so the views of a closed
        // sheet are not changed. The cast needs the dialog to be a BottomSheetDialog, as the one
        // passed from setupCouponSheet's show listener is.
        if (((BottomSheetDialog) dialog).isShowing()) {
            try {
                JSONObject response = new JSONObject(result);
                // The progress row is hidden before the flags are checked, so a reply with success
                // false also clears the spinner.
                progressLayout.setVisibility(View.GONE);
                if (response.getBoolean("success")) {
                    if (response.has("coupon")) {
                        JSONObject coupon = response.getJSONObject("coupon");
                        if (coupon.getBoolean("success")) {
                            JSONArray coupons = coupon.getJSONArray("results");
                            if (coupons.length() > 0) {
                                title.setVisibility(View.VISIBLE);
                                for (int j = 0; j < coupons.length(); j++) {
                                    // Each entry must have code, ref_id, name, description and
                                    // enabled. A missing key throws JSONException, which stops the
                                    // loop but keeps the coupons already added. ref_id is stored
                                    // as the coupon's terms, which submitOrder later sends as
                                    // coupon_ref_id, and enabled is stored as its selected flag.
                                    JSONObject couponItem = coupons.getJSONObject(j);
                                    adapter.addCoupon(
                                            new CouponListAdapter.Coupon()
                                                    .setCode(couponItem.getString("code"))
                                                    .setTerms(couponItem.getString("ref_id"))
                                                    .setName(couponItem.getString("name"))
                                                    .setDescription(couponItem.getString("description"))
                                                    .setSelected(couponItem.getBoolean("enabled"))
                                    );
                                }
                            }
                        }
                    } else {
                        if (((BottomSheetDialog) dialog).isShowing())
                            progressLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON still hides the progress row, so a bad reply does not leave the
                // spinner running over an empty list.
                progressLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onError(String error) {
        // A failed request only hides the progress row: no message is shown and the list stays
        // empty, while the code field and the apply button still work.
        if (((BottomSheetDialog) dialog).isShowing()) {
            progressLayout.setVisibility(View.GONE);
        }
    }
}

package com.w38s;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

import app.checkout.OrderCheckout;
import app.checkout.SessionErrorDialog;
import app.model.Voucher;
import util.ApiClient;

/**
 * The list screens: a list, below any header a screen adds, filled item by item from one section
 * of the "get" action.
 */
public abstract class BaseListActivity extends BaseActivity {
    /**
     * Vertical layout; screens insert headers at index 0, above the list.
     */
    LinearLayout layout;
    RecyclerView list;

    /**
     * May throw JSONException; load shows that as the error dialog.
     */
    interface ItemListener {
        void onItem(JSONObject item) throws JSONException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Height 0 with weight 1 gives the list all the space the headers leave.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    /**
     * Requests the section, with its "id" argument when id is not null, and hands each element of
     * its results to the listener; any failure shows the error dialog.
     */
    void load(String section, String id, ItemListener listener) {
        Map<String, String> params = config.buildRequestParams();
        // For example, with no id this sends requests[0]=deposits, and with id ",3,7" it sends
        // requests[vouchers_by_id][id]=",3,7".
        params.put(id == null ? "requests[0]" : "requests[" + section + "][id]", id == null ? section : id);
        new ApiClient(this).request(config.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // When the top-level success is true, the section carries its own success and
                    // message; otherwise the top-level object's message is shown.
                    JSONObject result = json.getBoolean("success") ? json.getJSONObject(section) : json;
                    if (!result.getBoolean("success")) {
                        onError(result.getString("message"));
                        return;
                    }
                    JSONArray items = result.getJSONArray("results");
                    // A listener exception stops the loop; items already handed over stay in the
                    // list.
                    for (int i = 0; i < items.length(); i++) listener.onItem(items.getJSONObject(i));
                } catch (JSONException e) {
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                SessionErrorDialog.showErrorDialog(context, message, false);
            }
        });
    }

    /**
     * A voucher of a vouchers_by_id answer; its description is kept for checkout, as the home
     * strips keep it.
     */
    Voucher voucher(JSONObject item) throws JSONException {
        // Descriptions are stored under the voucher id as text, for example "42".
        if (item.has("description")) {
            config.saveVoucherDescriptions(Collections.singletonMap(String.valueOf(item.getInt("id")), item.getString("description")));
        }
        return Voucher.fromJson(this, item);
    }

    void openCheckout(Voucher voucher) {
        OrderCheckout checkout = new OrderCheckout(this);
        checkout.setVoucher(voucher);
        checkout.show();
    }
}

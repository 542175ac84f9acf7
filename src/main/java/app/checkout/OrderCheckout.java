/*
 * Runs a product checkout in one bottom sheet per instance. show() picks the next missing step
 * (shipping address, quantity, customer ID and phone, courier) or, once nothing is missing, the
 * order summary. Most steps end by copying the collected state into a fresh OrderCheckout and
 * calling show() on it, so each screen is built by a new instance. Buying posts the order,
 * optionally after a PIN and with tokens sent by broadcast, then polls the transaction details
 * while a Timer raises elapsedSeconds. It ends by opening the details screen or passing the result
 * to the OrderActionListener. Saved shipping addresses and favorites are read from the local
 * SQLite database.
 */
package app.checkout;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.vmd.vandopulsa.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import keyboard.KeyboardVisibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import loading.LoadingDialog;

import app.adapter.CouponListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ConfigStore;
import app.model.Courier;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.ShippingAddress;
import app.model.Voucher;

import util.ApiClient;
import util.DatabaseHelper;
import utils.ToastHelper;

public class OrderCheckout {

    /**
     * Each step sets its content and show listener on this sheet. restartCheckout dismisses it
     * before the next instance opens its own sheet.
     */
    BottomSheetDialog bottomSheet;
    private final Activity activity;
    private final ConfigStore session;
    private final SQLiteDatabase database;
    /**
     * Holds the open payment or courier picker, so that a row's click handler can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Non-null only while registered, which keeps sendOrderRequest from registering a second
     * receiver when it resends the order.
     */
    private BroadcastReceiver tokenReceiver;
    /**
     * Chosen quantity. 0 means none was chosen yet; every request sends 0 as 1.
     */
    private int quantity;
    private boolean isFavorite = false;
    private boolean skipPhone = false;
    /**
     * When set, show() opens the coupon sheet once. show() clears it first, so the show() that
     * runs after the coupon sheet is dismissed takes the normal step path.
     */
    private boolean openWithNewFlow = false;
    /**
     * Customer info given up front, either a JSONArray of label/value rows or a String. When
     * present, pollCheckerResult shows it without sending a request.
     */
    private Object billingDetails;
    /**
     * Seconds since a customer-info check or an order poll started. It is set to 1 at the start
     * and raised once a second by a Timer task on the Timer's thread. The callbacks read 0 as "no
     * timed poll running".
     */
    int elapsedSeconds = 0;

    // Order detail
    private Product productInfo;
    private Voucher voucher;
    private ShippingAddress shippingAddress;
    private Courier courier;
    /**
     * Kept non-null by the constructor and setPhoneNumber, because show() and the summary call
     * isEmpty() on it.
     */
    private String phoneNumber;
    /**
     * Phone used to prefill the phone step. It is preferred over the last_phone preference.
     */
    private String storedPhone;
    private String customerId;
    /**
     * Payment code sent with the order. The summary resets it to balance and the payment picker
     * replaces it.
     */
    private String paymentCode;
    /**
     * Coupon picked from the list or typed into the coupon sheet. Its code and terms go into the
     * order form.
     */
    private CouponListAdapter.Coupon couponItem;
    private String storedName;
    private Drawable secondaryIcon;
    private Drawable productImage;
    private LoadingDialog loadingDialog;
    private FavoriteListener favoriteListener;
    private OrderActionListener actionListener;
    /**
     * Ticks elapsedSeconds during a check or an order poll. Wherever polling stops, it is
     * cancelled, purged and set to null.
     */
    private Timer pollTimer;
    /**
     * How long, in seconds, an empty customer-info result is asked for again when the reply
     * carries no timeout field.
     */
    private final int minTimeout = 10;

    /**
     * Starts with an empty phone and customer ID, quantity 0 and a new sheet. A voucher must be
     * set with setVoucher before show(), which reads both voucher and productInfo.
     */
    public OrderCheckout(Activity activity) {
        phoneNumber = "";
        customerId = "";
        bottomSheet = new BottomSheetDialog(activity);
        this.activity = activity;
        session = ConfigStore.getInstance(activity);
        quantity = 0;
        // Used for the shipping_address and favorites queries, and for the favorite inserts and
        // deletes in toggleFavorite.
        database = new DatabaseHelper(activity).getReadableDatabase();
    }

    /**
     * Runs when the phone sheet is shown. It keeps the keyboard open with the window resized
     * around it, and sets the peek height to the measured content height so the sheet opens
     * showing the whole form. The height is only known after layout, which is why this is done in
     * the show listener.
     */
    private static void setupSheetSoftInput(View view, DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
    }

    public void setBillingDetails(Object details) {
        billingDetails = details;
    }

    public void setCustomerId(String customerId) {
        // Null is stored as empty, because show(), the buy button and the coupon request all treat
        // an empty ID as missing.
        this.customerId = customerId == null ? "" : customerId;
    }

    public void setStoredName(String name) {
        storedName = name;
    }

    public void setSecondaryIcon(Drawable drawable) {
        secondaryIcon = drawable;
    }

    public void setSkipPhone(boolean skipPhone) {
        this.skipPhone = skipPhone;
    }

    public void setFavoriteListener(FavoriteListener listener) {
        favoriteListener = listener;
    }

    public void setProductImage(Drawable drawable) {
        productImage = drawable;
    }

    public void setActionListener(OrderActionListener listener) {
        actionListener = listener;
    }

    /**
     * Input of three or more characters is reduced to digits, and a leading 628 becomes 08. For
     * example, "+62 812-34" becomes "6281234" and then "081234". Shorter non-null input is kept
     * exactly as given, and null becomes empty.
     */
    public void setPhoneNumber(String num) {
        if (num != null && num.length() >= 3) {
            num = num.replaceAll("[\\D]", "");
            if (num.startsWith("628")) {
                num = "08".concat(num.substring(3));
            }
        } else if (num == null) num = "";
        phoneNumber = num;
    }

    public void setStoredPhone(String phone) {
        storedPhone = phone;
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
        // Looks up the product for the voucher's product code. The voucher must not be null, and
        // productInfo is what show() and the summary read for labels and the phone requirement.
        productInfo = session.getProductById(voucher.getProductCode());
    }

    /**
     * Checks in this order: the coupon flag; a shipped voucher (type not 0) with no saved address;
     * a quantity outside the voucher's min–max when max is above 1; a missing phone or customer ID
     * for type 0 unless skipPhone is set; no address chosen yet; otherwise the summary. For
     * example, type 0 with min 1, max 5 and quantity 0 opens the quantity step.
     */
    public void show() {
        if (openWithNewFlow) {
            openWithNewFlow = false;
            showCouponDialog();
        } else if (voucher.getType() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
            showShippingEmptyDialog();
        } else if ((voucher.getMinQuantity() > quantity || quantity > voucher.getMaxQuantity()) && voucher.getMaxQuantity() > 1) {
            showQuantityDialog();
        } else if ((phoneNumber.isEmpty() && productInfo.isPhoneRequired() || productInfo.getCustomerIdLabel() != null && customerId.isEmpty()) && voucher.getType() == 0 && !skipPhone) {
            showPhoneDialog();
        } else if (voucher.getType() != 0 && shippingAddress == null) {
            showShippingDialog();
        } else {
            showOrderDetailsDialog();
        }
        // Each branch only sets the sheet's content and listeners. The sheet is shown once, here.
        bottomSheet.show();
    }

    // Dialog order detail

    private void onBuyClick(MaterialCheckBox checkBox, TextInputEditText hpWa, TextInputLayout hpWaContainer, View v) {
        // With the notification box ticked, the typed number needs at least 8 characters, or the
        // field shows an error and nothing is sent. With it unticked, an empty notification number
        // is sent. In both cases the current voucher's ID goes to submitOrder.
        int voucherId;
        String hp;
        if (checkBox.isChecked()) {
            if (hpWa.getText() == null || hpWa.getText().toString().length() < 8) {
                hpWaContainer.setError(activity.getString(R.string.error_wa));
                hpWaContainer.setErrorEnabled(true);
                return;
            }
            voucherId = voucher.getVoucherId();
            hp = hpWa.getText().toString();
        } else {
            voucherId = voucher.getVoucherId();
            hp = "";
        }
        submitOrder(voucherId, hp);
    }

    private void onOrderDetailsClose(View v) {
        bottomSheet.dismiss();
    }

    /**
     * Shows customer info for the current voucher, customer ID and phone in layout. field selects
     * the customer-ID slot or the phone slot. Prefilled billingDetails is shown without a request.
     * An empty result is asked for again straight from the callback until elapsedSeconds reaches
     * the reply's timeout, after which the button returns so the user can retry.
     */
    private void pollCheckerResult(final MaterialButton button, final ProgressBar progressBar, final LinearLayout layout, final String field) {
        // The button stays hidden while a check runs. Each retry hides it again.
        button.setVisibility(View.GONE);
        if (billingDetails != null) {
            progressBar.setVisibility(View.GONE);
            showCheckerResult(billingDetails, layout, field);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The nested requests[customer_info][...] keys are added to the session's base
            // parameters. customerId cannot be null after setCustomerId, but the check below keeps
            // the key present in any case.
            Map params = session.buildRequestParams();
            params.put("requests[customer_info][provider_id]", String.valueOf(voucher.getProviderId()));
            params.put("requests[customer_info][voucher_id]", String.valueOf(voucher.getVoucherId()));
            String id = customerId;
            if (id == null) id = "";
            params.put("requests[customer_info][customer_id]", id);
            params.put("requests[customer_info][phone_number]", phoneNumber);
            ApiClient api = new ApiClient(activity);
            api.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String result) {
                    // An elapsedSeconds of 0 means no timed check is running. The reply is then
                    // ignored, the button is restored and any timer is stopped.
                    if (elapsedSeconds == 0) {
                        progressBar.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer.purge();
                            pollTimer = null;
                        }
                        return;
                    }
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.getBoolean("success")) {
                            JSONObject customerInfo = response.getJSONObject("customer_info");
                            if (customerInfo.getBoolean("success")) {
                                // results as a JSONArray carries label/value rows. Otherwise the
                                // reply is read as a plain result string.
                                if (customerInfo.has("results") && customerInfo.get("results") instanceof JSONArray) {
                                    progressBar.setVisibility(View.GONE);
                                    Object details = customerInfo.getJSONArray("results");
                                    showCheckerResult(details, layout, field);
                                } else {
                                    String details = customerInfo.getString("result");
                                    if (details.isEmpty()) {
                                        // No result yet: ask again until the server's timeout has passed
                                        final int requiredTime = customerInfo.has("timeout") ? customerInfo.getInt("timeout") : minTimeout;
                                        // For example, with a timeout of 15, a reply at 6 seconds
                                        // sends another request. A reply at 15 or later hides the
                                        // spinner, brings back the button and cancels the timer.
                                        if (elapsedSeconds >= requiredTime) {
                                            progressBar.setVisibility(View.GONE);
                                            button.setVisibility(View.VISIBLE);
                                            if (pollTimer != null) {
                                                pollTimer.cancel();
                                                pollTimer.purge();
                                                pollTimer = null;
                                            }
                                        } else {
                                            // The next request goes out at once, with no wait, so
                                            // how long this repeats depends only on the timer
                                            // count and how fast the server answers.
                                            pollCheckerResult(button, progressBar, layout, field);
                                        }
                                        return;
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        showCheckerResult(details, layout, field);
                                    }
                                }
                                // Results that are shown return before the button line below, so
                                // after a success the button stays hidden.
                                return;
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                        // Reached when the outer or customer_info success flag is false, so the
                        // user can try the check again.
                        button.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        progressBar.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(String error) {
                    // Both branches hide the spinner and restore the button. Only the branch for 0
                    // also cancels the timer.
                    if (elapsedSeconds == 0) {
                        progressBar.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer.purge();
                            pollTimer = null;
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Only the IME "done" action is handled. Returning false lets the default editor handling go
     * on. A value of more than 10 digits is out of range without being parsed.
     */
    private boolean onQuantityEditorAction(TextInputEditText quantity, TextInputLayout quantityContainer, String errorText, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CharSequence seq = quantity.getText();
            // For example, with min 1 and max 50, "0" and "51" show the helper error, while "12"
            // is stored and the checkout is rebuilt, so show() moves past the quantity step.
            if (seq == null || seq.length() == 0 || seq.length() > 10 || Long.parseLong(seq.toString()) < voucher.getMinQuantity() || Long.parseLong(seq.toString()) > voucher.getMaxQuantity()) {
                quantityContainer.setError(errorText);
                quantityContainer.setErrorEnabled(true);
            } else {
                this.quantity = Integer.parseInt(seq.toString());
                restartCheckout();
            }
        }
        return false;
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Passes the order state to a fresh OrderCheckout and shows it, which reruns show()'s step
     * choice with the new value. Fields that are not copied start empty in the new instance:
     * coupon, payment code, billing details, stored phone and name, favorite listener, secondary
     * icon and skipPhone.
     */
    private void restartCheckout() {
        // The old sheet is closed first, because the new instance opens its own.
        if (bottomSheet.isShowing()) bottomSheet.dismiss();
        OrderCheckout checkout = new OrderCheckout(activity);
        checkout.setQuantity(quantity);
        checkout.setVoucher(voucher);
        checkout.setCustomerId(customerId);
        checkout.setPhoneNumber(phoneNumber);
        checkout.setProductImage(productImage);
        checkout.setCourier(courier);
        checkout.setShippingAddress(shippingAddress);
        checkout.setActionListener(actionListener);
        checkout.show();
    }

    private void setCourier(Courier courier) {
        this.courier = courier;
    }

    private void setShippingAddress(ShippingAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Same checks as onPhoneNextClick, run from the keyboard "done" key. Whatever the user typed,
     * it is saved as last_phone.
     */
    private boolean onPhoneEditorAction(TextInputEditText customerId, TextInputEditText phone, TextInputLayout customerIdContainer, TextInputLayout phoneContainer, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CharSequence seq = customerId.getText();
            CharSequence phoneSeq = phone.getText();
            if (phoneSeq != null)
                session.getPrefs().edit().putString("last_phone", phoneSeq.toString()).apply();
            // The customer ID is checked before the phone, so one press flags at most one field.
            if (productInfo.getCustomerIdLabel() != null && (seq == null || seq.length() == 0)) {
                customerIdContainer.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", productInfo.getCustomerIdLabel()));
            } else if (productInfo.isPhoneRequired() && (phoneSeq == null || phoneSeq.length() == 0)) {
                phoneContainer.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", activity.getString(R.string.phone_number)));
                phoneContainer.setErrorEnabled(true);
            } else {
                // The phone is taken only when the product requires one. The customer ID is taken
                // whenever the field has text.
                if (productInfo.isPhoneRequired())
                    phoneNumber = phoneSeq == null ? "" : phoneSeq.toString();
                if (seq != null) this.customerId = seq.toString();
                restartCheckout();
            }
        }
        return false;
    }

    private void onPhoneNextClick(TextInputEditText customerId, TextInputEditText phone, TextInputLayout customerIdContainer, TextInputLayout phoneContainer, View v) {
        CharSequence seq = customerId.getText();
        CharSequence phoneSeq = phone.getText();
        // The typed phone is saved as last_phone before validation, so even a rejected entry
        // prefills the next phone step.
        if (phoneSeq != null)
            session.getPrefs().edit().putString("last_phone", phoneSeq.toString()).apply();
        if (productInfo.getCustomerIdLabel() != null && (seq == null || seq.length() == 0)) {
            customerIdContainer.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", productInfo.getCustomerIdLabel()));
        } else if (productInfo.isPhoneRequired() && (phoneSeq == null || phoneSeq.length() == 0)) {
            phoneContainer.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", activity.getString(R.string.phone_number)));
            phoneContainer.setErrorEnabled(true);
        } else {
            if (productInfo.isPhoneRequired())
                phoneNumber = phoneSeq == null ? "" : phoneSeq.toString();
            if (seq != null) this.customerId = seq.toString();
            // Rebuilding with the new phone and ID lets show() move on, usually to the summary, or
            // to the address step for shipped vouchers.
            restartCheckout();
        }
    }

    /**
     * Builds the order form from the current state and sends it. Optional coupon, shipping and
     * courier fields are added only when those were chosen. An empty or null customer ID and phone
     * are sent as empty strings, and quantity 0 is sent as 1.
     */
    private void submitOrder(int voucherId, String notificationNumber) {
        Map params = session.buildRequestParams();
        // A voucherId of 0 falls back to the current voucher's ID.
        params.put("voucher_id", String.valueOf(voucherId == 0 ? voucher.getVoucherId() : voucherId));
        params.put("id_plgn", (customerId != null && !customerId.isEmpty()) ? customerId : "");
        params.put("phone", phoneNumber == null ? "" : phoneNumber);
        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("sms_notification", notificationNumber);
        if (couponItem != null) {
            params.put("coupon_code", couponItem.getCode());
            params.put("coupon_ref_id", couponItem.getTerms());
        }
        if (shippingAddress != null) {
            // For a shipped order, the receiver's phone overwrites the buyer phone put above.
            params.put("phone", shippingAddress.getPhone());
            params.put("shipping[name]", shippingAddress.getName());
            params.put("shipping[phone]", shippingAddress.getPhone());
            params.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            params.put("shipping[postal_code]", shippingAddress.getPostalCode());
            params.put("shipping[address]", shippingAddress.getAddress());
        }
        if (courier != null) params.put("shipping[courier_id]", courier.getId());
        // Null payment is sent as empty. The summary normally sets balance or the picked method
        // before buying.
        params.put("payment", paymentCode != null ? paymentCode : "");
        // On Android 6 or later without fine-location permission, the request goes straight out.
        // Otherwise the loading dialog is shown first. Both paths reach sendOrderRequest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sendOrderRequest(params);
        } else {
            showProgressThenSend(params);
        }
    }

    /**
     * Sends the order, asking for a PIN first when the session requires one. The PIN callback
     * calls back in with pin set, so the PIN is asked for once. While the request is out, a
     * receiver listens for token broadcasts. Each token is put into params and the order is sent
     * again; a broadcast without a token unregisters the receiver and hides the loading dialog.
     */
    private void sendOrderRequest(Map params) {
        if (session.usePinTrx() && !params.containsKey("pin")) {
            requestPin(params);
        } else {
            String phone = (String) params.get("phone");
            // An empty phone is filled from the user_phone preference. A missing phone key is left
            // as it is.
            if (phone != null && phone.isEmpty()) {
                phone = session.getPrefs().getString("user_phone", "");
                params.put("phone", phone);
            }
            // One loading dialog per instance, shared with showProgressThenSend and closed by
            // finishTransaction or on error.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                        .setMessage(activity.getString(R.string.processing))
                        .setCancelable(false)
                        .build();
            }
            if (!loadingDialog.isShowing()) loadingDialog.show();
            // Registered at most once per instance. Later sends with a new token reuse the same
            // receiver.
            if (tokenReceiver == null) {
                tokenReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getStringExtra("token") != null) {
                            // The same params map is reused, so the PIN and the latest token go
                            // with every resend.
                            params.put("token", intent.getStringExtra("token"));
                            sendOrderRequest(params);
                        } else {
                            activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;
                            loadingDialog.dismiss();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.w38s.TOKEN_RECEIVER");
                // From Android 13 the flag form is used. RECEIVER_NOT_EXPORTED keeps other apps
                // from delivering broadcasts to this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.registerReceiver(tokenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(tokenReceiver, filter);
                }
            }
            ApiClient api = new ApiClient(activity);
            api.request(session.buildApiUrl("order"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.getBoolean("success")) {
                            // success reports the request and status whether the order was placed.
                            // A false status shows the server's message and leaves the sheet open.
                            if (response.getBoolean("status")) {
                                // The order is placed, so no later token may send it again.
                                if (tokenReceiver != null) {
                                    activity.unregisterReceiver(tokenReceiver);
                                    tokenReceiver = null;
                                }
                                // The phone that was ordered becomes the prefill for later phone
                                // steps.
                                session.getPrefs().edit().putString("last_phone", phoneNumber != null ? phoneNumber : "").apply();
                                bottomSheet.dismiss();
                                // Order polling restarts the count at 1, and the task below adds
                                // one each second from time 0. pollTransaction reads the count to
                                // limit how long it waits.
                                elapsedSeconds = 1;
                                pollTimer = new Timer();
                                pollTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        elapsedSeconds += 1;
                                    }
                                }, 0, 1000);
                                // results.id is the new transaction's ID. Every detail poll and
                                // the final screen use it.
                                pollTransaction(api, response.getJSONObject("results").getInt("id"));
                            } else {
                                loadingDialog.dismiss();
                                showError(response.getString("message"));
                            }
                        } else {
                            loadingDialog.dismiss();
                            showError(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                        showError(e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    // The receiver is already gone if a token-less broadcast came first.
                    if (tokenReceiver != null) activity.unregisterReceiver(tokenReceiver);
                    tokenReceiver = null;
                    loadingDialog.dismiss();
                    showError(error);
                }
            });
        }
    }

    /**
     * Sends the message to the action listener when one is set. Otherwise it is shown in an error
     * dialog on the activity.
     */
    private void showError(String message) {
        if (actionListener == null) {
            SessionErrorDialog.showErrorDialog(activity, message, false);
        } else {
            actionListener.onError(message);
        }
    }

    /**
     * Creates the shared loading dialog when needed and shows it before sending. sendOrderRequest
     * then finds it already showing.
     */
    private void showProgressThenSend(Map params) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if (!loadingDialog.isShowing()) loadingDialog.show();
        sendOrderRequest(params);
    }

    /**
     * Renders a check result into layout. A non-empty JSONArray adds one row per [label, value]
     * pair; a String is shown as HTML; an empty String, an empty array or any other value hides
     * layout. A field equal to the phone-number label routes the output to the phone slots, and
     * any other field to the customer-ID slots.
     */
    private void showCheckerResult(Object result, LinearLayout layout, String field) {
        if (result instanceof JSONArray && ((JSONArray) result).length() > 0) {
            LinearLayout dest = layout.findViewById(field.equals(activity.getString(R.string.phone_number)) ? R.id.checkerResult2View : R.id.checkerResultView);
            try {
                for (int i = 0; i < ((JSONArray) result).length(); i++) {
                    // Each entry must be an array with at least two values. A bad entry throws and
                    // hides the whole rows container, although layout itself is still made visible
                    // below.
                    JSONArray detail = ((JSONArray) result).getJSONArray(i);
                    View itemView = View.inflate(activity, R.layout.order_details_billing_detail_item, null);
                    ((TextView) itemView.findViewById(R.id.text)).setText(detail.getString(0));
                    ((TextView) itemView.findViewById(R.id.text2)).setText(detail.getString(1));
                    dest.addView(itemView);
                }
                dest.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                dest.setVisibility(View.GONE);
            }
        } else if (result instanceof String) {
            String text = (String) result;
            if (text.isEmpty()) {
                layout.setVisibility(View.GONE);
                return;
            } else {
                TextView view = layout.findViewById(field.equals(activity.getString(R.string.phone_number)) ? R.id.checkerResult2Text : R.id.checkerResultText);
                // The flag form of fromHtml needs Android 7. Older versions use the one-argument
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    view.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    view.setText(Html.fromHtml(text));
                }
                view.setVisibility(View.VISIBLE);
            }
        } else {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * When set, errors and finished orders are reported here instead of through a dialog or a new
     * screen. The input fields' end icons also call the clear methods.
     */
    public interface OrderActionListener {
        void onClearPhone(TextInputEditText field);

        void onClearField(TextInputEditText field);

        void onError(String message);

        /**
         * transactionId comes from the order reply. responseData is the last details JSON, or null
         * when no details could be read.
         */
        void onShowDetails(int transactionId, String responseData);
    }

    // Dialog shipping

    private void onShippingDialogClose(View v) {
        bottomSheet.dismiss();
    }

    /**
     * Shown for a shipped voucher when no address is saved. It reuses the shipping layout with the
     * list hidden and the empty view shown, and its button opens the address screen in add mode.
     */
    private void showShippingEmptyDialog() {
        View contentView = View.inflate(activity, R.layout.order_shipping_dialog, null);
        contentView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
        contentView.findViewById(R.id.close).setOnClickListener(this::onShippingDialogClose);
        contentView.findViewById(R.id.button).setOnClickListener(this::onAddAddressFromEmpty);
        bottomSheet.setContentView(contentView);
        // Peek height is set once the sheet is showing, when the content has a measured height.
        bottomSheet.setOnShowListener(dialog -> setupShippingEmptySheet(contentView, dialog));
    }

    private void onAddAddressFromEmpty(View v) {
        bottomSheet.dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    /**
     * Asks for the transaction PIN. On submit the PIN goes into params and the order is sent
     * again, and it now passes the PIN check. Cancelling only closes the PIN dialog, so the order
     * is not sent.
     */
    private void requestPin(Map params) {
        new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
            @Override
            public void onPinSubmitted(PinVerifyDialog dialog, String pin) {
                dialog.dismissDialog();
                params.put("pin", pin);
                // Kirim ulang
                sendOrderRequest(params);
            }

            @Override
            public void onCancelled(PinVerifyDialog dialog) {
                dialog.dismissDialog();
            }
        }).show();
    }

    /**
     * Sets the empty sheet's peek height to its content height so the whole message and button
     * show at once.
     */
    private static void setupShippingEmptySheet(View contentView, DialogInterface dialog) {
        BottomSheetDialog drawerDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = drawerDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
    }

    /**
     * Notified after each favorite toggle. Setting it is also what makes the summary show the
     * favorite button.
     */
    public interface FavoriteListener {
        void onFavoriteChanged(int voucherId, boolean isFavorite);
    }

    // Dialog quantity

    private void showQuantityDialog() {
        // Quantity step. The field is prefilled with the voucher's minimum and checked against min
        // and max from both the keyboard "done" action and the next button.
        View contentView = View.inflate(activity, R.layout.order_quantity_dialog, null);
        TextInputEditText quantity = contentView.findViewById(R.id.quantity);
        quantity.setText(String.valueOf(voucher.getMinQuantity()));
        // Puts the cursor after the first character, which is the end of the text only when the
        // minimum has one digit.
        quantity.setSelection(1);
        // The enclosing TextInputLayout is the field's grandparent, because the Material text
        // field sits inside an inner frame.
        TextInputLayout quantityContainer = (TextInputLayout) quantity.getParent().getParent();
        // For example, min 1 and max 100 turn the helper text's {MIN} and {MAX} into 1 and 100.
        String errorText = activity.getString(R.string.quantity_helper).replace("{MIN}", String.valueOf(voucher.getMinQuantity())).replace("{MAX}", String.valueOf(voucher.getMaxQuantity()));
        quantity.setOnEditorActionListener(((v, actionId, event) -> onQuantityEditorAction(quantity, quantityContainer, errorText, v, actionId, event)));
        FloatingActionButton fab = contentView.findViewById(R.id.next);
        fab.setColorFilter(Color.WHITE);
        // The next button hides while the keyboard is open, when the "done" key is the way to
        // confirm.
        KeyboardVisibility.addListener(activity, visible -> setFabVisible(fab, visible));
        fab.setOnClickListener(v -> onQuantityNextClick(quantity, quantityContainer, errorText, v));
        bottomSheet.setContentView(contentView);
        bottomSheet.setOnShowListener(dialog -> setupQuantitySheet(contentView, dialog));
    }

    /**
     * Keeps the keyboard open with the window resized, and sets the peek height to the measured
     * content.
     */
    private static void setupQuantitySheet(View contentView, DialogInterface dialog) {
        BottomSheetDialog drawerDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = drawerDialog.findViewById(R.id.design_bottom_sheet);
        if (drawerDialog.getWindow() != null) {
            drawerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (bottomSheet != null)
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
    }

    private static void setFabVisible(FloatingActionButton view, boolean visible) {
        view.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Same range check as the "done" action. For example, with min 2 and max 10, "1" shows the
     * error, while "4" is stored and the checkout is rebuilt.
     */
    private void onQuantityNextClick(TextInputEditText quantity, TextInputLayout quantityContainer, String errorText, View v) {
        CharSequence seq = quantity.getText();
        if (seq == null || seq.length() == 0 || Integer.parseInt(seq.toString()) < voucher.getMinQuantity() || Integer.parseInt(seq.toString()) > voucher.getMaxQuantity()) {
            quantityContainer.setError(errorText);
            quantityContainer.setErrorEnabled(true);
        } else {
            this.quantity = Integer.parseInt(seq.toString());
            restartCheckout();
        }
    }

    /**
     * Reads the new transaction's details and picks the next step. An inquiry or bill-check
     * product with ppob_product opens a new checkout for that product. product_choices with items
     * opens a choice sheet. A transaction still in process is asked about again until
     * elapsedSeconds reaches 10. Everything else, including errors and bad JSON, ends in
     * finishTransaction.
     */
    private void pollTransaction(ApiClient api, int transactionId) {
        session.requestTransactionDetails(api, transactionId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // 0 means no timer is counting, so the details are not read and the result screen
                // opens with no data.
                if (elapsedSeconds == 0) {
                    finishTransaction(transactionId, null);
                    return;
                }
                try {
                    JSONObject response = new JSONObject(result);
                    JSONObject details = response.getJSONObject("transaction_details");
                    if (details.getBoolean("success")) {
                        JSONObject results = details.getJSONObject("results");
                        if ((results.has("is_inquiry_product") && results.getBoolean("is_inquiry_product")) || (results.has("is_ppob_cek") && results.getBoolean("is_ppob_cek"))) {
                            if (results.has("ppob_product")) {
                                loadingDialog.dismiss();
                                showPpobDetails(results, Voucher.fromJson(activity, results.getJSONObject("ppob_product")));
                                return;
                            } else {
                                if (results.has("product_choices") && results.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                    loadingDialog.dismiss();
                                    // The choice sheet takes over here, and finishTransaction is
                                    // not called on this path.
                                    new ProductChoiceSheet(activity, results.getInt("id"), results.getJSONObject("product_choices")).show();
                                } else {
                                    if (!results.getBoolean("is_in_process")) {
                                        finishTransaction(transactionId, result);
                                    } else {
                                        // Still processing: keep asking for up to ten seconds
                                        if (elapsedSeconds < 10) {
                                            // Polls again at once from the callback. For example,
                                            // at 4 seconds another request goes out; at 10 the
                                            // timer is stopped and the last reply is shown.
                                            pollTransaction(api, transactionId);
                                        } else {
                                            if (pollTimer != null) {
                                                pollTimer.cancel();
                                                pollTimer.purge();
                                                pollTimer = null;
                                            }
                                            finishTransaction(transactionId, result);
                                        }
                                    }
                                    return;
                                }
                            }
                        } else {
                            finishTransaction(transactionId, result);
                        }
                    } else {
                        finishTransaction(transactionId, result);
                    }
                    return;
                } catch (JSONException e) {
                }
                finishTransaction(transactionId, null);
            }

            @Override
            public void onError(String error) {
                finishTransaction(transactionId, null);
            }
        });
    }

    /**
     * Opens a second checkout for the bill product returned by the inquiry. A non-empty
     * billing_details array, or, when that key is absent, a non-empty sn string, becomes its
     * billingDetails, so its checker shows the bill at once without a request. Phone, customer ID
     * and listener carry over, and quantity starts at 0.
     */
    private void showPpobDetails(JSONObject response, Voucher ppobProductDetails) throws JSONException {
        OrderCheckout checkout = new OrderCheckout(activity);
        checkout.setVoucher(ppobProductDetails);
        Object details = null;
        if (response.has("billing_details")) {
            if (response.getJSONArray("billing_details").length() > 0) {
                details = response.getJSONArray("billing_details");
            }
        } else if (!response.getString("sn").isEmpty()) {
            details = response.getString("sn");
        }
        checkout.setBillingDetails(details);
        checkout.setPhoneNumber(phoneNumber);
        if (customerId != null) checkout.setCustomerId(customerId);
        if (actionListener != null) checkout.setActionListener(actionListener);
        checkout.show();
    }

    /**
     * Stops polling, hides the loading dialog and closes the sheet. Without a listener it opens
     * the transaction details screen with the ID and any data, then finishes the current activity.
     * With a listener it passes both to onShowDetails.
     */
    private void finishTransaction(int transactionId, String result) {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        if (actionListener == null) {
            bottomSheet.dismiss();
            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
            intent.putExtra("id", transactionId);
            if (result != null) intent.putExtra("data", result);
            activity.startActivity(intent);
            activity.finish();
        } else {
            bottomSheet.dismiss();
            actionListener.onShowDetails(transactionId, result);
        }
    }

    /**
     * Builds the summary sheet. It shows product and voucher labels, an optional HTML description,
     * either shipping and courier lines or the plain price, and, for type 0 vouchers, customer ID
     * and phone rows with an optional checker. It also sets up the payment choice, an optional
     * notification number, and a buy button whose label and state depend on the voucher.
     */
    private void showOrderDetailsDialog() {
        View contentView = View.inflate(activity, R.layout.order_details_dialog, null);
        ((TextView) contentView.findViewById(R.id.title)).setText(R.string.order_details);
        contentView.findViewById(R.id.dialogCloseButton).setOnClickListener(this::onOrderDetailsClose);
        if (favoriteListener != null) {
            ImageButton fav = contentView.findViewById(R.id.buttonFavorite);
            // The favorite state is read from whether the favorites table has a row for this
            // voucher ID.
            isFavorite = DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + voucher.getVoucherId(), null) != 0;
            if (isFavorite) {
                fav.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
            }
            fav.setVisibility(View.VISIBLE);
            fav.setOnClickListener(v -> toggleFavorite(fav, v));
        }
        WebView webView;
        ImageView productImageView = contentView.findViewById(R.id.imageView);
        if (productImage != null) {
            productImageView.setImageDrawable(productImage);
        } else {
            productImageView.setVisibility(View.GONE);
        }
        TextView productNameView = contentView.findViewById(R.id.productName);
        TextView providerNameView = contentView.findViewById(R.id.providerName);
        TextView voucherNameView = contentView.findViewById(R.id.voucher);
        TextView priceView = contentView.findViewById(R.id.price);
        TextView customerIdView = contentView.findViewById(R.id.customerId);
        TextView phoneNumberView = contentView.findViewById(R.id.phoneNumber);
        productNameView.setText(productInfo.getName());
        ((TextView) contentView.findViewById(R.id.labelProviderName)).setText(productInfo.getProviderLabel());
        providerNameView.setText(voucher.getProviderName());
        ((TextView) contentView.findViewById(R.id.labelVoucher)).setText(productInfo.getVoucherLabel());
        voucherNameView.setText(voucher.getVoucherName());
        String description = session.getVoucherDescription(voucher.getProductCode(), voucher.getVoucherId());
        if (description != null && !description.isEmpty()) {
            webView = contentView.findViewById(R.id.webView);
            // A tapped link in the description closes the sheet and is opened through the session.
            // Returning true stops the web view from loading it.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    bottomSheet.dismiss();
                    session.openLink(url);
                    return true;
                }
            });
            session.loadHtmlContent(activity, webView, description);
            contentView.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }
        if (shippingAddress != null) {
            ((TextView) contentView.findViewById(R.id.shippingReceiver)).setText(shippingAddress.getName());
            ((TextView) contentView.findViewById(R.id.shippingPhone)).setText(shippingAddress.getPhone());
            // For example, address "Main St 1", city "Town", province "Region" and postal code
            // "12345" read "Main St 1 Town - Region 12345".
            String address = shippingAddress.getAddress() + " " + shippingAddress.getCity() + " - " + shippingAddress.getProvince() + " " + shippingAddress.getPostalCode();
            ((TextView) contentView.findViewById(R.id.shippingAddress)).setText(address);
            ((TextView) contentView.findViewById(R.id.courierName)).setText(courier.getName());
            ((TextView) contentView.findViewById(R.id.courierCost)).setText(courier.getCostStr());
            ((TextView) contentView.findViewById(R.id.etd)).setText(courier.getEstimation().substring(5));
            ((TextView) contentView.findViewById(R.id.paymentAmount)).setText(courier.getPaymentAmountStr());
        } else {
            contentView.findViewById(R.id.shipment).setVisibility(View.GONE);
            ((TextView) contentView.findViewById(R.id.paymentAmount)).setText(voucher.getPriceText());
        }
        // Customer ID and phone rows apply only to type 0 vouchers. Other types hide both.
        if (voucher.getType() == 0) {
            boolean useChecker = false;
            if (productInfo.getCustomerIdLabel() != null) {
                customerIdView.setText(customerId);
                ((TextView) contentView.findViewById(R.id.labelCustomerId)).setText(productInfo.getCustomerIdLabel());
                final MaterialButton checker = contentView.findViewById(R.id.checkerButton);
                final ProgressBar progressBar = contentView.findViewById(R.id.progressBar);
                final LinearLayout checkerResult = contentView.findViewById(R.id.checkerResult);
                // With a checker label, the button starts a timed check and is clicked at once by
                // code, so the check runs as soon as the summary is built.
                if (voucher.getCheckerLabel() != null) {
                    useChecker = true;
                    checker.setVisibility(View.VISIBLE);
                    checker.setText(voucher.getCheckerLabel());
                    checker.setOnClickListener(v -> {
                        // Starting at 1 tells the callbacks a check is running. ElapsedTickTask
                        // then adds one each second.
                        elapsedSeconds = 1;
                        pollTimer = new Timer();
                        pollTimer.schedule(new ElapsedTickTask(this), 0, 1000);
                        pollCheckerResult(checker, progressBar, checkerResult, productInfo.getCustomerIdLabel());
                    });
                    checker.performClick();
                } else {
                    // Without a checker label, prefilled billing details still go through the same
                    // path, which shows them without a request.
                    if (billingDetails != null)
                        pollCheckerResult(checker, progressBar, checkerResult, productInfo.getCustomerIdLabel());
                }
            } else {
                ((LinearLayout) customerIdView.getParent().getParent()).setVisibility(View.GONE);
            }
            if (productInfo.isPhoneRequired()) {
                phoneNumberView.setText(phoneNumber);
                // The phone checker is used only when the customer-ID checker is not, so at most
                // one check runs per summary.
                if (!useChecker && voucher.getCheckerLabel() != null) {
                    final MaterialButton phoneChecker = contentView.findViewById(R.id.checkerButton2);
                    final ProgressBar phoneProgressBar = contentView.findViewById(R.id.progressBar2);
                    final LinearLayout phoneCheckerResult = contentView.findViewById(R.id.checkerResult2);
                    phoneChecker.setVisibility(View.VISIBLE);
                    phoneChecker.setText(voucher.getCheckerLabel());
                    phoneChecker.setOnClickListener(v -> {
                        // Same timed start as the customer-ID check, but counted by
                        // PhoneElapsedTickTask.
                        elapsedSeconds = 1;
                        pollTimer = new Timer();
                        pollTimer.schedule(new PhoneElapsedTickTask(this), 0, 1000);
                        pollCheckerResult(phoneChecker, phoneProgressBar, phoneCheckerResult, activity.getString(R.string.phone_number));
                    });
                    phoneChecker.performClick();
                }
            } else {
                ((LinearLayout) phoneNumberView.getParent().getParent()).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) customerIdView.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) phoneNumberView.getParent().getParent()).setVisibility(View.GONE);
        }
        // For example, price 10000 and quantity 3 show formatted 10000 x 3 = formatted 30000. A
        // quantity of 0 or 1 shows the voucher's own price text.
        priceView.setText(quantity > 1 ? session.formatCurrency(voucher.getPrice()) + " x " + quantity + " = " + session.formatCurrency(voucher.getPrice() * quantity) : voucher.getPriceText());
        final ArrayList methods = session.getPayments();
        // With no payment methods the balance is used, and no choice is shown.
        if (methods.size() == 0) {
            paymentCode = "balance";
            contentView.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
        } else {
            Map<String, String> paymentNames = new HashMap<>();
            ArrayList<String> paymentNamesFiltered = new ArrayList<>();
            for (int i = 0; i < methods.size(); i++) {
                PaymentMethod method = (PaymentMethod) methods.get(i);
                paymentNames.put(method.getCode(), method.getName());
                // The map holds both code→name and name→code, so one map answers lookups in either
                // direction.
                paymentNames.put(method.getName(), method.getCode());
                if (!method.isDisabled()) paymentNamesFiltered.add(method.getName());
            }
            // balance is the default code. Its display name is looked up in the map built above.
            paymentCode = "balance";
            final TextView selectedPaymentName = contentView.findViewById(R.id.selectedPaymentName);
            selectedPaymentName.setText(paymentNames.get(paymentCode));
            // The picker is not opened when the only enabled method is the default one, since
            // there is nothing else to choose.
            if (paymentNamesFiltered.size() == 1 && paymentNamesFiltered.get(0).equals(paymentNames.get(paymentCode))) {
                contentView.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
            } else {
                contentView.findViewById(R.id.selectedPaymentLayout).setOnClickListener(v -> onPaymentSelected(methods, selectedPaymentName, v));
            }
        }
        MaterialCheckBox checkbox = contentView.findViewById(R.id.checkbox);
        TextInputEditText wa = contentView.findViewById(R.id.notification);
        TextInputLayout waContainer = (TextInputLayout) wa.getParent().getParent();
        // On one particular session host, the product, provider and price rows are hidden, and an
        // optional notification number is offered, entered when the checkbox is ticked.
        if (session.getHost().equals("partner-shop.example")) {
            ((LinearLayout) productNameView.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) providerNameView.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) priceView.getParent().getParent()).setVisibility(View.GONE);
            contentView.findViewById(R.id.notificationDivider).setVisibility(View.VISIBLE);
            ((LinearLayout) checkbox.getParent()).setVisibility(View.VISIBLE);
            wa.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit clears an earlier length error on the number.
                    waContainer.setErrorEnabled(false);
                }
            });
            waContainer.setEndIconOnClickListener(v -> onClearNotificationClick(wa, v));
            checkbox.setOnCheckedChangeListener((v, isChecked) -> setLayoutVisibleFromCheck(waContainer, v, isChecked));
        }
        final MaterialButton buy = contentView.findViewById(R.id.buttonBuy);
        // Enabled when the needed phone and customer ID are present, or always for vouchers other
        // than type 0. The && parts bind before the final ||.
        buy.setEnabled((!phoneNumber.isEmpty() || !productInfo.isPhoneRequired()) && (productInfo.getCustomerIdLabel() == null || !customerId.isEmpty()) || voucher.getType() != 0);
        // The label follows product code prefixes first, then voucher name prefixes. The first
        // match wins, and without a match the layout's default label stays.
        if (voucher.getProductCode().startsWith("rental") || voucher.getProductCode().startsWith("sewa")) {
            buy.setText(R.string.rent_now);
        } else if (voucher.getProductCode().startsWith("donasi")) {
            buy.setText(R.string.donation_now);
        } else if (voucher.getVoucherName().toLowerCase().startsWith("cek")) {
            buy.setText(R.string.cek_now);
        } else if (voucher.getVoucherName().toLowerCase().startsWith("bayar")) {
            buy.setText(R.string.pay_now);
        }
        buy.setOnClickListener(v -> onBuyClick(checkbox, wa, waContainer, v));
        // Runs last, so an unavailable voucher overrides any label and enabled state set above.
        if (voucher.getStatus() != 1) {
            buy.setText(activity.getString(R.string.not_available));
            buy.setEnabled(false);
        }
        bottomSheet.setContentView(contentView);
        bottomSheet.setOnShowListener(dialog -> setupDetailsSheet(contentView, dialog));
    }

    /**
     * Lists every payment method in a dialog. Disabled methods show an icon and get no click
     * listener. Tapping any other method sets paymentCode and the shown name, then closes the
     * dialog.
     */
    private void showPaymentDialog(ArrayList methods, TextView selectedText) {
        View contentView = View.inflate(activity, R.layout.order_payment_dialog, null);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            // Uses the dialog field, which is assigned below before any row can be tapped.
            private void select(ArrayList methods, int position, TextView selectedText, View v) {
                dialog.dismiss();
                paymentCode = ((PaymentMethod) methods.get(position)).getCode();
                selectedText.setText(((PaymentMethod) methods.get(position)).getName());
            }

            public void bind(PaymentMethodHolder holder, int position) {
                // Only the first row shows its divider.
                if (position == 0) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
                holder.name.setText(((PaymentMethod) methods.get(position)).getName());
                if (((PaymentMethod) methods.get(position)).isDisabled()) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.itemView.setEnabled(false);
                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(v -> select(methods, position, selectedText, v));
                }
            }

            @Override
            public PaymentMethodHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.order_payment_list, parent, false);
                return new PaymentMethodHolder(view);
            }

            @Override
            public int getItemCount() {
                return methods.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bind((PaymentMethodHolder) holder, position);
            }
        });
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setCancelable(true);
        builder.setView(contentView);
        dialog = builder.create();
        dialog.show();
    }

    private void onPaymentSelected(ArrayList methods, TextView selectedText, View v) {
        showPaymentDialog(methods, selectedText);
    }

    private void onClearNotificationClick(TextInputEditText wa, View v) {
        actionListener.onClearField(wa);
    }

    /**
     * Ticking the checkbox shows the notification number field, and unticking hides it.
     */
    private static void setLayoutVisibleFromCheck(TextInputLayout view, CompoundButton v, boolean isChecked) {
        view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the summary sheet's peek height to its measured content height.
     */
    private static void setupDetailsSheet(View contentView, DialogInterface dialog) {
        BottomSheetDialog drawerDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = drawerDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
    }

    // Dialog phone

    private void showPhoneDialog() {
        // Phone and customer-ID step. The ID field appears only when the product has a label for
        // it, and the phone field only when a phone is required. Focus goes to the first visible
        // field. The ID is prefilled from storedName, and the phone from storedPhone or, failing
        // that, from the last_phone preference.
        View contentView = View.inflate(activity, R.layout.order_phone_number_dialog, null);
        TextInputEditText customerId = contentView.findViewById(R.id.customerId);
        TextInputLayout customerIdContainer = (TextInputLayout) customerId.getParent().getParent();
        if (productInfo.getCustomerIdLabel() != null) {
            customerIdContainer.setHint(productInfo.getCustomerIdLabel());
            customerIdContainer.setVisibility(View.VISIBLE);
            if (secondaryIcon != null) customerIdContainer.setEndIconDrawable(secondaryIcon);
            customerIdContainer.setEndIconTintList(androidx.appcompat.content.res.AppCompatResources.getColorStateList(activity, R.color.colorPrimary));
            customerId.requestFocus();
        }
        TextInputEditText phone = contentView.findViewById(R.id.phoneNumber);
        TextInputLayout phoneContainer = (TextInputLayout) phone.getParent().getParent();
        if (!productInfo.isPhoneRequired()) {
            phoneContainer.setVisibility(View.GONE);
            // With no phone field, the ID field gets the keyboard "done" action instead of moving
            // to the next field.
            if (productInfo.getCustomerIdLabel() != null)
                customerId.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            // Focus moves to the phone only when the ID field did not take it above.
            if (!customerId.isFocused()) phone.requestFocus();
        }
        // The end icons are wired only when an action listener exists to handle them.
        if (actionListener != null) {
            customerIdContainer.setEndIconOnClickListener(v -> clearPhoneField(customerId, v));
            phoneContainer.setEndIconOnClickListener(v -> clearCustomerField(phone, v));
        }
        // This local value is used only when the storedPhone field is null.
        String storedPhone = session.getPrefs().getString("last_phone", null);
        if (this.storedName != null) {
            customerId.setText(this.storedName);
            customerId.setSelection(this.storedName.length());
        }
        if (this.storedPhone != null) {
            phone.setText(this.storedPhone);
            phone.setSelection(this.storedPhone.length());
        } else if (storedPhone != null) {
            phone.setText(storedPhone);
            phone.setSelection(storedPhone.length());
        }
        phone.setOnEditorActionListener((v, actionId, event) -> onPhoneEditorAction(customerId, phone, customerIdContainer, phoneContainer, v, actionId, event));
        FloatingActionButton fab = contentView.findViewById(R.id.next);
        fab.setColorFilter(Color.WHITE);
        // As in the quantity step, the next button hides while the keyboard is open.
        KeyboardVisibility.addListener(activity, visible -> setFabVisibleStatic(fab, visible));
        fab.setOnClickListener(v -> onPhoneNextClick(customerId, phone, customerIdContainer, phoneContainer, v));
        bottomSheet.setContentView(contentView);
        bottomSheet.setOnShowListener(dialog -> setupSheetSoftInput(contentView, dialog));
    }

    private static void setFabVisibleStatic(FloatingActionButton view, boolean visible) {
        view.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void clearCustomerField(TextInputEditText field, View v) {
        actionListener.onClearField(field);
    }

    private void clearPhoneField(TextInputEditText field, View v) {
        actionListener.onClearPhone(field);
    }


    /**
     * Caches a payment row's name, disabled icon and divider, so binding does not look them up
     * again.
     */
    static class PaymentMethodHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final ImageView icon;
        private final View divider;

        PaymentMethodHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            name = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    // Dialog Coupon

    private void showCouponDialog() {
        // Coupon step. Any chosen code is prefilled and an empty list is set up; the coupon
        // request is sent from the show listener. Dismissing the sheet calls show() again, so the
        // checkout carries on with the chosen coupon.
        View contentView = View.inflate(activity, R.layout.order_coupon_dialog, null);
        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        EditText code = contentView.findViewById(R.id.code);
        if (couponItem != null) code.setText(couponItem.getCode());
        final MaterialButton apply = contentView.findViewById(R.id.button);
        TextView listTitle = contentView.findViewById(R.id.title);
        LinearLayout progressLayout = contentView.findViewById(R.id.progressLayout);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        CouponListAdapter couponListAdapter = new CouponListAdapter();
        recyclerView.setAdapter(couponListAdapter);
        bottomSheet.setCancelable(true);
        bottomSheet.setContentView(contentView);
        // Every way of closing the sheet goes through this listener: back, the toolbar, applying a
        // code or picking a coupon.
        bottomSheet.setOnDismissListener(this::onSheetDismissed);
        bottomSheet.setOnShowListener(dialog -> setupCouponSheet(contentView, toolbar, couponListAdapter, apply, code, progressLayout, listTitle, dialog));
    }

    /**
     * Runs once the coupon sheet is showing. It wires the toolbar, the list and the apply button,
     * then asks the server for coupons that fit the voucher, phone, customer ID, quantity, courier
     * and payment. CouponResponseCallback fills the list.
     */
    private void setupCouponSheet(View contentView, Toolbar toolbar, CouponListAdapter couponListAdapter, final MaterialButton apply, EditText code, LinearLayout progressLayout, TextView listTitle, DialogInterface dialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
        toolbar.setNavigationOnClickListener(this::onCouponCloseClick);
        couponListAdapter.setClickListener(position -> onCouponSelected(couponListAdapter, position));
        apply.setOnClickListener(v -> onCouponApplyClick(code, v));
        Map params = session.buildRequestParams();
        params.put("requests[coupon][product]", String.valueOf(voucher.getProductCode()));
        params.put("requests[coupon][provider_id]", String.valueOf(voucher.getProviderId()));
        params.put("requests[coupon][voucher_id]", String.valueOf(voucher.getVoucherId()));
        String phone = phoneNumber;
        if (phone == null) phone = "";
        params.put("requests[coupon][phone_number]", phone);
        params.put("requests[coupon][customer_id]", (customerId != null && !customerId.isEmpty()) ? customerId : "");
        // Quantity 0 is sent as 1, as in the order itself.
        params.put("requests[coupon][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("requests[coupon][courier]", courier != null ? courier.getId() : "");
        params.put("requests[coupon][payment]", paymentCode == null ? "" : paymentCode);
        ApiClient apiClient = new ApiClient(activity);
        apiClient.request(session.buildApiUrl("get"), params, new CouponResponseCallback(this, dialog, progressLayout, listTitle, couponListAdapter));
    }

    /**
     * Adds or removes this voucher's favorites row, swaps the icon, shows a toast and then
     * notifies the favorite listener. The listener must be set; the summary wires this button only
     * when it is.
     */
    private void toggleFavorite(ImageButton favImageButton, View v) {
        if (isFavorite) {
            isFavorite = false;
            database.delete("favorites", "voucher_id=" + voucher.getVoucherId(), null);
            favImageButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_favorite_border_black_24dp));
            ToastHelper.makeText(activity, activity.getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        } else {
            isFavorite = true;
            ContentValues values = new ContentValues();
            // The row stores product code, provider and voucher IDs. The summary's check above
            // uses only voucher_id.
            values.put("product_id", voucher.getProductCode());
            values.put("provider_id", voucher.getProviderId());
            values.put("voucher_id", voucher.getVoucherId());
            database.insert("favorites", null, values);
            favImageButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
            ToastHelper.makeText(activity, activity.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        }
        favoriteListener.onFavoriteChanged(voucher.getVoucherId(), isFavorite);
    }

    private void onCouponCloseClick(View v) {
        bottomSheet.dismiss();
    }

    /**
     * A listed coupon keeps its code and ref_id for the order. Dismissing the sheet then reruns
     * show().
     */
    private void onCouponSelected(CouponListAdapter couponListAdapter, int position) {
        this.couponItem = couponListAdapter.getCoupon(position);
        bottomSheet.dismiss();
    }

    /**
     * Empty text removes the coupon. A code different from the chosen one becomes a bare coupon
     * with empty terms, and the same code keeps the listed coupon. For example, after picking A10,
     * applying "A10" keeps its ref_id, while applying "B20" sends an empty coupon_ref_id.
     */
    private void onCouponApplyClick(EditText code, View v) {
        String couponCode = code.getText().toString();
        if (couponCode.isEmpty()) {
            this.couponItem = null;
        } else if (this.couponItem == null || !this.couponItem.getCode().equals(couponCode)) {
            this.couponItem = new CouponListAdapter.Coupon().setCode(code.getText().toString()).setTerms("").setName("").setDescription("").setSelected(true);
        }
        bottomSheet.dismiss();
    }

    /**
     * Reruns the step choice on this same instance once the coupon sheet closes.
     */
    private void onSheetDismissed(DialogInterface dialog) {
        show();
    }

    // Dialog Shipping

    private void showShippingDialog() {
        // Address step. All saved addresses are loaded, newest id first, into a list. Tapping one
        // stores it, closes the sheet and fetches courier costs for it.
        View contentView = View.inflate(activity, R.layout.order_shipping_dialog, null);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        ArrayList<ShippingAddress> shippingAddresses = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
        int count = cursor.getCount();
        // With zero rows the loop below never runs, so the empty cursor is not read.
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            shippingAddresses.add(ShippingAddress.fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            private void select(ShippingAddress address, View v) {
                shippingAddress = address;
                bottomSheet.dismiss();
                loadShippingCosts();
            }

            public void bind(ShippingAddressHolder holder, int position) {
                ShippingAddress address = shippingAddresses.get(position);
                if (position == 0) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
                holder.receiverName.setText(address.getName());
                holder.receiverPhone.setText(address.getPhone());
                // For example, "Main St 1, Town, Region 12345".
                String rawText = address.getAddress() + ", " + address.getCity() + ", " + address.getProvince() + " " + address.getPostalCode();
                holder.addressText.setText(rawText);
                holder.itemView.setOnClickListener(v -> select(address, v));
            }

            @Override
            public ShippingAddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.shipping_address_list, parent, false);
                return new ShippingAddressHolder(view);
            }

            @Override
            public int getItemCount() {
                return shippingAddresses.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bind((ShippingAddressHolder) holder, position);
            }
        });
        contentView.findViewById(R.id.close).setOnClickListener(this::onShippingCloseClick);
        contentView.findViewById(R.id.button).setOnClickListener(this::onAddAddressClick);
        bottomSheet.setContentView(contentView);
        bottomSheet.setOnShowListener(dialog -> setupShippingSheet(contentView, dialog));
    }

    private void onShippingCloseClick(View v) {
        bottomSheet.dismiss();
    }

    private void onAddAddressClick(View v) {
        bottomSheet.dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    private static void setupShippingSheet(View contentView, DialogInterface dialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
    }

    /**
     * Asks the server for courier options for the chosen address and quantity (0 sent as 1),
     * behind its own loading dialog. A successful reply opens the courier picker, and any failure
     * goes to showError.
     */
    private void loadShippingCosts() {
        // This loading dialog is local and separate from the shared one used while ordering.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(activity.getString(R.string.processing)).setCancelable(false).build();
        loadingDialog.show();
        Map params = session.buildRequestParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(voucher.getVoucherId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
        params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        ApiClient api = new ApiClient(activity);
        api.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.getBoolean("success")) {
                        JSONObject shippingCosts = response.getJSONObject("shipping_costs");
                        if (shippingCosts.getBoolean("success")) {
                            showCourierDialog(shippingCosts.getJSONArray("results"));
                        } else {
                            showError(shippingCosts.getString("message"));
                        }
                    } else {
                        showError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                showError(error);
            }
        });
    }

    /**
     * Builds Courier items from the reply and lists them in a dialog. Picking one stores it and
     * rebuilds the checkout, so show() no longer stops at the address step. A bad entry stops
     * parsing but keeps the entries read before it.
     */
    private void showCourierDialog(JSONArray couriers) {
        final String estimationText = activity.getResources().getString(R.string._estimation_);
        final ArrayList<Courier> courierItems = new ArrayList<>();
        try {
            Courier item;
            for (int i = 0; i < couriers.length(); i++) {
                JSONObject courierJson = couriers.getJSONObject(i);
                item = new Courier();
                item.setId(courierJson.getString("id"));
                item.setName(courierJson.getString("name"));
                item.setCost(courierJson.getInt("cost"));
                item.setCostStr(courierJson.getString("cost_str"));
                // The template's {EST} placeholder is replaced with the reply's etd. The summary
                // later displays this text without its first five characters.
                item.setEstimation(estimationText.replace("{EST}", courierJson.getString("etd")));
                item.setPaymentAmount(courierJson.getInt("payment_amount"));
                item.setPaymentAmountStr(courierJson.getString("payment_amount_str"));
                courierItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        View view = View.inflate(activity, R.layout.order_courier_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            private void select(ArrayList<Courier> courierItems, int position, View v) {
                // Closes the picker through the dialog field, which is assigned below before any
                // row can be tapped.
                dialog.dismiss();
                courier = courierItems.get(position);
                restartCheckout();
            }

            public void bind(CourierHolder holder, int position) {
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.name.setText(courierItems.get(position).getName());
                holder.estimation.setText(courierItems.get(position).getEstimation());
                holder.cost.setText(courierItems.get(position).getCostStr());
                holder.itemView.setOnClickListener(v -> select(courierItems, position, v));
            }

            @Override
            public CourierHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.order_courier_list, parent, false);
                return new CourierHolder(view);
            }

            @Override
            public int getItemCount() {
                return courierItems.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bind((CourierHolder) holder, position);
            }
        });
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Caches a saved-address row's receiver, phone, address text and divider.
     */
    static class ShippingAddressHolder extends RecyclerView.ViewHolder {
        private final TextView receiverName;
        private final TextView receiverPhone;
        private final TextView addressText;
        private final View divider;

        ShippingAddressHolder(View v) {
            super(v);
            divider = v.findViewById(R.id.divider);
            receiverName = v.findViewById(R.id.shippingReceiver);
            receiverPhone = v.findViewById(R.id.shippingPhone);
            addressText = v.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Caches a courier row's name, estimation, cost and divider.
     */
    static class CourierHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final TextView estimation;
        private final TextView cost;

        CourierHolder(View v) {
            super(v);
            divider = v.findViewById(R.id.divider);
            name = v.findViewById(R.id.name);
            estimation = v.findViewById(R.id.estimation);
            cost = v.findViewById(R.id.cost);
        }
    }
}

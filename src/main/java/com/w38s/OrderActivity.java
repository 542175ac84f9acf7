/*
 * Lets the user order one product. The product id comes from the intent, and vouchers and
 * validators come first from the config cache, then from the API when the cache is empty or a
 * refresh is asked for. The phone field runs provider detection after a typing pause: each
 * validator's regex is tried against the number, the first known provider is chosen, and
 * applyProvider lists that provider's vouchers, sorted by price or name, in productAdapter.
 * Tapping a voucher opens OrderCheckout. The customer-id icon opens the contact picker, the
 * barcode scanner or a calendar, chosen from the field's label. vouchers, providerNames,
 * providerId and lastPrefix are shared by detection, the dropdown and the list, and initData runs
 * 200 ms after onCreate, once every view is found.
 */
package com.w38s;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.journeyapps.barcodescanner.BarcodeResult;
import scanner.BarcodeScannerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adapter.ProductListAdapter;

import app.checkout.DialogBuilder;
import app.checkout.OrderCheckout;
import app.checkout.SessionErrorDialog;

import loading.LoadingDialog;

import app.model.ConfigStore;
import app.model.Product;
import app.model.Voucher;

import util.ApiClient;
import util.DatabaseHelper;
import utils.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends ContactPickerActivity implements BarcodeScannerView.BarcodeResultListener {

    /**
     * Replaced by each afterTextChanged and cancelled by each onTextChanged, so only the last
     * pause in typing leads to detection.
     */
    Timer debounceTimer;
    ProductListAdapter productAdapter;
    ProviderAdapter providerAdapter;
    /**
     * Provider id as a String mapped to its name, holding only providers that occur in vouchers.
     * setupProviderAdapter also uses it to skip duplicates, and detectProvider ignores any
     * validator provider missing from it.
     */
    HashMap providerNames;
    /**
     * Voucher objects for this product, filtered by providerIds. applyProvider sorts this list in
     * place.
     */
    ArrayList vouchers;
    /**
     * Entries are objects with a "regex" string and a "providers" array of int ids.
     */
    JSONArray validators;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    BottomSheetDialog scannerSheet;
    SQLiteDatabase database;
    /**
     * The phone number at the last regex match. Detection is skipped while the number still starts
     * with it: after a match on "0812", typing "08123" is skipped, but deleting back to "081" runs
     * detection again.
     */
    String lastPrefix;
    Product product;
    TextInputEditText phoneInput, customerIdInput, searchInput;
    TextInputLayout phoneLayout, customerIdLayout;
    AutoCompleteTextView providerDropdown;
    LinearLayout toolsLayout;
    TabLayout tabs;
    ImageButton searchButton;
    TextWatcher searchWatcher;
    TextView voucherLabel;
    /**
     * barcodeMode and dateMode come from the customer-id label. fixedProvider is set when the
     * intent carries provider_id; it locks the dropdown and turns off phone detection.
     */
    boolean barcodeMode, fixedProvider = false, dateMode;
    /**
     * Field that receives the scanned text: customerIdInput, or a checkout field when the scan
     * starts from the checkout.
     */
    EditText targetInput;
    /**
     * Built from the "provider_ids" extra as id to name, in the given order. It stays null when
     * provider_id is present or the extra is absent.
     */
    LinkedHashMap providerIds;
    /**
     * Non-null only while a scanner sheet exists, so onPause and onResume touch the camera only
     * while it is open.
     */
    BarcodeScannerView scanner;
    /**
     * 0 means no provider is chosen, and applyProvider does nothing for 0.
     */
    int providerId = 0;

    /**
     * The customer-id label picks the end icon, matched case-insensitively. "barcode" or "qrcode"
     * opens the scanner, "tanggal" opens the calendar, and any other label opens the contact
     * picker. With a null label the field's visibility and icon are left as they are.
     */
    private void setupInputs() {
        if (product.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(product.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            // Example: the label "Scan QRCode" contains "qrcode", so the else branch sets
            // barcodeMode.
            if (!product.getCustomerIdLabel().toLowerCase().contains("barcode") && !product.getCustomerIdLabel().toLowerCase().contains("qrcode")) {
                if (product.getCustomerIdLabel().toLowerCase().contains("tanggal")) {
                    dateMode = true;
                    customerIdLayout.setEndIconDrawable(R.drawable.ic_date_range_primary_24dp);
                    customerIdLayout.setEndIconOnClickListener(v -> onDateClick(v));
                } else {
                    customerIdLayout.setEndIconOnClickListener(v -> onCustomerIconClick(v));
                }
            } else {
                barcodeMode = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_crop_free_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(v -> onBarcodeClick(v));
            }
        }

        // The dropdown sits two parents below its TextInputLayout, the same way as the other
        // inputs here.
        TextInputLayout providerLayout = (TextInputLayout) providerDropdown.getParent().getParent();
        providerLayout.setHint(product.getProviderLabel());
        // A provider locked by the intent cannot be changed from the dropdown.
        if (fixedProvider && providerId != 0) {
            providerLayout.setEnabled(false);
        }
        // hideSearch reads voucherLabel, so it must be set before any provider is selected.
        voucherLabel = findViewById(R.id.voucherLabel);
        voucherLabel.setText(product.getVoucherLabel());
        phoneLayout.setVisibility(product.isPhoneRequired() ? View.VISIBLE : View.GONE);
        phoneLayout.setEndIconOnClickListener(v -> onPhoneIconClick(v));

        // A phone number passed in by the intent is filled in; detection runs on it once the
        // providers are known. This runs before the text watcher is attached below, so setText
        // does not also start a debounced detection.
        if (getIntent().getStringExtra("phone") != null) {
            phoneInput.setText(getIntent().getStringExtra("phone"));
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));
        }

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                // Drops the detection pending from the previous text, so rapid keystrokes never
                // stack up detections.
                if (debounceTimer != null) {
                    debounceTimer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable text) {
                // With a locked provider the number never changes the provider.
                if (fixedProvider && providerId != 0) {
                    return;
                }
                // Wait for typing to pause before detecting the provider
                debounceTimer = new Timer();
                debounceTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on a background thread, so detection, which changes
                        // views, is posted to the UI thread. text is read at that moment, so it
                        // holds the latest input.
                        runOnUiThread(() -> detectProvider(formatPhoneNumber(text.toString())));
                    }
                }, 400);
            }
        });
    }

    /**
     * The layout manager follows the show-image setting. A tap builds an OrderCheckout from the
     * tapped voucher, the current phone and customer id, and an icon that matches the customer-id
     * mode.
     */
    private void setupRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = config.createLayoutManager(config.showProductImage());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        productAdapter = new ProductListAdapter(this);
        productAdapter.setClickListener(new ProductListAdapter.OnProductClickListener() {
            @Override
            public void onItemClick(int position) {
                OrderCheckout checkout = new OrderCheckout(OrderActivity.this);
                checkout.setVoucher(productAdapter.getProduct(position));
                if (phoneInput.getText() != null) {
                    checkout.setPhoneNumber(phoneInput.getText().toString());
                }
                if (customerIdInput.getText() != null) {
                    checkout.setCustomerId(customerIdInput.getText().toString());
                    if (barcodeMode) {
                        checkout.setSecondaryIcon(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
                    } else if (dateMode) {
                        checkout.setSecondaryIcon(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
                    }
                }
                // These callbacks let the checkout reuse this screen's contact picker, scanner,
                // calendar and error dialog.
                checkout.setActionListener(new OrderCheckout.OrderActionListener() {
                    @Override
                    public void onShowDetails(int orderId, String responseData) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", orderId);
                        if (responseData != null) {
                            intent.putExtra("data", responseData);
                        }
                        startActivity(intent);
                        // Finishing means back from the details screen does not return to this
                        // order form.
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        SessionErrorDialog.showErrorDialog(context, message, false);
                    }

                    @Override
                    public void onClearField(TextInputEditText field) {
                        setPickListener((phoneNumber, name, photoUri) -> {
                            setTextKeepCursor(field, phoneNumber);
                        });
                    }

                    // The customer-id field in the checkout gets the same input tool as this
                    // screen's field: scanner, calendar or contact picker.
                    @Override
                    public void onClearPhone(TextInputEditText field) {
                        if (barcodeMode) {
                            // Aims the scan result at the checkout's field instead of
                            // customerIdInput.
                            targetInput = field;
                            requestCamera();
                        } else if (dateMode) {
                            showCalendar(field);
                        } else {
                            setPickListener((phoneNumber, name, photoUri) -> {
                                setTextKeepCursor(field, phoneNumber);
                            });
                        }
                    }
                });
                checkout.show();
            }
        });
        recyclerView.setAdapter(productAdapter);
    }

    /**
     * The search field's layout is found once and handed to showSearch so its close icon can be
     * wired there.
     */
    private void setupSearch() {
        searchInput = findViewById(R.id.search);
        TextInputLayout searchLayout = (TextInputLayout) searchInput.getParent().getParent();
        searchButton.setOnClickListener(v -> showSearch(searchLayout, v));

        if (config.showProductImageButton()) {
            findViewById(R.id.showHideImage).setOnClickListener(v -> toggleImages(v));
        } else {
            findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }

        findViewById(R.id.sort).setOnClickListener(v -> toggleSort(v));
    }

    /**
     * The watcher is removed before setText(""), so clearing the query does not run one more
     * filter on the list.
     */
    private void hideSearch() {
        searchInput.removeTextChangedListener(searchWatcher);
        voucherLabel.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        ((TextInputLayout) searchInput.getParent().getParent()).setVisibility(View.GONE);
        searchInput.setText("");
        toolsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Calls the network only when forced or when either cache is empty. For example, with 5 cached
     * vouchers, 3 cached validators and forceLoad false, nothing happens. The loading dialog
     * blocks the screen and is dismissed on both success and error.
     */
    private void loadData(boolean forceLoad) {
        if (forceLoad || vouchers.size() == 0 || validators.length() == 0) {
            final LoadingDialog loading = new LoadingDialog
                    .LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.loading))
                    .setCancelable(false)
                    .build();
            loading.show();
            // The base parameters come from config. The extra keys ask for the balance, the
            // validators and this product's vouchers.
            Map<String, String> params = config.buildRequestParams();
            params.put("requests[0]", "balance");
            params.put("requests[2]", "validators");
            params.put("requests[vouchers][product]", product.getId());
            new ApiClient(this).request(config.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    loading.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            if (json.has("validators")) {
                                // The fresh validators replace the in-memory list and are cached
                                // for later screens.
                                validators = json.getJSONObject("validators").getJSONArray("results");
                                config.saveValidators(validators);
                            }
                            if (json.has("vouchers")) {
                                config.saveVouchers(product.getId(), json.getJSONObject("vouchers").getJSONArray("results"));
                                // Cached first and then re-read through the same filter as in
                                // onCreate, so providerIds still applies.
                                vouchers = config.getFilteredVouchers(product.getId(), providerIds);
                                if (getIntent().getIntExtra("provider_id", 0) != 0) {
                                    fixedProvider = true;
                                    providerId = getIntent().getIntExtra("provider_id", 0);
                                }
                                // A fresh map makes setupProviderAdapter add every provider from
                                // the new vouchers instead of skipping ones seen before.
                                providerNames = new HashMap();
                                // Clearing lastPrefix lets detection run again against the
                                // freshly loaded validators.
                                lastPrefix = null;
                                // Clears the old provider and product list, because the previous
                                // selection may not exist in the new data.
                                providerDropdown.setAdapter(null);
                                providerDropdown.setText("");
                                if (productAdapter != null) {
                                    productAdapter.clearProducts();
                                }
                                setupProviderAdapter(forceLoad);
                                // Runs detection again on a number already typed, since setText on
                                // the dropdown and clearProducts left nothing selected.
                                if (!fixedProvider && phoneInput.length() > 0) detectProvider(formatPhoneNumber(phoneInput.getText().toString()));
                            }
                        } else {
                            SessionErrorDialog.showErrorDialog(context, json.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        // requireNonNull throws if the exception has no message.
                        SessionErrorDialog.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                @Override
                public void onError(String error) {
                    loading.dismiss();
                    SessionErrorDialog.showErrorDialog(context, error, false);
                }
            });
        }
    }

    private void onPhoneIconClick(View v) {
        setPickListener((phone, name, photoUri) -> {
            setTextKeepCursor(phoneInput, phone);
        });
    }

    private void onBarcodeClick(View v) {
        targetInput = customerIdInput;
        requestCamera();
    }

    private void onDateClick(View v) {
        showCalendar(customerIdInput);
    }

    private void onCustomerIconClick(View v) {
        setPickListener((phone, name, photoUri) -> {
            setTextKeepCursor(customerIdInput, phone);
        });
    }

    /**
     * applyProvider is given the current provider, so the full unfiltered list for that provider
     * comes back. With providerId 0 the list stays as it is.
     */
    private void onSearchClose(View v) {
        hideSearch();
        selectProvider(providerId);
    }

    /**
     * The filter watcher is attached only while search is open. Each keystroke then filters
     * productAdapter, and the end icon closes search.
     */
    private void showSearch(TextInputLayout searchLayout, View v) {
        searchButton.setVisibility(View.GONE);
        toolsLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
        voucherLabel.setVisibility(View.GONE);
        searchInput.addTextChangedListener(searchWatcher);
        searchLayout.setEndIconOnClickListener(v2 -> onSearchClose(v2));
    }

    /**
     * Flips the stored setting, then rebuilds the layout manager and tells the adapter, since both
     * depend on whether images show.
     */
    private void toggleImages(View v) {
        if (config.showProductImage()) {
            config.saveShowProductImage(false);
            ToastHelper.makeText(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        } else {
            config.saveShowProductImage(true);
            ToastHelper.makeText(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        }
        layoutManager = config.createLayoutManager(config.showProductImage());
        recyclerView.setLayoutManager(layoutManager);
        productAdapter.setShowImages(config.showProductImage());
    }

    /**
     * Flips the stored setting. selectProvider then re-sorts vouchers and lists them again in the
     * new order.
     */
    private void toggleSort(View v) {
        if (config.isSortEnabled()) {
            config.saveSort(false);
            ToastHelper.makeText(context, getString(R.string.sort_by_name), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        } else {
            config.saveSort(true);
            ToastHelper.makeText(context, getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        }
        selectProvider(providerId);
    }

    private void onNavigateUp(View v) {
        onBackPressed();
    }

    /**
     * The order matters. setupRecycler creates productAdapter, which detection and applyProvider
     * fill, and setupInputs sets voucherLabel, which hideSearch needs. With cached vouchers the
     * list fills at once, and loadData(false) then does nothing unless a cache is empty.
     */
    private void initData() {
        setupRecycler();
        setupInputs();
        setupSearch();
        if (vouchers.size() != 0) {
            setupProviderAdapter(false);
            if (!fixedProvider && phoneInput.length() > 0) detectProvider(formatPhoneNumber(phoneInput.getText().toString()));
        }
        loadData(false);
    }

    private void refresh(SwipeRefreshLayout refreshLayout) {
        loadData(true);
        // The refresh spinner stops at once, and the loading dialog shows progress instead.
        refreshLayout.setRefreshing(false);
    }

    private boolean onRefreshItem(MenuItem menuItem) {
        loadData(true);
        // Returning false leaves the menu click unconsumed, so the normal options-item handling
        // still runs.
        return false;
    }

    /**
     * The peek height is set to the full display height so the sheet opens fully. The camera
     * starts only once the sheet is shown, with this activity as result handler.
     */
    private void onScannerShow(DialogInterface dialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(metrics.heightPixels);
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    /**
     * Nulling scanner keeps onResume from restarting a camera whose sheet is gone.
     */
    private void onScannerDismiss(DialogInterface dialog) {
        if (scanner != null) {
            scanner.stopCamera();
            scanner = null;
        }
    }

    /**
     * Used by the full dropdown. With forceLoad true, picking the provider already chosen lists it
     * again; otherwise only a change does.
     */
    private void onProviderPicked(boolean forceLoad, AdapterView adapterView, View view, int i, long l) {
        int selected = (int) providerAdapter.getItemId(i);
        if (forceLoad || providerId != selected) {
            providerId = selected;
            selectProvider(selected);
        }
    }

    /**
     * Used by the dropdown that setupProviderList narrows to detected providers; only a changed
     * provider is listed again.
     */
    private void onProviderItemPicked(AdapterView adapterView, View view, int i, long l) {
        int selectedId = (int) providerAdapter.getItemId(i);
        if (providerId != selectedId) {
            providerId = selectedId;
            selectProvider(selectedId);
        }
    }

    /**
     * CalendarView months are 0-based, hence the +1, and day and month are padded to two digits to
     * give dd/MM/yyyy. Example: month 8 and day 3 give "03/09/" followed by the year. The first
     * date change fills the field and closes the dialog.
     */
    private static void setDateText(EditText text, DialogInterface dialog, CalendarView calendarView, int year, int month, int day) {
        String thisDay = String.valueOf(day);
        String thisMonth = String.valueOf(month + 1);
        String thisYear = String.valueOf(year);
        if (thisDay.length() == 1) {
            thisDay = "0" + thisDay;
        }
        if (thisMonth.length() == 1) {
            thisMonth = "0" + thisMonth;
        }
        text.setText(thisDay + "/" + thisMonth + "/" + thisYear);
        dialog.dismiss();
    }

    /**
     * Bound in the dialog's onShow so the listener holds the shown dialog and can dismiss it.
     */
    private static void bindCalendar(CalendarView calendarView, EditText text, DialogInterface dialog) {
        calendarView.setOnDateChangeListener((view, year, month, day) ->
                setDateText(text, dialog, view, year, month, day));
    }

    /**
     * Orders by ascending price.
     */
    private static int compareByAmount(Voucher o1, Voucher o2) {
        return o1.getPrice() - o2.getPrice();
    }

    /**
     * Orders by voucher name with String.compareTo, which is case-sensitive.
     */
    private static int compareByName(Voucher o1, Voucher o2) {
        return o1.getVoucherName().compareTo(o2.getVoucherName());
    }

    /**
     * Every validator whose regex finds a match anywhere in the number (find, not a whole-number
     * match) adds its known providers to readyProviders, without duplicates, as String ids. The
     * first known provider across validators in array order is chosen. On a match the dropdown
     * shows its name, its vouchers are listed and the tabs are hidden.
     */
    private void detectProvider(String msisdn) {
        if (lastPrefix == null || !msisdn.startsWith(lastPrefix)) {
            try {
                List readyProviders = new ArrayList<>();
                String detectedProviderName = null;
                int detectedProvider = 0;
                // Match the number against each validator's pattern and collect known providers
                for (int i = 0; i < validators.length(); i++) {
                    JSONObject validator = validators.getJSONObject(i);
                    Pattern pattern = Pattern.compile(validator.getString("regex"));
                    Matcher matcher = pattern.matcher(msisdn);
                    if (matcher.find()) {
                        // Set on any regex match, even when none of that validator's providers are
                        // known.
                        lastPrefix = msisdn;
                        JSONArray providers = validator.getJSONArray("providers");
                        for (int j = 0; j < providers.length(); j++) {
                            if (providerNames.containsKey(String.valueOf(providers.getInt(j)))) {
                                if (!readyProviders.contains(String.valueOf(providers.getInt(j)))) {
                                    readyProviders.add(providers.getInt(j) + "");
                                }
                                if (detectedProvider == 0) {
                                    detectedProvider = providers.getInt(j);
                                    detectedProviderName = (String) providerNames.get(String.valueOf(providers.getInt(j)));
                                }
                            }
                        }
                    }
                }
                if (detectedProvider != 0) {
                    // For this one configured host the dropdown is narrowed to the providers that
                    // matched the number.
                    if (config.getHost().equals("reseller-one.example")) {
                        setupProviderList(readyProviders);
                    }
                    providerId = detectedProvider;
                    providerDropdown.setText(detectedProviderName);
                    selectProvider(providerId);
                    tabs.setVisibility(View.GONE);
                } else {
                    // Cleared so the next keystroke tries detection again instead of being
                    // skipped.
                    lastPrefix = null;
                    if (config.getHost().equals("reseller-one.example")) {
                        // Emptied first, or setupProviderAdapter skips every provider it has seen.
                        providerNames = new HashMap();
                        setupProviderAdapter(false);
                    }
                    providerDropdown.setText("");
                    productAdapter.clearProducts();
                    tabs.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // A malformed validator entry ends detection for this input, and the error is only
                // logged.
                e.printStackTrace();
            }
        }
    }

    /**
     * From API 23 on, camera access is a runtime permission. Request code 101 is the one
     * onRequestPermissionsResult checks, and on older versions the permission is granted at
     * install.
     */
    private void requestCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 101);
            } else {
                openScanner();
            }
        } else {
            openScanner();
        }
    }

    /**
     * A new scanner view is made for each opening and stored in scanner. The camera waits for the
     * sheet's onShow, and dismissing the sheet stops it.
     */
    private void openScanner() {
        View view = View.inflate(context, R.layout.barcode_scanner, null);
        ((ViewGroup) view.findViewById(R.id.content_frame)).addView(scanner = new BarcodeScannerView(this));
        scannerSheet = new BottomSheetDialog(context);
        scannerSheet.setContentView(view);
        scannerSheet.setOnShowListener(dialog -> onScannerShow(dialog));
        scannerSheet.setOnDismissListener(dialog -> onScannerDismiss(dialog));
        scannerSheet.show();
    }

    /**
     * Builds the dropdown only from providers that are both in readyProviders and in vouchers, in
     * voucher order. A local list removes duplicates, so providerNames is left as it is.
     */
    private void setupProviderList(List readyProviders) {
        providerAdapter = new ProviderAdapter();
        providerDropdown.setAdapter(providerAdapter);
        List providersID = new ArrayList<>();
        for (int i = 0; i < vouchers.size(); i++) {
            String providerID = String.valueOf(((Voucher) vouchers.get(i)).getProviderId());
            if (readyProviders.contains(providerID) && !providersID.contains(providerID)) {
                providersID.add(providerID);
                ProviderItem item = new ProviderItem();
                item.setId(((Voucher) vouchers.get(i)).getProviderId());
                item.setName(((Voucher) vouchers.get(i)).getProviderName());
                item.setChecked(false);
                providerAdapter.addItem(item);
            }
        }
        providerDropdown.setOnItemClickListener((adapterView, view, i, l) ->
                onProviderItemPicked(adapterView, view, i, l));
    }

    /**
     * providerNames doubles as the set of providers already added, so only vouchers with a
     * provider not yet in it make a new item. Example: vouchers with provider ids 3, 3 and 7 give
     * the items 3 and 7. Callers reset the map first to get the full list.
     */
    private void setupProviderAdapter(boolean forceLoad) {
        providerAdapter = new ProviderAdapter();
        providerDropdown.setAdapter(providerAdapter);
        for (int i = 0; i < vouchers.size(); i++) {
            String providerID = String.valueOf(((Voucher) vouchers.get(i)).getProviderId());
            if (!providerNames.containsKey(providerID)) {
                providerNames.put(providerID, ((Voucher) vouchers.get(i)).getProviderName());
                ProviderItem item = new ProviderItem();
                item.setId(((Voucher) vouchers.get(i)).getProviderId());
                item.setName(((Voucher) vouchers.get(i)).getProviderName());
                item.setChecked(false);
                providerAdapter.addItem(item);
            }
        }
        providerDropdown.setOnItemClickListener((adapterView, view, i, l) ->
                onProviderPicked(forceLoad, adapterView, view, i, l));
        // A locked provider is shown and listed at once, if any loaded voucher belongs to it.
        if (fixedProvider && providerNames.containsKey(String.valueOf(providerId))) {
            providerDropdown.setText((CharSequence) providerNames.get(String.valueOf(providerId)));
            selectProvider(providerId);
        }
    }

    private void showCalendar(EditText field) {
        CalendarView calendarView = new CalendarView(context);
        Dialog dialog = new DialogBuilder(context)
                .setView(calendarView)
                .create();
        dialog.setOnShowListener(d -> bindCalendar(calendarView, field, d));
        dialog.show();
    }

    /**
     * Lists the provider's vouchers and closes search if it is open.
     */
    private void selectProvider(int providerId) {
        applyProvider(providerId, true);
    }

    /**
     * Sorts the shared vouchers list in place by the current setting, then copies only the
     * vouchers of providerId into productAdapter.
     */
    private void applyProvider(int providerId, boolean closeSearch) {
        if (providerId == 0) {
            return;
        }
        if (config.isSortEnabled()) {
            Collections.sort(vouchers, (Voucher o1, Voucher o2) ->
                    compareByAmount(o1, o2));
        } else {
            Collections.sort(vouchers, (Voucher o1, Voucher o2) ->
                    compareByName(o1, o2));
        }
        if (closeSearch) {
            hideSearch();
        }
        // Sets providerAdapter on the dropdown again after every selection.
        providerDropdown.setAdapter(providerAdapter);
        productAdapter.clearProducts();
        for (int j = 0; j < vouchers.size(); j++) {
            if (((Voucher) vouchers.get(j)).getProviderId() == providerId) {
                productAdapter.addProduct((Voucher) vouchers.get(j));
            }
        }
        // A visible search button means search is closed. Only then is the tools row shown, and
        // only when the list has products.
        if (searchButton.getVisibility() == View.VISIBLE) {
            toolsLayout.setVisibility(productAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBarcodeResult(BarcodeResult result) {
        targetInput.setText(result.getText());
        if (scannerSheet != null) {
            scannerSheet.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productId = null;
        if (getIntent().getStringExtra("product_id") != null) {
            productId = getIntent().getStringExtra("product_id");
        } else if (getIntent().getStringExtra("key") != null) {
            productId = getIntent().getStringExtra("key");
        } else if (getIntent().getStringExtra("id") != null) {
            productId = getIntent().getStringExtra("id");
        }
        if (productId == null) {
            onBackPressed();
            return;
        }
        product = config.getProductById(productId);
        if (product == null) {
            onBackPressed();
            return;
        }
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            fixedProvider = true;
            providerId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            // Entries are "id|name" pairs separated by ';'
            String[] rawArray = getIntent().getStringExtra("provider_ids").split(";");
            providerIds = new LinkedHashMap();
            for (String item : rawArray) {
                // The limit 2 keeps any later '|' inside the name. Example: "3|Alpha;7" gives
                // {"3": "Alpha", "7": ""}.
                String[] pv = item.split("\\|", 2);
                providerIds.put(pv[0], pv.length > 1 ? pv[1] : "");
            }
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> onNavigateUp(v));
        }
        toolbar.setTitle(product.getName());
        // Read-only handle, closed in onDestroy.
        database = new DatabaseHelper(context).getReadableDatabase();
        providerNames = new HashMap();
        providerAdapter = new ProviderAdapter();
        vouchers = config.getFilteredVouchers(product.getId(), providerIds);
        validators = config.getValidators();
        customerIdInput = findViewById(R.id.customerID);
        customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        providerDropdown = findViewById(R.id.provider);
        toolsLayout = findViewById(R.id.tools);
        searchButton = findViewById(R.id.btnSearch);
        tabs = findViewById(R.id.tabs);
        // Hidden until hideSearch shows it, which happens when a provider is first listed.
        searchButton.setVisibility(View.GONE);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (productAdapter != null) {
                    productAdapter.getFilter().filter(s.toString());
                }
            }
        };
        // The Handler is bound to the main thread, so initData runs there 200 ms later.
        new Handler().postDelayed(() -> initData(), 200);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> refresh(swipeRefreshLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A refresh action is added only for these configured hosts, and it forces a reload.
        if (config.getHost().equals("reseller-two.example") || config.getHost().equals("reseller-three.example") || config.getHost().equals("reseller-four.example")) {
            MenuItem menuItem = menu.add(R.string.refresh);
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_baseline_refresh_white_24);
            menuItem.setOnMenuItemClickListener(item -> onRefreshItem(item));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending provider detection and the database handle go with the screen.
        if (debounceTimer != null) {
            debounceTimer.cancel();
        }
        if (database != null) {
            database.close();
        }
    }

    /**
     * Keeps its own item list: getCount, getItem and getItemId read from it. ArrayAdapter's
     * getView puts getItem's name into R.id.name, and getItemId supplies the provider id that the
     * pick handlers read.
     */
    class ProviderAdapter extends ArrayAdapter {

        private final ArrayList<ProviderItem> items = new ArrayList();

        ProviderAdapter() {
            super(context, R.layout.order_provider_list, R.id.name);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).getName();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The divider is shown only on the first row, and is reset on every other row because
            // rows are recycled.
            if (position == 0) {
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Notifies after each addition so the open dropdown updates.
         */
        private void addItem(ProviderItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

    }

    /**
     * Holds the id and display name of one provider entry in the dropdown.
     */
    private static class ProviderItem {

        private String name;
        private int id;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        private boolean checked;

        private void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

}

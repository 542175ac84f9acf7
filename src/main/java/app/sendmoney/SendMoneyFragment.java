/*
 * Runs a money-transfer form. One combined request loads the account balance and the transfer
 * settings (limits, base service fee, banks, branches), and the form controls are wired up only if
 * the transfer service reports success. On submit, the amount, bank, branch and account number are
 * validated locally. A check request then looks up the account holder's name, retrying once with
 * an inquiry flag after two seconds if the name comes back empty. The same parameter map then
 * passes through a details dialog and a password dialog, and is re-sent with the action switched
 * to send. Results reach the host through SendMoneyListener, and the balance, fee and bank data
 * stored at load time are read by every later step.
 */
package app.sendmoney;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vmd.vandopulsa.R;
import com.w38s.KtpVerificationActivity;
import com.w38s.VerificationsActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.adapter.ContactListAdapter;
import app.checkout.DialogBuilder;
import app.checkout.SessionErrorDialog;
import app.model.BankItem;
import app.model.ConfigStore;

import loading.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import utils.ToastHelper;

public class SendMoneyFragment extends Fragment {
    /**
     * Host used as the Context for requests, dialogs and intents; it comes from the constructor
     * or, when that passed null, from onAttach.
     */
    private Activity activity;
    /**
     * Inflated once and then reused: onCreateView returns it unchanged on later calls, so the
     * loaded state and wired listeners carry over when the view is re-created.
     */
    private View rootView;
    private ConfigStore configStore;
    private ApiClient httpClient;
    /**
     * Maps each bank code to an object with status, name and fee; null until the first load
     * succeeds.
     */
    private JSONObject banks;
    /**
     * Maps each branch code to its display name; set to an empty object when the response holds
     * something other than a JSON object under that key.
     */
    private JSONObject branches;
    private EditText amountField;
    private AutoCompleteTextView bankField;
    private AutoCompleteTextView branchField;
    private TextInputEditText accountNumberField;
    private TextView feeView;
    /**
     * Limits and base fee from the server, boxed and null until loaded; onSubmitClick unboxes
     * them, which is only reachable after bindFormListeners has wired the button.
     */
    private Long minAmount;
    private Long maxAmount;
    private Long fee;
    /**
     * Spendable balance, refreshed on load and after each send request; onSubmitClick rejects any
     * total above it before contacting the server.
     */
    private long balance = 0L;
    /**
     * Keys into banks and branches, set when an item is picked in a sheet and null until then.
     */
    private String selectedBankCode;
    private String selectedBranchCode;
    private LoadingDialog progressDialog;
    /**
     * Most recently opened bank or branch sheet; selections and plain field clicks dismiss it.
     */
    private BottomSheetDialog bottomSheetDialog;
    private SendMoneyListener listener;
    /**
     * Bank codes that need a branch; this list drives branch field visibility, submit validation
     * and whether the details dialog shows a branch row.
     */
    private List branchRequiredBankCodes;

    /**
     * Callbacks to the host. Each is invoked only when a listener is set, and onAccountIconClicked
     * hands over the account field itself so the host can fill it in.
     */
    public interface SendMoneyListener {
        void onBalanceLoaded(String balance);

        void onTransferSuccess(int id, String message);

        void onInfoLoaded(JSONObject info);

        void onAccountIconClicked(TextInputEditText accountNumberField);
    }

    public SendMoneyFragment(Activity activity) {
        this.activity = activity;
    }

    /**
     * For the framework, which re-creates the fragment with this constructor after a
     * configuration change or process restore; onAttach then takes its host as the activity and,
     * where the host is one, as the listener.
     */
    public SendMoneyFragment() {
        this(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only empty slots are filled, so an activity or listener that was passed in explicitly
        // takes precedence over the host context.
        if (this.activity == null) this.activity = (Activity) context;
        if (this.listener == null && context instanceof SendMoneyListener) this.listener = (SendMoneyListener) context;
    }

    public void setListener(SendMoneyListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the earlier view means the info request and the listener wiring run only once
        // per fragment instance.
        if (this.rootView != null) {
            return this.rootView;
        }
        this.rootView = inflater.inflate(R.layout.sm_fragment_send, container, false);
        this.configStore = ConfigStore.getInstance(this.activity);
        this.httpClient = new ApiClient(this.activity);
        this.branchRequiredBankCodes = Arrays.asList("bni", "bsm", "cimb");
        this.amountField = this.rootView.findViewById(R.id.amount);
        this.bankField = this.rootView.findViewById(R.id.bank);
        this.branchField = this.rootView.findViewById(R.id.branch);
        this.accountNumberField = this.rootView.findViewById(R.id.accountNumber);
        this.feeView = this.rootView.findViewById(R.id.fee);
        ((TextInputLayout) this.accountNumberField.getParent().getParent()).setEndIconOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                SendMoneyFragment.this.onAccountIconClick(view);
            }
        });
        // The form controls stay inert until this request succeeds and calls bindFormListeners.
        loadSendMoneyInfo();
        return this.rootView;
    }

    /**
     * Requests the account and the send-money settings together and stores the balance, limits,
     * fee, banks and branches. It reports the balance string and a summary object to the listener,
     * then either reveals the form or shows the server's message, adding a verification link when
     * the message mentions verification.
     */
    private void loadSendMoneyInfo() {
        Map<String, String> params = this.configStore.buildRequestParams();
        // requests[0] asks for the account block alongside send_money in the same response.
        params.put("requests[0]", "account");
        params.put("requests[send_money][action]", "get");
        this.httpClient.request(this.configStore.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            public void onSuccess(String result) {
                View.OnClickListener linkListener;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The outer flag covers the whole request, while send_money carries its own
                    // flag below, so the settings are stored even when transfers are not allowed.
                    if (jsonObject.getBoolean("success")) {
                        JSONObject sendMoney = jsonObject.getJSONObject("send_money");
                        SendMoneyFragment.this.rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        JSONObject acc = jsonObject.getJSONObject("account").getJSONObject("results");
                        JSONObject sendMoneyResults = sendMoney.getJSONObject("results");
                        SendMoneyFragment.this.balance = acc.getInt("balance");
                        SendMoneyFragment.this.minAmount = Long.valueOf(sendMoneyResults.getLong("min"));
                        SendMoneyFragment.this.maxAmount = Long.valueOf(sendMoneyResults.getLong("max"));
                        SendMoneyFragment.this.fee = Long.valueOf(sendMoneyResults.getLong("fee"));
                        SendMoneyFragment.this.banks = sendMoneyResults.getJSONObject("banks");
                        // get throws for an absent key, which the catch below turns into an error
                        // dialog; a present value that is not an object gives an empty branch map.
                        if (sendMoneyResults.get("branches") instanceof JSONObject) {
                            SendMoneyFragment.this.branches = sendMoneyResults.getJSONObject("branches");
                        } else {
                            SendMoneyFragment.this.branches = new JSONObject();
                        }
                        if (SendMoneyFragment.this.listener != null) {
                            SendMoneyFragment.this.listener.onBalanceLoaded(acc.getString("balance_str"));
                            // Summary for the host. A missing key here throws into the catch, but
                            // only after the balance and settings above have already been stored.
                            JSONObject json = new JSONObject();
                            json.put("banks", SendMoneyFragment.this.banks);
                            json.put("min", SendMoneyFragment.this.minAmount);
                            json.put("max", SendMoneyFragment.this.maxAmount);
                            json.put("fee", SendMoneyFragment.this.fee);
                            json.put("amount_limit", sendMoneyResults.getString("amount_limit"));
                            json.put("account_limit", sendMoneyResults.getString("account_limit"));
                            json.put("operational_time", sendMoneyResults.getJSONObject("operational_time"));
                            json.put("tos", sendMoneyResults.getJSONObject("info").getJSONObject("tos"));
                            SendMoneyFragment.this.listener.onInfoLoaded(json);
                        }
                        // Transfers are allowed: show the content, load the provider logo, and
                        // wire the controls.
                        if (sendMoney.getBoolean("success")) {
                            SendMoneyFragment.this.rootView.findViewById(R.id.content).setVisibility(View.VISIBLE);
                            ((TextView) SendMoneyFragment.this.rootView.findViewById(R.id.title)).setText(sendMoneyResults.getJSONObject("info").getJSONObject("powered").getString("title"));
                            Picasso.get().load(SendMoneyFragment.this.configStore.appendThemeParam(sendMoneyResults.getJSONObject("info").getJSONObject("powered").getString("image"))).into(new Target() {
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }

                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                }

                                // The footer becomes visible only once the logo bitmap arrives, so
                                // a failed load leaves it hidden.
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    ((ImageView) SendMoneyFragment.this.rootView.findViewById(R.id.image)).setImageBitmap(bitmap);
                                    SendMoneyFragment.this.rootView.findViewById(R.id.footer).setVisibility(View.VISIBLE);
                                }
                            });
                            SendMoneyFragment.this.bindFormListeners();
                            return;
                        }
                        // Transfers are not allowed: the server's message is shown with a
                        // slide-down animation, and no controls are wired.
                        TextView infoView = SendMoneyFragment.this.rootView.findViewById(R.id.info);
                        infoView.setText(sendMoney.getString("message"));
                        infoView.setVisibility(View.VISIBLE);
                        infoView.startAnimation(AnimationUtils.loadAnimation(SendMoneyFragment.this.activity, R.anim.slide_down));
                        // A message containing "verifikasi" gets a link button. The more specific
                        // "verifikasi ktp" opens KtpVerificationActivity and any other match opens
                        // VerificationsActivity, both with the verify extra set to true.
                        if (sendMoney.getString("message").toLowerCase().contains("verifikasi")) {
                            MaterialButton linkBtn = SendMoneyFragment.this.rootView.findViewById(R.id.link);
                            if (sendMoney.getString("message").toLowerCase().contains("verifikasi ktp")) {
                                linkBtn.setText(R.string.ktp_verification);
                                linkListener = new View.OnClickListener() {
                                    public final void onClick(View view) {
                                        openKtpVerification(view);
                                    }
                                };
                            } else {
                                linkListener = new View.OnClickListener() {
                                    public final void onClick(View view) {
                                        openVerifications(view);
                                    }
                                };
                            }
                            linkBtn.setOnClickListener(linkListener);
                            linkBtn.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    }
                    SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, jsonObject.getString("message"), false);
                } catch (JSONException e) {
                    // Malformed or incomplete JSON ends up here, and the parser's message is shown
                    // in the dialog.
                    SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            public void onError(String error) {
                SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, error, false);
            }

            private void openKtpVerification(View view) {
                SendMoneyFragment.this.startActivity(new Intent(SendMoneyFragment.this.activity, KtpVerificationActivity.class).putExtra("verify", true));
            }

            private void openVerifications(View view) {
                SendMoneyFragment.this.startActivity(new Intent(SendMoneyFragment.this.activity, VerificationsActivity.class).putExtra("verify", true));
            }
        });
    }

    /**
     * Wires the amount formatter, the bank and branch pickers and the submit button. Nothing is
     * wired unless both maps were stored, so submit never runs against missing settings.
     */
    private void bindFormListeners() {
        if (this.banks != null && this.branches != null) {
            this.amountField.requestFocus();
            this.amountField.addTextChangedListener(createAmountWatcher());
            this.bankField.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    SendMoneyFragment.this.onBankDropdownClick(view);
                }
            });
            ((TextInputLayout) this.bankField.getParent().getParent()).setEndIconOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    SendMoneyFragment.this.onBankEndIconClick(view);
                }
            });
            this.branchField.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    SendMoneyFragment.this.onBranchDropdownClick(view);
                }
            });
            ((TextInputLayout) this.branchField.getParent().getParent()).setEndIconOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    SendMoneyFragment.this.onBranchEndIconClick(view);
                }
            });
            this.rootView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    SendMoneyFragment.this.onSubmitClick(view);
                }
            });
        }
    }

    /**
     * Reformats the amount as the user types by stripping non-digits and grouping with the
     * Indonesian locale's dot separator. For example, typing a 0 after "1.500" gives "1.5000",
     * whose digits 15000 are shown as "15.000".
     */
    private TextWatcher createAmountWatcher() {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                // The watcher is detached while rewriting so that setText does not re-enter it; it
                // is re-attached below whether or not parsing failed.
                SendMoneyFragment.this.amountField.removeTextChangedListener(this);
                try {
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    formatter.applyPattern("#,##0.###");
                    // Empty text, or more digits than a long can hold, throws
                    // NumberFormatException and leaves the text exactly as typed.
                    String formatted = formatter.format(Long.parseLong(text.toString().replaceAll("[^\\d]", "")));
                    SendMoneyFragment.this.amountField.setText(formatted);
                    Editable shownText = SendMoneyFragment.this.amountField.getText();
                    Objects.requireNonNull(shownText);
                    // After setText the cursor is moved to the end so that typing continues after
                    // the last digit.
                    SendMoneyFragment.this.amountField.setSelection(shownText.length());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                SendMoneyFragment.this.amountField.addTextChangedListener(this);
            }
        };
    }

    private void onAccountIconClick(View view) {
        if (this.listener != null) {
            this.listener.onAccountIconClicked(this.accountNumberField);
        }
    }

    private void onBankEndIconClick(View view) {
        try {
            showBankListDialog();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A field click opens the bank sheet only while the field's own autocomplete popup is showing;
     * otherwise it just closes any open sheet.
     */
    private void onBankDropdownClick(View view) {
        if (this.bankField.isPopupShowing()) {
            try {
                showBankListDialog();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (this.bottomSheetDialog != null) {
                this.bottomSheetDialog.dismiss();
            }
        }
    }

    private void onBranchEndIconClick(View view) {
        try {
            showBranchListDialog();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as for the bank field: open the branch sheet only while the popup is showing,
     * otherwise close any sheet.
     */
    private void onBranchDropdownClick(View view) {
        if (this.branchField.isPopupShowing()) {
            try {
                showBranchListDialog();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (this.bottomSheetDialog != null) {
                this.bottomSheetDialog.dismiss();
            }
        }
    }

    /**
     * Builds a searchable bottom sheet from banks, listing entries that are JSON objects with
     * status OPERATIONAL. Each row shows the bank fee plus the base fee, so a bank fee of 2500 and
     * a base fee of 1000 show 3500 formatted by ConfigStore. The contact list layout and BankItem
     * are reused, with the fee text placed in the phone slot.
     */
    private void showBankListDialog() throws JSONException {
        View dialogView = View.inflate(this.activity, R.layout.contact_list_dialog, null);
        Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));
        }
        EditText searchInput = dialogView.findViewById(R.id.search);
        searchInput.setHint(R.string.search_bank);
        RecyclerView recycler = dialogView.findViewById(R.id.recyclerView);
        ArrayList<BankItem> items = new ArrayList<>();
        Iterator<String> keys = this.banks.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values that are not objects are skipped; a missing status, name or fee throws, which
            // aborts the sheet and is logged by the click handlers.
            if ((this.banks.get(key) instanceof JSONObject) && this.banks.getJSONObject(key).getString("status").equals("OPERATIONAL")) {
                BankItem item = new BankItem();
                item.setId(key);
                item.setName(this.banks.getJSONObject(key).getString("name"));
                item.setPhone("Biaya layanan " + this.configStore.formatCurrency(this.banks.getJSONObject(key).getLong("fee") + this.fee.longValue()));
                item.setImageResId(R.drawable.ic_baseline_account_balance_24);
                items.add(item);
            }
        }
        ContactListAdapter adapter = new ContactListAdapter(items, new ContactListAdapter.OnContactActionListener() {
            public final void onContactAction(int position, BankItem bankItem) {
                SendMoneyFragment.this.onBankSelected(position, bankItem);
            }
        });
        // Every edit re-filters the adapter with the whole current query.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                adapter.getFilter().filter(text.toString());
            }
        });
        recycler.setLayoutManager(new LinearLayoutManager(this.activity));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
        BottomSheetDialog dialog = new BottomSheetDialog(this.activity);
        // Kept in a field so that a selection or a plain field click can dismiss it.
        this.bottomSheetDialog = dialog;
        dialog.setContentView(dialogView);
        this.bottomSheetDialog.setCancelable(true);
        // Peek height and the back arrow are set once the sheet is shown and its content has been
        // measured.
        this.bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public final void onShow(DialogInterface dialogInterface) {
                SendMoneyFragment.setupBankSheet(dialogView, toolbar, dialogInterface);
            }
        });
        this.bottomSheetDialog.show();
    }

    /**
     * Sets the peek height to the content view's measured height, so the collapsed sheet opens at
     * the list's full height rather than a partial peek. The toolbar back arrow dismisses the
     * sheet.
     */
    private static void setupBankSheet(View dialogView, Toolbar toolbar, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * Same sheet as for banks, but it lists every branch entry by name with no status filter and
     * an empty second line.
     */
    private void showBranchListDialog() throws JSONException {
        View dialogView = View.inflate(this.activity, R.layout.contact_list_dialog, null);
        Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));
        }
        EditText searchInput = dialogView.findViewById(R.id.search);
        searchInput.setHint(R.string.search_branch);
        RecyclerView recycler = dialogView.findViewById(R.id.recyclerView);
        ArrayList<BankItem> items = new ArrayList<>();
        Iterator<String> keys = this.branches.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            BankItem item = new BankItem();
            item.setId(key);
            item.setName(this.branches.getString(key));
            item.setPhone("");
            item.setImageResId(R.drawable.ic_baseline_pin_drop_24);
            items.add(item);
        }
        ContactListAdapter adapter = new ContactListAdapter(items, new ContactListAdapter.OnContactActionListener() {
            public final void onContactAction(int position, BankItem bankItem) {
                SendMoneyFragment.this.onBranchSelected(position, bankItem);
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                adapter.getFilter().filter(text.toString());
            }
        });
        recycler.setLayoutManager(new LinearLayoutManager(this.activity));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
        BottomSheetDialog dialog = new BottomSheetDialog(this.activity);
        this.bottomSheetDialog = dialog;
        dialog.setContentView(dialogView);
        this.bottomSheetDialog.setCancelable(true);
        this.bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public final void onShow(DialogInterface dialogInterface) {
                SendMoneyFragment.setupBranchSheet(dialogView, toolbar, dialogInterface);
            }
        });
        this.bottomSheetDialog.show();
    }

    /**
     * Same peek-height and back-arrow setup as setupBankSheet, applied to the branch sheet.
     */
    private static void setupBranchSheet(View dialogView, Toolbar toolbar, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * Records the chosen bank, clears any branch error, shows the combined fee, and shows the
     * branch field only for codes in branchRequiredBankCodes. If the fee cannot be read, a
     * placeholder string is shown instead.
     */
    private void onBankSelected(int position, BankItem item) {
        this.selectedBankCode = item.getId();
        TextInputLayout branchFieldLayout = (TextInputLayout) this.branchField.getParent().getParent();
        branchFieldLayout.setErrorEnabled(false);
        try {
            this.feeView.setText(this.configStore.formatCurrency(this.banks.getJSONObject(item.getId()).getLong("fee") + this.fee.longValue()));
        } catch (JSONException e) {
            this.feeView.setText(R.string.dot3);
        }
        branchFieldLayout.setVisibility(this.branchRequiredBankCodes.contains(item.getId()) ? View.VISIBLE : View.GONE);
        this.bankField.setText(item.getName());
        // Cursor placement is applied only while the field has focus.
        if (this.bankField.isFocused()) {
            this.bankField.setSelection(item.getName().length());
        }
        if (this.bottomSheetDialog != null) {
            this.bottomSheetDialog.dismiss();
        }
    }

    /**
     * Records the branch code, whose value is later looked up in branches for the details dialog,
     * and closes the sheet.
     */
    private void onBranchSelected(int position, BankItem item) {
        this.selectedBranchCode = item.getId();
        this.branchField.setText(item.getName());
        if (this.branchField.isFocused()) {
            this.branchField.setSelection(item.getName().length());
        }
        if (this.bottomSheetDialog != null) {
            this.bottomSheetDialog.dismiss();
        }
    }

    /**
     * Validates the whole form before any request and flags every failure at once. Amount and
     * account number keep only their digits, so "1.500.000" becomes 1500000. The amount must be
     * within min and max inclusive, and bank fee plus amount plus base fee must not exceed the
     * balance. A bank is required, a branch too where the bank needs one, and the account number
     * must have at least six digits.
     */
    private void onSubmitClick(View view) {
        long total;
        String amount = Objects.requireNonNull(this.amountField.getText()).toString().replaceAll("[^\\d]", "");
        String accountNumber = Objects.requireNonNull(this.accountNumberField.getText()).toString().replaceAll("[^\\d]", "");
        TextInputLayout bankLayout = (TextInputLayout) this.bankField.getParent().getParent();
        TextInputLayout branchLayout = (TextInputLayout) this.branchField.getParent().getParent();
        TextInputLayout accountLayout = (TextInputLayout) this.accountNumberField.getParent().getParent();
        boolean hasError = false;
        // Errors from the previous attempt are cleared so that only current failures show.
        bankLayout.setErrorEnabled(false);
        branchLayout.setErrorEnabled(false);
        accountLayout.setErrorEnabled(false);
        if (amount.isEmpty()) {
            ToastHelper.makeText(this.activity, getString(R.string.error_transfer_amount), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
            hasError = true;
        } else {
            long amt = Long.parseLong(amount);
            try {
                // Worked example: amount 100000, bank fee 2500 and base fee 1000 give a total of
                // 103500, which against a balance of 100000 shows the balance error. With no bank
                // picked the lookup throws, so the total falls back to the bare amount.
                total = this.banks.getJSONObject(this.selectedBankCode).getLong("fee") + amt + this.fee.longValue();
            } catch (JSONException e) {
                total = amt;
            }
            if (this.minAmount.longValue() <= amt && this.maxAmount.longValue() >= amt) {
                if (total > this.balance) {
                    ToastHelper.makeText(this.activity, getString(R.string.err_transfer).replace("{RP}", this.configStore.formatCurrency(total)), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
                    hasError = true;
                }
            } else {
                ToastHelper.makeText(this.activity, getString(R.string.err_send_money_2).replace("{MIN}", this.configStore.formatCurrency(this.minAmount.longValue())).replace("{MAX}", this.configStore.formatCurrency(this.maxAmount.longValue())), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
                hasError = true;
            }
        }
        if (this.selectedBankCode == null) {
            bankLayout.setError(getString(R.string.err_send_money_3));
            bankLayout.setErrorEnabled(true);
            hasError = true;
        }
        // A branch is required only for the listed bank codes.
        if (this.selectedBankCode != null && this.branchRequiredBankCodes.contains(this.selectedBankCode) && this.selectedBranchCode == null) {
            branchLayout.setError(getString(R.string.err_send_money_4));
            branchLayout.setErrorEnabled(true);
            hasError = true;
        }
        if (accountNumber.length() < 6) {
            accountLayout.setError(getString(R.string.err_send_money_5));
            accountLayout.setErrorEnabled(true);
            hasError = true;
        }
        if (!hasError) {
            checkTransfer(amount, this.selectedBankCode, this.selectedBranchCode, accountNumber);
        }
    }

    /**
     * Starts the parameter map that the rest of the flow extends and re-sends. A missing branch is
     * sent as an empty string, which showTransferDetails reads as "no branch".
     */
    private void checkTransfer(String amount, String bankCode, String branchCode, String accountNumber) {
        Map<String, String> params = this.configStore.buildRequestParams();
        params.put("requests[send_money][action]", "check");
        params.put("requests[send_money][amount]", amount);
        params.put("requests[send_money][bank]", bankCode);
        params.put("requests[send_money][branch]", branchCode == null ? "" : branchCode);
        params.put("requests[send_money][account_number]", accountNumber);
        inquireAccount(params, false);
    }

    /**
     * Sends the check request behind a non-cancelable progress dialog that is reused across calls.
     * A success with an account name moves on to the details dialog. An empty name triggers one
     * delayed retry that adds the inquiry flag, and an empty name on that retry shows a not-found
     * error. Every other outcome dismisses the progress and shows an error dialog.
     */
    private void inquireAccount(Map<String, String> params, final boolean isRetry) {
        if (this.progressDialog == null) {
            this.progressDialog = new LoadingDialog.LoadingDialogBuilder(this.activity).setMessage(getString(R.string.processing)).setCancelable(false).build();
        }
        // On the retry the progress dialog is still showing from the first call, so it is not
        // shown again.
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
        // The flag is written into the shared map, so it stays in params until sendTransfer
        // removes it.
        if (isRetry && !params.containsKey("requests[send_money][get_account_inquiry]")) {
            params.put("requests[send_money][get_account_inquiry]", "1");
        }
        this.httpClient.request(this.configStore.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject sendMoney = jsonObject.getJSONObject("send_money");
                        if (sendMoney.getBoolean("success")) {
                            if (!sendMoney.getJSONObject("results").getString("account_name").isEmpty()) {
                                SendMoneyFragment.this.progressDialog.dismiss();
                                SendMoneyFragment.this.showTransferDetails(params, sendMoney.getJSONObject("results").getString("account_name"));
                                return;
                            }
                            // The account name is not known yet: ask once more with the inquiry flag
                            // set. An inquiry that still finds no name ends the check.
                            if (isRetry) {
                                SendMoneyFragment.this.progressDialog.dismiss();
                                SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, getString(R.string.account_name_not_found), false);
                                return;
                            }
                            // The Handler binds to the looper of the thread running this callback,
                            // and the retry runs after 2000 ms with the progress dialog still
                            // visible.
                            new Handler().postDelayed(new Runnable() {
                                public final void run() {
                                    retry(params);
                                }
                            }, 2000);
                            return;
                        }
                        SendMoneyFragment.this.progressDialog.dismiss();
                        SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, sendMoney.getString("message"), false);
                        return;
                    }
                    SendMoneyFragment.this.progressDialog.dismiss();
                    SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, jsonObject.getString("message"), false);
                } catch (JSONException e) {
                    SendMoneyFragment.this.progressDialog.dismiss();
                    SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            public void onError(String error) {
                SendMoneyFragment.this.progressDialog.dismiss();
                SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, error, false);
            }

            private void retry(Map map) {
                SendMoneyFragment.this.inquireAccount(map, true);
            }
        });
    }

    /**
     * Stops on the listed rejection codes, showing each with underscores turned into spaces, so
     * BLACK_LISTED shows as "BLACK LISTED". Otherwise it fills the details dialog from params and
     * the stored maps: amount, bank name, branch, account number with holder name, and the
     * combined fee.
     */
    private void showTransferDetails(Map<String, String> params, String accountName) throws JSONException {
        // Rejected accounts are reported through these codes in place of a name
        switch (accountName) {
            case "SUSPECTED_ACCOUNT":
            case "BLACK_LISTED":
            case "INVALID_ACCOUNT_NUMBER":
                SessionErrorDialog.showErrorDialog(this.activity, accountName.replaceAll("_", " "), false);
                return;
            default:
                break;
        }
        View dialogView = View.inflate(this.activity, R.layout.sm_details, null);
        TextView amountView = dialogView.findViewById(R.id.amount);
        String amount = params.get("requests[send_money][amount]");
        Objects.requireNonNull(amount);
        amountView.setText(this.configStore.formatCurrency(Long.parseLong(amount)));
        TextView bankView = dialogView.findViewById(R.id.bank);
        String bankCode = params.get("requests[send_money][bank]");
        Objects.requireNonNull(bankCode);
        bankView.setText(this.banks.getJSONObject(bankCode).getString("name"));
        String branchCode = params.get("requests[send_money][branch]");
        Objects.requireNonNull(branchCode);
        // The branch row appears only when a branch was sent and the bank requires one; otherwise
        // its divider is hidden along with it.
        if (!branchCode.isEmpty() && this.branchRequiredBankCodes.contains(params.get("requests[send_money][bank]"))) {
            TextView branchView = dialogView.findViewById(R.id.branch);
            branchView.setText(this.branches.getString(branchCode));
        } else {
            dialogView.findViewById(R.id.divider).setVisibility(View.GONE);
            dialogView.findViewById(R.id.branchLayout).setVisibility(View.GONE);
        }
        ((TextView) dialogView.findViewById(R.id.accountNumber)).setText(params.get("requests[send_money][account_number]") + " - " + accountName);
        TextView feeDetailView = dialogView.findViewById(R.id.fee);
        feeDetailView.setText(this.configStore.formatCurrency(this.banks.getJSONObject(bankCode).getLong("fee") + this.fee.longValue()));
        DialogBuilder builder = new DialogBuilder(this.activity);
        // The dialog cannot be cancelled, so it closes only through its own close or confirm
        // buttons.
        builder.setCancelable(false);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public final void onShow(DialogInterface dialogInterface) {
                SendMoneyFragment.this.bindDetailsDialog(dialogView, dialog, params, accountName, dialogInterface);
            }
        });
        dialog.show();
    }

    /**
     * Close just dismisses the dialog; confirm moves on to the password step with the same params
     * and account name.
     */
    private void bindDetailsDialog(View dialogView, AlertDialog dialog, Map<String, String> params, String accountName, DialogInterface dialogInterface) {
        dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                SendMoneyFragment.onDetailsCloseClick(dialog, view);
            }
        });
        dialogView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                SendMoneyFragment.this.onDetailsConfirmClick(dialog, params, accountName, view);
            }
        });
    }

    private static void onDetailsCloseClick(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void onDetailsConfirmClick(AlertDialog dialog, Map<String, String> params, String accountName, View view) {
        dialog.dismiss();
        showPasswordDialog(params, accountName);
    }

    /**
     * Wired to the password dialog's close button: it goes back to the details dialog, rebuilt
     * from the same params and name.
     */
    private void onDetailsCancelClick(AlertDialog dialog, Map<String, String> params, String accountName, View view) {
        dialog.dismiss();
        try {
            showTransferDetails(params, accountName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the password in a non-cancelable dialog whose buttons are bound once it is shown.
     */
    private void showPasswordDialog(Map<String, String> params, String accountName) {
        View dialogView = View.inflate(this.activity, R.layout.sm_dialog_password, null);
        TextInputEditText passwordInput = dialogView.findViewById(R.id.password);
        DialogBuilder builder = new DialogBuilder(this.activity);
        builder.setCancelable(false);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public final void onShow(DialogInterface dialogInterface) {
                SendMoneyFragment.this.bindPasswordDialog(dialogView, dialog, params, accountName, passwordInput, dialogInterface);
            }
        });
        dialog.show();
    }

    private void bindPasswordDialog(View dialogView, AlertDialog dialog, Map<String, String> params, String accountName, TextInputEditText passwordInput, DialogInterface dialogInterface) {
        dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                SendMoneyFragment.this.onDetailsCancelClick(dialog, params, accountName, view);
            }
        });
        dialogView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                SendMoneyFragment.this.onPasswordSubmit(passwordInput, dialog, params, view);
            }
        });
    }

    /**
     * An empty or null password does nothing and leaves the dialog open. Otherwise the password is
     * added to the shared params before sending.
     */
    private void onPasswordSubmit(TextInputEditText passwordInput, AlertDialog dialog, Map<String, String> params, View view) {
        if (passwordInput.getText() != null && !passwordInput.getText().toString().isEmpty()) {
            dialog.dismiss();
            params.put("requests[send_money][password]", passwordInput.getText().toString());
            sendTransfer(params);
        }
    }

    /**
     * Turns the checked parameter map into a send request: it drops the inquiry flag, sets the
     * action to send, and asks for the account block again so the balance refreshes along with the
     * result.
     */
    private void sendTransfer(Map<String, String> params) {
        if (this.progressDialog == null) {
            this.progressDialog = new LoadingDialog.LoadingDialogBuilder(this.activity).setMessage(getString(R.string.processing)).setCancelable(false).build();
        }
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
        params.remove("requests[send_money][get_account_inquiry]");
        params.remove("requests[send_money][action]");
        params.put("requests[send_money][action]", "send");
        params.put("requests[0]", "account");
        this.httpClient.request(this.configStore.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            public void onSuccess(String result) {
                // The progress dialog is closed before parsing, so every outcome below leaves it
                // hidden.
                SendMoneyFragment.this.progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject acc = jsonObject.getJSONObject("account").getJSONObject("results");
                        // The balance and the listener are updated whenever the outer request
                        // succeeds, even if the transfer itself failed.
                        SendMoneyFragment.this.balance = acc.getInt("balance");
                        if (SendMoneyFragment.this.listener != null) {
                            SendMoneyFragment.this.listener.onBalanceLoaded(acc.getString("balance_str"));
                        }
                        JSONObject sendMoney = jsonObject.getJSONObject("send_money");
                        if (sendMoney.getBoolean("success")) {
                            // Only the account number is cleared after a successful transfer; the
                            // amount and the bank selection stay as entered.
                            SendMoneyFragment.this.accountNumberField.setText("");
                            if (SendMoneyFragment.this.listener != null) {
                                SendMoneyFragment.this.listener.onTransferSuccess(sendMoney.getJSONObject("results").getInt("id"), sendMoney.getJSONObject("results").getString("message"));
                                return;
                            }
                            return;
                        }
                        SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, sendMoney.getString("message"), false);
                        return;
                    }
                    SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, jsonObject.getString("message"), false);
                } catch (JSONException e) {
                    SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            public void onError(String error) {
                SendMoneyFragment.this.progressDialog.dismiss();
                SessionErrorDialog.showErrorDialog(SendMoneyFragment.this.activity, error, false);
            }
        });
    }
}

/*
 * Balance transfer screen built in code: a toolbar, tabs, an info line and a pager holding a
 * send-money tab and a history tab. The send-money fragment reports back through the
 * SendMoneyListener methods, which set the toolbar subtitle, fill the info line, reload history
 * after a transfer and hook up contact picking. History is fetched from the API into one adapter
 * owned by the activity, which the history tab's fragment borrows.
 */
package com.w38s;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.HistoryListAdapter;
import app.adapter.TabPagerAdapter;
import app.checkout.SessionErrorDialog;
import app.model.HistoryItem;
import app.sendmoney.SendMoneyFragment;
import util.ApiClient;
import utils.ToastHelper;

public class BalanceActivity extends ContactPickerActivity implements SendMoneyFragment.SendMoneyListener {
    /**
     * Kept on the activity rather than in the fragment, so reloads after a transfer reach the list
     * whatever state the tab is in.
     */
    final HistoryListAdapter historyAdapter = new HistoryListAdapter();
    TextView infoView;

    /** The history tab: its host's history list, so the framework can re-create it too. */
    public static class HistoryFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView recyclerView = new RecyclerView(inflater.getContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            // The cast requires the fragment to be hosted by a BalanceActivity; in any other
            // activity it throws ClassCastException.
            recyclerView.setAdapter(((BalanceActivity) requireActivity()).historyAdapter);
            return recyclerView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the transfer extra, only the parent's setup runs: none of the views below are
        // built, so infoView stays null and no toolbar becomes the action bar.
        if (!getIntent().getBooleanExtra("transfer", false)) return;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        layout.addView(toolbar);
        TabLayout tabs = new TabLayout(this);
        layout.addView(tabs);
        infoView = new TextView(this);
        layout.addView(infoView);
        ViewPager2 pager = new ViewPager2(this);
        // Height 0 with weight 1 makes the pager take all the space left under the toolbar, tabs
        // and info line.
        layout.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        // From here on, getSupportActionBar returns this toolbar, which onBalanceLoaded relies on
        // to set the subtitle.
        setSupportActionBar(toolbar);
        setTitle("Transfer Saldo");
        SendMoneyFragment sendMoneyFragment = new SendMoneyFragment(this);
        sendMoneyFragment.setListener(this);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
        pagerAdapter.addFragment(sendMoneyFragment, "Transfer", "");
        pagerAdapter.addFragment(new HistoryFragment(), "Riwayat", "");
        pager.setAdapter(pagerAdapter);
        // Tab labels come from the titles given to addFragment, in order: "Transfer" at position 0
        // and "Riwayat" at position 1.
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(pagerAdapter.getTitle(position))).attach();
        // The first history load happens here; later loads come only from onTransferSuccess.
        loadHistory();
    }

    void loadHistory() {
        Map<String, String> params = config.buildRequestParams();
        // The named key requests[send_money][action] set to history makes the results come back
        // under send_money.results.
        params.put("requests[send_money][action]", "history");
        new ApiClient(this).request(config.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray results = new JSONObject(response).getJSONObject("send_money").getJSONArray("results");
                    // The list is cleared before adding, so a reload replaces it rather than
                    // appending; if parsing fails partway, the entries added before the failure
                    // stay.
                    historyAdapter.clearItems();
                    for (int i = 0; i < results.length(); i++) historyAdapter.addItem(HistoryItem.fromJson(results.getJSONObject(i)));
                } catch (JSONException e) {
                    SessionErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                SessionErrorDialog.showErrorDialog(context, message, false);
            }
        });
    }

    @Override
    public void onBalanceLoaded(String balance) {
        getSupportActionBar().setSubtitle(balance);
    }

    @Override
    public void onTransferSuccess(int id, String message) {
        ToastHelper.makeText(context, message, Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
        loadHistory();
    }

    @Override
    public void onInfoLoaded(JSONObject info) {
        infoView.setText(info.optString("amount_limit") + "\n" + info.optString("account_limit"));
    }

    @Override
    public void onAccountIconClicked(TextInputEditText field) {
        // Replaces any earlier pick listener; the picked number is written into the field that
        // asked, and the name and photo are ignored.
        setPickListener((phoneNumber, name, photoUri) -> setTextKeepCursor(field, phoneNumber));
    }
}

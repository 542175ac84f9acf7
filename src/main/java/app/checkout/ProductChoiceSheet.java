/*
 * Shows a bottom sheet listing choices taken from a server JSON response and submits the picked
 * one for an existing transaction. show() parses the items, title, optional message and button
 * labels into a ChoiceAdapter; once the sheet is displayed, setupSheet wires the buttons using the
 * response's url. The positive button passes the selected ChoiceItem to submitOrder, which posts
 * it with the transaction id through ApiClient. Depending on the reply, it opens transaction
 * details, opens a redirect link, shows a message or retries after a delay. progressDialog is
 * shared state: dismissProgress nulls it, after which replies that arrive are ignored.
 */
package app.checkout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.vmd.vandopulsa.R;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ConfigStore;
import loading.LoadingDialog;
import util.ApiClient;
import utils.ToastHelper;

public class ProductChoiceSheet {

    /**
     * Id of the transaction the chosen item belongs to; sent as transaction_id on every
     * submission.
     */
    private final int transactionId;

    private final Activity activity;
    /**
     * Server response that configures the sheet: items, title, optional message, button labels and
     * the submission url.
     */
    private final JSONObject data;
    /**
     * Created in show(); submitOrder dismisses it on a final result, so show() must run before any
     * submission.
     */
    private BottomSheetDialog sheet;
    /**
     * Created lazily by submitOrder and reused across polling rounds; null also marks that replies
     * should be dropped, see dismissProgress.
     */
    private LoadingDialog progressDialog;

    /**
     * Single-choice list adapter: at most one ChoiceItem is selected at a time, and only the
     * selected card can expand to show its description.
     */
    static class ChoiceAdapter
            extends RecyclerView.Adapter<ChoiceAdapter.ItemViewHolder> {

        ArrayList<ChoiceItem> items = new ArrayList<>();
        OnItemClickListener listener;

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.product_choices_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void addItem(ChoiceItem item) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }

        /**
         * Linear scan that returns the first selected item, or null when nothing is selected;
         * submitSelected treats null as not ready to submit.
         */
        public ChoiceItem getSelectedItem() {
            for (int i = 0; i < items.size(); i++) {
                final ChoiceItem item = items.get(i);
                if (item.isSelected()) return item;
            }
            return null;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Clears every selected item and remembers its index, then selects the tapped one.
         * previous starts at Integer.MAX_VALUE so that, with no prior selection, any position
         * differs. For example, with item 1 selected, tapping 2 deselects 1 and selects 2, while
         * tapping 1 leaves nothing selected.
         */
        public void selectItem(int position) {
            int previous = Integer.MAX_VALUE;
            for (int i = 0; i < items.size(); i++) {
                final ChoiceItem item = items.get(i);
                if (item.isSelected()) {
                    item.setSelected(false);
                    items.set(i, item);
                    notifyItemChanged(i);
                    previous = i;
                }
            }
            // Tapping the already selected item only deselects it
            if (previous != position) {
                final ChoiceItem item = items.get(position);
                item.setSelected(true);
                items.set(position, item);
                notifyItemChanged(position);
            }
        }

        /**
         * Colours the stroke, icon tint and divider with colorPrimary for the selected item and
         * gray otherwise. Every branch resets the description and body visibility because recycled
         * holders keep the state of their previous item.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            final ChoiceItem item = items.get(position);
            holder.nameView.setText(item.getName());
            holder.priceView.setText(item.getPrice());
            int color;
            MaterialCardView cardView = (MaterialCardView) holder.itemView;
            if (item.isSelected()) {
                color = holder.itemView.getContext().getResources().getColor(R.color.colorPrimary);
                cardView.setStrokeColor(color);
                if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                    // The flags overload exists from API 24 (N); older devices use the
                    // one-argument form.
                    holder.descriptionView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY)
                            : Html.fromHtml(item.getDescription()));
                    holder.bodyView.setVisibility(View.VISIBLE);
                } else {
                    holder.descriptionView.setText("");
                    holder.bodyView.setVisibility(View.GONE);
                }
            } else {
                color = holder.itemView.getContext().getResources().getColor(R.color.gray);
                cardView.setStrokeColor(color);
                holder.descriptionView.setText("");
                holder.bodyView.setVisibility(View.GONE);
            }
            holder.iconView.setImageTintList(ColorStateList.valueOf(color));
            holder.dividerView.setBackgroundColor(color);

            // The click listener is attached only when one is set; show() sets it before adding
            // items, so every bound card responds to taps.
            if (listener != null) {
                holder.itemView.setOnClickListener(view -> onItemClicked(position, view));
            }
        }

        private void onItemClicked(int position, View view) {
            listener.onItemClick(position);
        }

        interface OnItemClickListener {
            void onItemClick(int position);
        }

        /**
         * Holder for one choice as read from the items array; selected is the only field that
         * changes after parsing.
         */
        static class ChoiceItem {
            private String id;
            private String description;
            private String name;
            private String price;
            private boolean selected;

            public String getDescription() {
                return description;
            }

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getPrice() {
                return price;
            }

            public boolean isSelected() {
                return selected;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPrice(String price) {
                this.price = price;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }

        /**
         * Looks up the child views once per holder so that binding does not repeat findViewById.
         */
        static class ItemViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;
            private final TextView priceView;
            private final ImageView iconView;
            private final LinearLayout bodyView;
            private final View dividerView;
            private final TextView descriptionView;

            ItemViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.name);
                priceView = itemView.findViewById(R.id.price);
                iconView = itemView.findViewById(R.id.icon);
                bodyView = itemView.findViewById(R.id.body);
                dividerView = itemView.findViewById(R.id.divider);
                descriptionView = itemView.findViewById(R.id.description);
            }
        }
    }

    /**
     * Only stores references; nothing is inflated or parsed until show() is called.
     */
    public ProductChoiceSheet(Activity activity, int transactionId, JSONObject response) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.data = response;
    }

    private void dismissSheet(View view) {
        sheet.dismiss();
    }

    /**
     * Reads the selection at click time, so the user's latest pick is submitted. With nothing
     * selected, an error toast is shown and no request is sent.
     */
    private void submitSelected(ChoiceAdapter adapter, String url, View view) {
        final ChoiceAdapter.ChoiceItem selectedItem = adapter.getSelectedItem();
        if (null == selectedItem) {
            ToastHelper.makeText(activity,
                    "Silakan pilih item terlebih dahulu!",
                    Toast.LENGTH_SHORT,
                    ToastHelper.ERROR).show();
        } else {
            submitOrder(url, selectedItem);
        }
    }

    /**
     * Runs from the show listener because contentView has a measured height only once the sheet is
     * displayed.
     */
    private void setupSheet(View contentView,
                            MaterialButton negativeButton,
                            MaterialButton positiveButton,
                            ChoiceAdapter adapter,
                            DialogInterface dialog) {
        final FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Show the whole content without requiring a drag
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(contentView.getHeight());
        }
        negativeButton.setOnClickListener(this::dismissSheet);
        // If the response has no url, the positive button gets no listener and the error is shown
        // as a toast instead.
        try {
            String url = data.getString("url");
            positiveButton.setOnClickListener(view -> submitSelected(adapter, url, view));
        } catch (JSONException ex) {
            ToastHelper.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        }
    }

    /**
     * Posts the selected item's id and transactionId to urlString, on top of ConfigStore's base
     * request params. It is also called again when polling, and then the existing progress dialog
     * is reused rather than shown a second time.
     */
    private void submitOrder(String urlString, ChoiceAdapter.ChoiceItem selectedItem) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        if (!progressDialog.isShowing())
            progressDialog.show();

        final ConfigStore configStore = ConfigStore.getInstance(activity);
        final Map<String, String> params = configStore.buildRequestParams();
        params.put("transaction_id", String.valueOf(transactionId));
        params.put("id", selectedItem.getId());

        final ApiClient apiClient = new ApiClient(activity);
        apiClient.request(urlString, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseData) {
                try {
                    final JSONObject response = new JSONObject(responseData);
                    final boolean success = response.getBoolean("success");
                    final Toast toast;
                    if (success) {
                        final String redirectUrl = response.has("redirect_url")
                                ? response.getString("redirect_url")
                                : "";
                        final JSONArray messageArray = response.has("message")
                                ? response.getJSONArray("message") : null;
                        // This local transactionId comes from the reply and shadows the field. A
                        // nonzero value takes priority over redirect_url, which in turn takes
                        // priority over message.
                        final int transactionId = response.has("transaction_id")
                                ? response.getInt("transaction_id") : 0;
                        // A null progressDialog means dismissProgress was called, so the reply is
                        // discarded without touching the sheet.
                        if (progressDialog == null) return;
                        if (transactionId != 0) {
                            progressDialog.dismiss();
                            sheet.dismiss();
                            final Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                            intent.putExtra("id", transactionId);
                            activity.startActivity(intent);
                        } else if ( ! redirectUrl.isEmpty() ) {
                            progressDialog.dismiss();
                            sheet.dismiss();
                            configStore.openLink(redirectUrl);
                        } else if (messageArray == null) {
                            // No result yet: submit again after five seconds
                            new Handler(Looper.getMainLooper()).postDelayed(() -> resubmitDelayed(urlString, selectedItem), 5000);
                        } else {
                            progressDialog.dismiss();
                            sheet.dismiss();
                            // message is read as a pair: index 0 is the text and index 1 is the
                            // ToastHelper type passed to makeText.
                            toast = ToastHelper.makeText(activity, messageArray.getString(0),
                                    Toast.LENGTH_SHORT,
                                    messageArray.getInt(1));

                            toast.show();
                        }
                    } else {
                        // On failure only the progress dialog closes; the sheet stays open so the
                        // user can pick again.
                        if (progressDialog == null) return;

                        progressDialog.dismiss();

                        toast = ToastHelper.makeText(activity, response.getString("message"),
                                Toast.LENGTH_SHORT,
                                ToastHelper.ERROR);
                        toast.show();
                    }
                } catch (JSONException ex) {
                    // A malformed reply is reported as a toast, unless the progress dialog was
                    // already cleared.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        ToastHelper.makeText(activity, ex.getMessage(),
                                Toast.LENGTH_SHORT,
                                ToastHelper.ERROR).show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                // After dismissProgress() the result is ignored, as in onSuccess.
                if (progressDialog == null) return;
                progressDialog.dismiss();
                ToastHelper.makeText(activity, error, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }

            // The Handler already posts to the main looper; runOnUiThread then runs resubmit on
            // that thread, which restarts submitOrder with the same url and item.
            private void resubmitDelayed(String url, ChoiceAdapter.ChoiceItem item) {
                activity.runOnUiThread(() -> resubmit(url, item));
            }

            private void resubmit(String url, ChoiceAdapter.ChoiceItem item) {
                submitOrder(url, item);
            }
        });
    }

    /**
     * Label taken from button.show_list, falling back to a fixed text when the key or the button
     * object is missing.
     */
    public String getShowListLabel() {
        try {
            return data.getJSONObject("button").getString("show_list");
        } catch (JSONException ex) {
            return "TAMPILKAN DAFTAR";
        }
    }

    /**
     * Reports whether a progress dialog object exists, which holds from the first submission until
     * dismissProgress, not whether it is currently visible.
     */
    public boolean isProgressShowing() {
        return progressDialog != null;
    }

    /**
     * Builds and displays the sheet and returns this for chaining. Throws JSONException if items,
     * title or the button labels are missing, or if any item lacks id, name, description or price;
     * in that case the sheet is not shown.
     */
    public ProductChoiceSheet show() throws JSONException {
        @SuppressLint("InflateParams")
        final View contentView = View.inflate(activity, R.layout.product_choices_dialog, null);
        final RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        final ChoiceAdapter adapter = new ChoiceAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Tapping a card only changes the selection; submission waits for the positive button.
        adapter.setOnItemClickListener(adapter::selectItem);

        final JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject choice = items.getJSONObject(i);
            ChoiceAdapter.ChoiceItem item = new ChoiceAdapter.ChoiceItem();
            item.setId(choice.getString("id"));
            item.setName(choice.getString("name"));
            item.setDescription(choice.getString("description"));
            item.setPrice(choice.getString("price"));
            adapter.addItem(item);
        }

        final TextView title = contentView.findViewById(R.id.title);
        title.setText(data.getString("title"));
        // message is optional; when it is absent or empty, the message view keeps the visibility
        // set in its layout.
        if (data.has("message") && ! data.getString("message").isEmpty()) {
            final TextView message = contentView.findViewById(R.id.message);
            message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(data.getString("message"), Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(data.getString("message")));
            message.setVisibility(View.VISIBLE);
        }

        final MaterialButton negativeButton = contentView.findViewById(R.id.sButton2);
        negativeButton.setText(data.getJSONObject("button").getString("order_negative"));
        final MaterialButton positiveButton = contentView.findViewById(R.id.sButton1);
        positiveButton.setText(data.getJSONObject("button").getString("order_positive"));

        sheet = new BottomSheetDialog(activity);
        sheet.setContentView(contentView);
        sheet.setOnShowListener(dialog -> setupSheet(contentView, negativeButton, positiveButton, adapter, dialog));
        sheet.show();

        return this;
    }

    /**
     * Closes the progress dialog and nulls it, so replies arriving afterwards return at their null
     * checks.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

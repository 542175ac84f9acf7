/*
 * Lists a user's transactions. Each row shows an optional image, the provider, the voucher, the
 * phone number or customer ID, the price, the date and a colored status badge. Rows are appended
 * with addItem. onBindViewHolder forwards to the static TransactionViewHolder.bind, which reads
 * the adapter's items and flags directly. A tap goes to the OnTransactionClickListener with the
 * view, the current position and the transaction.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;

import app.model.UserTransaction;
import app.util.ImageTransformation;

public class TransactionsAdapter extends RecyclerView.Adapter {

    private final ArrayList<UserTransaction> items;
    private OnTransactionClickListener listener;
    /**
     * Final, so every row of one adapter takes the same image branch in bind, and a hidden image
     * never has to be shown again.
     */
    private final boolean showImages;

    public TransactionsAdapter(boolean showImages) {
        this.showImages = showImages;
        items = new ArrayList<>();
    }

    public void addItem(UserTransaction transaction) {
        items.add(transaction);
        notifyItemInserted(items.size() - 1);
    }

    public void setOnItemClickListener(OnTransactionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The position argument is not passed on; bind looks up the item through the holder's own
        // adapter position instead.
        TransactionViewHolder.bind((TransactionViewHolder) holder, this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.transactions_list_item, parent, false);
        return new TransactionViewHolder(view);
    }

    public interface OnTransactionClickListener {
        void onTransactionClick(View view, int position, UserTransaction transaction);
    }

    static class TransactionViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final TextView providerView;
        private final TextView voucherView;
        private final TextView statusView;
        private final TextView phoneView;
        private final TextView priceView;
        private final TextView dateView;

        TransactionViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            providerView = view.findViewById(R.id.provider);
            voucherView = view.findViewById(R.id.voucher);
            phoneView = view.findViewById(R.id.phoneNumber);
            priceView = view.findViewById(R.id.price);
            dateView = view.findViewById(R.id.date);
            statusView = view.findViewById(R.id.status);
        }

        /**
         * Maps a status code to its badge drawable; any code other than the four listed, such as
         * "DF", gets the default background.
         */
        private static Drawable getStatusBackground(Context context, String code) {
            int resourceId;
            switch (code) {
                case "CL": resourceId = R.drawable.bg_status_danger;  break;
                case "OK": resourceId = R.drawable.bg_status_success; break;
                case "WP": resourceId = R.drawable.bg_status_warning; break;
                case "IP": resourceId = R.drawable.bg_status_info;    break;
                default: resourceId = R.drawable.bg_status_default;
            }
            return ContextCompat.getDrawable(context, resourceId);
        }

        private static void onItemClicked(TransactionsAdapter adapter, TransactionViewHolder holder,
                                          UserTransaction transaction, View view) {
            // A tap does nothing without a listener. The position is read at tap time and can be
            // RecyclerView.NO_POSITION (-1) if the row has been removed.
            if (adapter.listener != null) {
                int position = holder.getAdapterPosition();
                adapter.listener.onTransactionClick(view, position, transaction);
            }
        }

        public static void bind(TransactionViewHolder holder, TransactionsAdapter adapter) {
            // The holder's adapter position must be a valid index into items here, or get throws
            // IndexOutOfBoundsException.
            UserTransaction transaction = adapter.items.get(holder.getAdapterPosition());
            if (adapter.showImages) {
                String imageUrl = transaction.getImageUrl();
                // The placeholder shows while loading, and the broken-image drawable shows if
                // loading fails.
                Picasso.get().load(imageUrl)
                        .placeholder(R.drawable.image_default)
                        .error(R.drawable.image_broken)
                        .transform(new ImageTransformation(15, 0))
                        .into(holder.imageView);
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
            holder.providerView.setText(transaction.getProviderName());
            holder.voucherView.setText(transaction.getVoucherName());
            // getPhoneNumber must not return null; an empty number is replaced by the customer
            // ID.
            holder.phoneView.setText(!transaction.getPhoneNumber().isEmpty()?
                    transaction.getPhoneNumber() : transaction.getCustomerId());
            holder.priceView.setText(transaction.getPrice());
            holder.dateView.setText(transaction.getDate());

            // getStatus must not return null, since its length is read below.
            String statusValue = transaction.getStatus();
            Context context = holder.statusView.getContext();
            // All five backgrounds are looked up on each bind, and each branch below picks one of
            // them.
            Drawable cancelledBackground = getStatusBackground(context, "CL");
            Drawable defaultBackground = getStatusBackground(context, "DF");
            Drawable okBackground = getStatusBackground(context, "OK");
            Drawable pendingBackground = getStatusBackground(context, "WP");
            Drawable inProgressBackground = getStatusBackground(context, "IP");
            // Two-letter values are status codes; anything longer is shown as a free-text label
            if (statusValue.length() == 2) {
                // Codes match exactly: "OK" gets the success background, while "ok" or "XX" falls
                // to the default.
                switch (statusValue) {
                    case "OK":
                        holder.statusView.setBackground(okBackground); break;
                    case "WP":
                        holder.statusView.setBackground(pendingBackground); break;
                    case "CL":
                        holder.statusView.setBackground(cancelledBackground); break;
                    case "IP":
                        holder.statusView.setBackground(inProgressBackground); break;
                    default:
                        holder.statusView.setBackground(defaultBackground);
                }
            } else {
                // TextView filters also apply to setText, so a label longer than 20 characters is
                // cut to its first 20 when it is set at the end.
                holder.statusView.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(20)
                });
                // The cast requires the status view's parent to be a RelativeLayout. The params
                // are changed in place so the badge sizes itself to its text.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.statusView.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                Resources resources = holder.statusView.getResources();
                int padding = resources.getDimensionPixelOffset(R.dimen.collapse_height);
                // This sets horizontal padding only, taken from the collapse_height dimension. The
                // filter, size and padding set in this branch stay on the view, and the two-letter
                // branch does not undo them, so a recycled holder keeps them.
                holder.statusView.setPadding(padding, 0, padding, 0);
                // The checks run in this order and the first true one wins; closed and cancelled
                // share the danger background.
                if (transaction.isOk()) {
                    holder.statusView.setBackground(okBackground);
                } else if (transaction.isPending()) {
                    holder.statusView.setBackground(pendingBackground);
                } else if (transaction.isInProgress()) {
                    holder.statusView.setBackground(inProgressBackground);
                } else if (transaction.isClosed() || transaction.isCancelled()) {
                    holder.statusView.setBackground(cancelledBackground);
                } else {
                    holder.statusView.setBackground(defaultBackground);
                }
            }
            holder.statusView.setText(statusValue);
            // The lambda captures the transaction bound now, while the position is looked up only
            // when the row is tapped.
            holder.itemView.setOnClickListener(view -> onItemClicked(adapter, holder, transaction, view));
        }
    }
}

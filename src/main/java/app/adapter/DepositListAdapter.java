/*
 * Shows deposits as cards. Each card carries an amount, a payment method, a status badge and a
 * date, and tapping it opens DepositDetailsActivity for that deposit. Items are only appended
 * through addItem and never removed, so every position RecyclerView passes indexes the adapter's
 * own list directly.
 */
package app.adapter;

import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.vmd.vandopulsa.R;
import com.w38s.DepositDetailsActivity;

import java.util.ArrayList;

import app.model.Deposit;

public class DepositListAdapter extends RecyclerView.Adapter<DepositListAdapter.DepositViewHolder> {
    /**
     * Holds the rows in insertion order. It may only change through methods that send the matching
     * notify call, or shown rows fall out of step with positions.
     */
    private final ArrayList<Deposit> items = new ArrayList<>();

    static class DepositViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        TextView amount;
        TextView payment;
        TextView status;
        TextView date;

        public DepositViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.materialCardView);
            amount = itemView.findViewById(R.id.amount);
            payment = itemView.findViewById(R.id.payment);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
        }
    }

    /**
     * Starts the details screen from the card's context and passes only the deposit id under the
     * "id" key. The deposit is the one captured when the row was last bound, and the clicked view
     * v is not read.
     */
    private static void openDetails(DepositViewHolder vh, Deposit item, View v) {
        Intent details = new Intent(vh.card.getContext(), DepositDetailsActivity.class);
        details.putExtra("id", item.getId());
        vh.card.getContext().startActivity(details);
    }

    public void addItem(Deposit item) {
        items.add(item);
        // The new item is last, so its position is size minus one. For example, the fourth item
        // added is reported at position 3.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Runs for fresh and recycled rows alike. The badge checks run in order, so an item that
     * reports both warning and success gets the warning badge, and one with no flag set gets the
     * default badge.
     */
    public void bindDeposit(DepositViewHolder holder, int position) {
        Deposit item = items.get(position);
        holder.amount.setText(item.getAmount());
        holder.payment.setText(item.getPayment());
        String status = item.getStatus();
        if (item.isWarning()) {
            holder.status.setBackground(ContextCompat.getDrawable(holder.status.getContext(),
                    R.drawable.bg_status_warning));
        } else if (item.isInfo()) {
            holder.status.setBackground(ContextCompat.getDrawable(holder.status.getContext(),
                    R.drawable.bg_status_info));
        } else if (item.isSuccess()) {
            holder.status.setBackground(ContextCompat.getDrawable(holder.status.getContext(),
                    R.drawable.bg_status_success));
        } else if (item.isFailed() || item.isRejected()) {
            holder.status.setBackground(ContextCompat.getDrawable(holder.status.getContext(),
                    R.drawable.bg_status_danger));
        } else {
            holder.status.setBackground(ContextCompat.getDrawable(holder.status.getContext(),
                    R.drawable.bg_status_default));
        }
        // Only statuses longer than two characters are capped at 20 characters, sized to wrap
        // their text and given side padding from the collapse_height dimension. A 2-character
        // status keeps the view's current size and padding.
        if (status.length() > 2) {
            // Installed before setText below, so a longer status is cut to its first 20 characters
            // when it is set.
            holder.status.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(20)
            });
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.status.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int padding = holder.status.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
            holder.status.setPadding(padding, 0, padding, 0);
        }
        holder.status.setText(status);
        holder.date.setText(item.getDate());
        // Replaced on each bind, so a recycled card opens the deposit it now shows.
        holder.card.setOnClickListener(view -> openDetails(holder, item, view));
    }

    @NonNull
    @Override
    public DepositViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout's own params are resolved against it.
        return new DepositViewHolder(layoutInflater.inflate(R.layout.deposit_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DepositViewHolder holder, int position) {
        bindDeposit(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

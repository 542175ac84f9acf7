/*
 * Lists history entries as rows of amount, account, bank, date and status, with a coloured badge
 * for three known statuses. Entries are appended with addItem or all dropped by clearItems. A tap
 * on a row's body goes to one optional listener together with the row's position at tap time, and
 * the caller can fetch the entry with getItem.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vmd.vandopulsa.R;

import java.util.ArrayList;

import app.model.HistoryItem;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.HistoryViewHolder> {
    /**
     * Backing list. Positions used by getItem, binding and the click callback all index into it.
     */
    private final ArrayList<HistoryItem> items = new ArrayList<>();

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout body;
        TextView amount;
        TextView account;
        TextView bank;
        TextView date;
        TextView status;

        HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.body);
            amount = itemView.findViewById(R.id.amount);
            account = itemView.findViewById(R.id.account);
            bank = itemView.findViewById(R.id.bank);
            date = itemView.findViewById(R.id.date);
            status = itemView.findViewById(R.id.status);
        }
    }

    /**
     * Receives the tapped view and the row's adapter position, which can be passed to getItem to
     * get the entry.
     */
    public interface OnHistoryClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Optional. It is read when a tap happens, so clicks are dropped while it is null and a
     * listener set later applies to rows that are already bound.
     */
    private OnHistoryClickListener listener;

    /**
     * Asks for the position at tap time rather than capturing it at bind time, so it stays right
     * after items are inserted above the row.
     */
    private void dispatchItemClick(HistoryViewHolder vh, View v) {
        if (listener != null) {
            listener.onItemClick(v, vh.getAdapterPosition());
        }
    }

    public void addItem(HistoryItem item) {
        items.add(item);
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearItems() {
        items.clear();
        // notifyDataSetChanged is used because every existing position has gone.
        notifyDataSetChanged();
    }

    public HistoryItem getItem(int position) {
        return items.get(position);
    }

    public void bindHistory(HistoryViewHolder holder, int position) {
        HistoryItem item = items.get(position);
        holder.amount.setText(item.getAmount());
        // Joins the number and name with " - "; a null from either getter shows as the text "null"
        // through string concatenation.
        holder.account.setText(item.getAccountNumber() + " - " + item.getAccountName());
        holder.bank.setText(item.getBankName());
        holder.date.setText(item.getDate());
        // The same status string picks the badge below. It must not be null, since switching on a
        // null String throws NullPointerException.
        holder.status.setText(item.getStatus());
        // Only these three status strings get a coloured badge. Any other status has none, as in
        // the row layout.
        switch (item.getStatus()) {
            case "PROSES":
                holder.status.setBackgroundResource(R.drawable.bg_status_info);
                break;
            case "SUKSES":
                holder.status.setBackgroundResource(R.drawable.bg_status_success);
                break;
            case "GAGAL":
                holder.status.setBackgroundResource(R.drawable.bg_status_danger);
                break;
            default:
                // Resource 0 clears the background, which also removes a badge that a recycled row
                // still held.
                holder.status.setBackgroundResource(0);
        }

        // Captures the holder rather than the position, so the callback reports where the row is
        // when tapped.
        holder.body.setOnClickListener(view -> dispatchItemClick(holder, view));
    }

    @NonNull
    @Override
    public HistoryListAdapter.HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.sm_history_list, parent, false);
        return new HistoryViewHolder(view);
    }

    public void setListener(OnHistoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryListAdapter.HistoryViewHolder holder, int position) {
        bindHistory(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

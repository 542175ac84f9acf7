/*
 * Shows transactions as rows of user, phone number or customer id, and date, appended one at a
 * time through addItem. Guest users get a black-tinted circle, the help-outline icon and the guest
 * label. Registered users show their own name, with the tint and icon cleared.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.vmd.vandopulsa.R;

import java.util.ArrayList;

import app.model.Transaction;

public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {
    /**
     * Backing list in arrival order; nothing here removes items, so each position RecyclerView
     * passes indexes it directly.
     */
    private final ArrayList<Transaction> items = new ArrayList<>();

    /**
     * Caches the row's views. The view with id left carries the guest tint.
     */
    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageView icon;
        TextView userName;
        TextView phoneNumber;
        TextView date;

        TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.left);
            icon = itemView.findViewById(R.id.icon);
            userName = itemView.findViewById(R.id.user);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            date = itemView.findViewById(R.id.date);
        }
    }

    public void addItem(Transaction item) {
        items.add(item);
        // The appended item is last, so the third item is reported at position 2.
        notifyItemInserted(getItemCount() - 1);
    }

    public void bindTransaction(TransactionViewHolder holder, int position) {
        // Every view is set on each bind, because rows are recycled between guest and registered
        // users.
        Transaction item = items.get(position);
        // A registered user's row gets back the layout's untinted circle and empty icon, which a
        // recycled guest row would otherwise keep.
        if (!item.isRegistered()) {
            holder.layout.setBackgroundTintList(ColorStateList.valueOf(holder.layout.getContext().getResources().getColor(R.color.black)));
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(), R.drawable.ic_help_outline_black_24dp));
            holder.userName.setText(holder.userName.getContext().getString(R.string.guest));
        } else {
            holder.layout.setBackgroundTintList(null);
            holder.icon.setImageDrawable(null);
            holder.userName.setText(item.getUserName());
        }
        // Falls back to the customer ID when the main number is empty; both getters must not
        // return null.
        holder.phoneNumber.setText(item.getPhoneNumber().isEmpty() ? item.getCustomerId() : item.getPhoneNumber());
        // The date comes straight from the item for every user type.
        holder.date.setText(item.getDate());
    }

    @NonNull
    @Override
    public TransactionListAdapter.TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.product_transactions_list, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionListAdapter.TransactionViewHolder holder, int position) {
        bindTransaction(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

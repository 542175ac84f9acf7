/*
 * Shows a searchable list of BankItem contacts in a RecyclerView. The constructor takes the
 * backing list and a click callback, getFilter narrows that list by name or phone into
 * filteredContacts, and onBindViewHolder fills each row from the filtered list. Each row gets an
 * optional active/inactive status dot, an avatar taken from a remote URL, a local resource or a
 * fallback drawable, the name, and a phone line that hides when empty. Taps report the row's
 * adapter position and its bound item to the listener.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.BankItem;

import com.squareup.picasso.Picasso;
import com.vmd.vandopulsa.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> implements Filterable {
    /**
     * The list passed to the constructor; filtering reads it but never changes it.
     */
    private final ArrayList<BankItem> contacts;
    /**
     * The list that is counted and bound. It starts as the same list object as contacts and is
     * replaced by each published filter result, so positions given to listeners index this list.
     */
    private ArrayList<BankItem> filteredContacts;
    private OnContactActionListener clickListener;
    private OnContactActionListener longClickListener;
    /**
     * When true, each row shows the status icon tinted by the item's active flag; it defaults to
     * false, which hides the icon.
     */
    private boolean showStatus;

    // pembuat
    public ContactListAdapter(ArrayList<BankItem> contacts, OnContactActionListener clickListener) {
        this.contacts = contacts;
        this.filteredContacts = contacts;
        this.clickListener = clickListener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // buat tampilan baru byang berisi komponen untuk item kartu
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list, parent, false);

        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        bindContact(holder, position);
    }

    @Override
    public int getItemCount() {
        return filteredContacts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                ArrayList<BankItem> filteredList = new ArrayList<>();
                // toString is called on the query, so it must be non-null; an empty query keeps
                // the whole list.
                String charString = constraint.toString();

                if (charString.isEmpty())
                    filteredList = contacts;
                else {
                    for (BankItem contact : contacts) {
                        // Names match case-insensitively anywhere in the text, while phones must
                        // contain the query exactly as typed; e.g. query "car" keeps a name "Card
                        // Bank", and query "0812" keeps any phone containing those digits.
                        if (contact.getName().toLowerCase().contains(charString.toLowerCase()) || contact.getPhone().contains(charString))
                            filteredList.add(contact);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering, swapping the bound list and redrawing
                // every row because any position may have shifted.
                filteredContacts = (ArrayList<BankItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public void bindContact(ContactViewHolder holder, int position) {

        // position indexes filteredContacts, the same list getItemCount measures.
        BankItem bankItem = filteredContacts.get(position);

        if (showStatus) {
            // Both visibility branches set the icon on every bind, because recycled holders would
            // otherwise keep the previous row's icon state.
            int warna = bankItem.isActive() ? holder.itemView.getContext().getResources().getColor(R.color.success) : holder.itemView.getContext().getResources().getColor(R.color.gray);

            holder.statusIcon.setImageTintList(ColorStateList.valueOf(warna));
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }

        // A remote URL wins over a local resource.
        if (bankItem.getImageUrl() != null && !bankItem.getImageUrl().isEmpty()) {
            Picasso.get().load(bankItem.getImageUrl()).into(holder.avatar);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.defaultAvatar.setVisibility(View.GONE);

        } else if (bankItem.getImageResId() != 0) {
            holder.defaultAvatar.setImageResource(bankItem.getImageResId());
            holder.defaultAvatar.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.GONE);

        } else {
            // The fallback drawable goes into avatar, not defaultAvatar, so each branch leaves
            // exactly one of the two image views visible.
            holder.avatar.setImageResource(R.drawable.user_circle);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.defaultAvatar.setVisibility(View.GONE);

        }

        holder.nameText.setText(bankItem.getName());

        // An empty phone hides the field, and a non-empty one shows it again.
        if (bankItem.getPhone().isEmpty())
            holder.phoneText.setVisibility(View.GONE);
        else {
            holder.phoneText.setText(bankItem.getPhone());
            holder.phoneText.setVisibility(View.VISIBLE);
        }

        // The listener is reattached on each bind so it captures this row's item, while the
        // position is read at tap time.
        holder.itemView.setOnClickListener((view) -> onContactClick(holder, bankItem, view));

        // A long-click handler is attached only when longClickListener is set, and that handler
        // consumes the event.
        if (longClickListener != null)
            holder.itemView.setOnLongClickListener((view) -> onContactLongClick(holder, bankItem, view));
    }

    private void onContactClick(final ContactListAdapter.ContactViewHolder holder, BankItem bankItem, View view) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row was removed and not
        // yet laid out again; bankItem is still the item that was displayed.
        clickListener.onContactAction(holder.getAdapterPosition(), bankItem);
    }

    private boolean onContactLongClick(final ContactListAdapter.ContactViewHolder holder, BankItem bankItem, View view) {
        longClickListener.onContactAction(holder.getAdapterPosition(), bankItem);
        return true;
    }

    public interface OnContactActionListener {
        public void onContactAction(int position, BankItem bankItem);
    }

    /**
     * Holds the five views looked up once per inflated row, so binding makes no findViewById
     * calls.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder {

        CircleImageView avatar;
        ImageView defaultAvatar, statusIcon;
        TextView nameText, phoneText;

        ContactViewHolder(View v) {
            super(v);

            avatar = v.findViewById(R.id.icon);
            defaultAvatar = v.findViewById(R.id.icon2);
            statusIcon = v.findViewById(R.id.icon3);
            nameText = v.findViewById(R.id.name);
            phoneText = v.findViewById(R.id.phoneNumber);
        }
    }

}

/*
 * Shows testimonials as rows of author, phone number, message and date, appended one at a time
 * through addItem. Guest authors get a black-tinted circle, the help-outline icon and the guest
 * label in place of a name. Registered authors show their own name.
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

import app.model.Testimonial;

public class TestimonialListAdapter extends RecyclerView.Adapter<TestimonialListAdapter.TestimonialViewHolder> {
    /**
     * Backing list in arrival order; nothing here removes items, so every bound position is in
     * range.
     */
    private final ArrayList<Testimonial> items = new ArrayList<>();

    /**
     * Caches the row's views. The view with id left is the one whose tint marks a guest row.
     */
    static class TestimonialViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageView icon;
        TextView userName;
        TextView message;
        TextView phoneNumber;
        TextView date;

        TestimonialViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.left);
            icon = itemView.findViewById(R.id.icon);
            userName = itemView.findViewById(R.id.user);
            message = itemView.findViewById(R.id.message);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            date = itemView.findViewById(R.id.date);
        }
    }

    public void addItem(Testimonial item) {
        items.add(item);
        // The appended item is last, so the fourth item is reported at position 3.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Every view is set on each bind, because rows are recycled between guest and registered
     * authors.
     */
    public void bindTestimonial(TestimonialViewHolder holder, int position) {
        Testimonial item = items.get(position);
        // A registered author's row gets back the layout's untinted circle and empty icon, which a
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
        // The phone number, message and date come straight from the item for both kinds of author.
        holder.phoneNumber.setText(item.getPhoneNumber());
        holder.message.setText(item.getMessage());
        holder.date.setText(item.getDate());
    }

    @NonNull
    @Override
    public TestimonialListAdapter.TestimonialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.testimonial_list, parent, false);
        return new TestimonialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TestimonialListAdapter.TestimonialViewHolder holder, int position) {
        bindTestimonial(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

/*
 * Binds a list of Product objects into RecyclerView rows, each showing a Picasso-loaded icon and
 * the product name. The row count can be capped by maxVisible, so a longer list shows only its
 * first entries. Clicks and long clicks are passed on as adapter positions to the listener given
 * to setItemListener, which has to be set before the user touches a row. Whether icons are clipped
 * to a circle is fixed once, in the constructor.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;

import app.model.Product;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * Held untyped; every element is cast to Product when read, so each one must be a Product.
     */
    private final ArrayList items;
    /**
     * Zero or negative means no cap; for example, 8 with 20 items shows 8 rows, and 8 with 5 items
     * shows 5.
     */
    private final int maxVisible;
    private final boolean circleIcon;
    private OnCategoryItemListener listener;

    public CategoryAdapter(ArrayList items, int maxVisible, boolean circleIcon, boolean forceDefaultColor) {
        this.items = items;
        this.maxVisible = maxVisible;
        this.circleIcon = circleIcon;
    }

    public void setItemListener(OnCategoryItemListener listener) {
        this.listener = listener;
    }

    public Product getItem(int position) {
        return (Product) items.get(position);
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CategoryViewHolder holder = new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_84, parent, false));
        // Circle styling is applied once per holder when it is created, not on each bind, because
        // the flag cannot change for the adapter's life.
        if (circleIcon) {
            holder.iconView.setBackgroundResource(R.drawable.preload_circle);
            holder.iconView.setClipToOutline(true);
        }
        // The position is read at click time, so it matches the row's current place after items
        // are inserted or removed.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(holder.getAdapterPosition());
            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        Product product = getItem(position);
        // The placeholder shows until the image at the product's URL has loaded.
        Picasso.get().load(product.getImageUrl())
                .placeholder(R.drawable.preload_circle)
                .into(holder.iconView);
        holder.titleView.setText(product.getName());
    }

    @Override
    public int getItemCount() {
        return maxVisible > 0 ? Math.min(maxVisible, items.size()) : items.size();
    }

    public interface OnCategoryItemListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        CategoryViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.text);
        }
    }
}

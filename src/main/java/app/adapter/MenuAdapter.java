/*
 * Shows menu entries as an icon, a title and an optional badge, in a list or grid layout chosen
 * from layoutType and columns when each holder is created. Items are appended with addItem and
 * filled in by bind. A tap goes to the listener set with setOnItemClickListener, or, when none is
 * set, opens the entry's link through ConfigStore.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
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

import app.model.ConfigStore;
import app.model.Product;

public class MenuAdapter extends RecyclerView.Adapter {

    private final ArrayList<Product> items;
    boolean forceDefaultColor;
    private OnMenuItemClickListener listener;
    int columns;
    String layoutType;
    /**
     * 0 means the color has not been captured yet. The first bind reads it from a freshly inflated
     * title, so later rows can switch a custom color back to the layout's own.
     */
    int cachedTextColor = 0;

    public MenuAdapter(String layoutType, int columns, boolean forceDefaultColor)
    {
        this.layoutType = layoutType;
        this.columns = columns;
        this.forceDefaultColor = forceDefaultColor;
        items = new ArrayList<>();
    }

    private void onItemClicked(MenuViewHolder holder, Product item, View view) {
        if (listener != null) {
            // getAdapterPosition is read at tap time. It reflects inserts made after binding and
            // can be RecyclerView.NO_POSITION (-1) if the row is gone.
            listener.onItemClick(holder.getAdapterPosition(), item);
        } else {
            Context context = holder.itemView.getContext();
            ConfigStore.getInstance(context).openLink(item.getLink());
        }
    }

    public void addItem(Product item)
    {
        items.add(item);
        // After the add, the new item sits at size - 1, for example index 2 for the third item.
        notifyItemInserted(items.size() - 1);
    }

    public void bind(MenuViewHolder holder, int position) {
        Product product = items.get(position);
        Picasso.get().load(product.getImageUrl())
                .placeholder(R.drawable.preload_circle)
                .into(holder.iconView);
        holder.titleView.setText(product.getName());
        if (cachedTextColor == 0) {
            cachedTextColor = holder.titleView.getCurrentTextColor();
        }
        // getColor and getBadge must not return null. A non-empty color must be a format
        // Color.parseColor accepts, such as #RRGGBB, or it throws IllegalArgumentException.
        if (product.getColor().isEmpty() || forceDefaultColor) {
            // Restoring the cached color matters for recycled holders that had a custom color
            // applied.
            holder.titleView.setTextColor(cachedTextColor);
        } else {
            holder.titleView.setTextColor(Color.parseColor(product.getColor()));
        }
        holder.badgeView.setText(product.getBadge());
        if (!product.getBadge().isEmpty()) {
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }
        // setTooltipText exists only from API 26 (Android O).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            holder.itemView.setTooltipText(holder.titleView.getText());
        }
        holder.itemView.setOnClickListener(view -> onItemClicked(holder, product, view));
    }

    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView;
        // "list" wins whatever the column count. Otherwise 4 or more columns take menu_item_84 and
        // 3 take menu_item_100. A null layoutType throws NullPointerException.
        if (layoutType.equals("list")) {
            itemView = layoutInflater.inflate(R.layout.menu_item_list, parent, false);
        } else if (columns >= 4) {
            itemView = layoutInflater.inflate(R.layout.menu_item_84, parent, false);
        } else {
            itemView = layoutInflater.inflate(R.layout.menu_item_100, parent, false);
        }
        return new MenuViewHolder(itemView);
    }

    public void setOnItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder returning a MenuViewHolder for every row.
        bind((MenuViewHolder) holder, position);
    }

    public interface OnMenuItemClickListener {
        void onItemClick(int position, Product item);
    }

    static class MenuViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView badgeView;

        MenuViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.text);
            badgeView = view.findViewById(R.id.badge);
        }
    }
}

/*
 * Keeps two voucher lists. allProducts holds every voucher added, and products holds the rows
 * shown, which getFilter replaces with the name matches for a query. addProduct and clearProducts
 * change both lists together, and updateProduct replaces the shown entry plus every master entry
 * with the same voucher id. Binding colours each card by availability and shows the favourite
 * marker. A long press inserts or deletes a favorites row, opening the database on first use.
 */
package app.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Voucher;
import util.DatabaseHelper;
import utils.ToastHelper;

/**
 * Searchable voucher list of ProductChoicesActivity; a long press adds or removes a favourite.
 */
public class ProductChoicesAdapter extends RecyclerView.Adapter<ProductChoicesAdapter.ProductViewHolder> implements Filterable {
    /**
     * Source for every filter pass. Each pass replaces it with a list that keeps only the first
     * voucher seen for each voucher id.
     */
    private ArrayList<Voucher> allProducts = new ArrayList<>();
    /**
     * Shown rows. RecyclerView positions, getProduct and updateProduct all index into this list,
     * which is always a different list object from allProducts.
     */
    private ArrayList<Voucher> products = new ArrayList<>();
    private final Activity activity;

    /**
     * Background of the first card bound, kept so an available voucher can reset a recycled card
     * that was tinted as unavailable.
     */
    ColorStateList defaultCardColor;

    public ProductChoicesAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The radii array gives one x,y pair per corner in the order top-left, top-right,
     * bottom-right, bottom-left. Only the bottom-left corner is therefore rounded, by 12 pixels.
     */
    private GradientDrawable createStatusBackground(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 12f, 12f});
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView priceView;
        TextView statusView;
        ImageView favoriteView;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            priceView = itemView.findViewById(R.id.price);
            statusView = itemView.findViewById(R.id.status);
            favoriteView = itemView.findViewById(R.id.favorite);
        }
    }

    /**
     * Set through setListener. bindProduct installs a click handler only when this is non-null at
     * bind time.
     */
    private OnProductClickListener listener;

    /**
     * Passes the adapter, the row's position at tap time and the voucher captured at bind time.
     */
    private void onItemClick(ProductViewHolder vh, Voucher voucher, View v) {
        listener.onProductClick(this, vh.getAdapterPosition(), voucher);
    }

    /**
     * The marker's visibility, not the voucher's flag, decides the direction: a visible marker
     * means delete and a hidden one means insert. Returning true consumes the long press, so no
     * click follows it.
     */
    private boolean toggleFavorite(ProductViewHolder vh, Voucher product, View v) {
        // Opens the database on first use, or again after it was closed, and keeps it in the
        // database field for later presses.
        if (database == null || !database.isOpen()) {
            database = new DatabaseHelper(activity).getReadableDatabase();
        }
        if (vh.favoriteView.getVisibility() == View.VISIBLE) {
            product.setFavorite(false);
            // Deletes every favorites row whose voucher_id equals this voucher's id.
            database.delete("favorites", "voucher_id" + "=" + product.getVoucherId(), null);
            ToastHelper.makeText(activity, activity.getResources().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
            vh.favoriteView.setVisibility(View.GONE);
        } else {
            product.setFavorite(true);
            ContentValues values = new ContentValues();
            // One favorites row stores the product code, provider id and voucher id.
            values.put("product_id", product.getProductCode());
            values.put("provider_id", product.getProviderId());
            values.put("voucher_id", product.getVoucherId());
            database.insert("favorites", null, values);
            vh.favoriteView.setVisibility(View.VISIBLE);
            ToastHelper.makeText(activity, activity.getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        }
        return true;
    }

    /**
     * Adds to both lists, so the voucher appears at the end of the shown rows even while a query
     * is active.
     */
    public void addProduct(Voucher product) {
        allProducts.add(product);
        products.add(product);
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearProducts() {
        allProducts.clear();
        products.clear();
        notifyDataSetChanged();
    }

    /**
     * Reads the shown list, so a position from a click matches the voucher on screen while
     * filtered.
     */
    public Voucher getProduct(int position) {
        return products.get(position);
    }

    public interface OnProductClickListener {
        void onProductClick(ProductChoicesAdapter adapter, int position, Voucher product);
    }

    /**
     * Both branches below reset the card, because a row can be recycled between an available and
     * an unavailable voucher.
     */
    public void bindProduct(ProductViewHolder holder, int position) {
        Voucher product = products.get(position);
        holder.nameView.setText(product.getVoucherName());
        holder.priceView.setText(product.getPriceText());
        final MaterialCardView itemView = (MaterialCardView) holder.itemView;

        // Captured once, before this method has tinted any card, so it holds the layout's own
        // colour.
        if (defaultCardColor == null) {
            defaultCardColor = itemView.getCardBackgroundColor();
        }

        int borderColor;
        // Status 0 gets the R.string.gg badge on red, the productUnavailable card colour and a red
        // border. Any other value gets the default card and a gray border.
        if (product.getStatus() == 0) {
            holder.statusView.setText(R.string.gg);
            holder.statusView.setBackground(createStatusBackground(activity.getResources().getColor(android.R.color.holo_red_dark)));
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.white));
            holder.statusView.setVisibility(View.VISIBLE);
            itemView.setCardBackgroundColor(activity.getResources().getColor(R.color.productUnavailable));
            borderColor = activity.getResources().getColor(android.R.color.holo_red_dark);
        } else {
            // refreshFavorite is called only for items whose status is not 0.
            product.refreshFavorite();
            holder.statusView.setVisibility(View.GONE);
            itemView.setCardBackgroundColor(defaultCardColor);
            borderColor = activity.getResources().getColor(R.color.gray);
        }
        itemView.setStrokeColor(borderColor);

        // Read after refreshFavorite, so an available voucher shows its refreshed state, while a
        // status-0 voucher shows whatever flag it already holds.
        if (product.isFavorite()) {
            holder.favoriteView.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteView.setVisibility(View.GONE);
        }

        // Rows bound before setListener is called get no click handler until they are bound again.
        if (listener != null) {
            // Item clicks are forwarded to the listener
            holder.itemView.setOnClickListener(view -> onItemClick(holder, product, view));
        }

        // Set long click listener for favorite
        holder.itemView.setOnLongClickListener(view -> toggleFavorite(holder, product, view));
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new ProductViewHolder(layoutInflater.inflate(R.layout.product_list_v2, parent, false));
    }

    public void setListener(OnProductClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replacing matching master entries too keeps the change after the next filter pass. Only the
     * shown row at position is redrawn.
     */
    public void updateProduct(int position, Voucher product) {
        products.set(position, product);
        for (int i = 0; i < allProducts.size(); i++) {
            if (allProducts.get(i).getVoucherId() == product.getVoucherId()) {
                allProducts.set(i, product);
            }
        }
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        bindProduct(holder, position);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. Android's Filter runs performFiltering on a worker
        // thread and publishResults on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                ArrayList<Voucher> result = new ArrayList<>();
                String filter = query.toString();
                ArrayList<Voucher> uniqueList = new ArrayList<>();
                List<String> idList = new ArrayList<>();

                // Keeps the first voucher for each id, in order. idList holds the ids as strings
                // for the contains check. For ids 5, 7, 5 the list keeps the first 5 and the 7.
                for (int i = 0; i < allProducts.size(); i++) {
                    if (!idList.contains(String.valueOf(allProducts.get(i).getVoucherId()))) {
                        idList.add(String.valueOf(allProducts.get(i).getVoucherId()));
                        uniqueList.add(allProducts.get(i));
                    }
                }
                // The master list itself is replaced, so later passes and updateProduct see no
                // duplicates.
                allProducts = uniqueList;

                // An empty query shows a copy of the whole deduplicated master list, so later adds
                // go into each list once.
                if (filter.isEmpty()) {
                    result = new ArrayList<>(allProducts);
                } else {
                    // Case-insensitive substring match on the voucher name. For example, the query
                    // "data" keeps "Promo Data 5GB".
                    for (Voucher product : allProducts) {
                        if (product.getVoucherName().toLowerCase().contains(filter.toLowerCase()))
                            result.add(product);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Show the filtered list
                products = (ArrayList<Voucher>) filterResults.values;
                // performFiltering always stores an ArrayList<Voucher>, which the cast above
                // relies on. Every row is redrawn because any of them may have changed.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Opened lazily by toggleFavorite and reused by later long presses; this class never closes
     * it.
     */
    SQLiteDatabase database;
}

/*
 * Lists Voucher products in a RecyclerView as cards that switch between a grid look and a list
 * look, with optional images, text filtering and a local favorites toggle. addProduct puts each
 * voucher into both allProducts, the full set, and visibleProducts, the set that is counted and
 * bound. getFilter strips duplicate voucher ids from allProducts and publishes the name matches as
 * the new visibleProducts. bindProduct reads display settings from ConfigStore, opens the SQLite
 * database on demand and wires taps to the OnProductClickListener with the row's position in
 * visibleProducts. Tapping the favorite button, or long-pressing the card, inserts or deletes a
 * row in the favorites table.
 */
package app.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ConfigStore;
import app.model.Voucher;
import util.DatabaseHelper;
import utils.ToastHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;
import java.util.List;

/*
 * Menerapkan pola ViewHolder untuk menyimpan referensi ke tampilan setiap item
 */

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> implements Filterable {
    /**
     * Settings source read at construction, in setShowImages and on each bind, for the host value
     * and product lookups.
     */
    private final ConfigStore preferences;
    private final Activity context;
    /**
     * The list that getItemCount, getProduct and every listener position refer to; each published
     * filter result replaces it with a new list.
     */
    private ArrayList<Voucher> visibleProducts;

    private boolean showImages;
    /**
     * Only "grid" selects the grid branch in bindProduct; any other value, including the "list"
     * forced when images are off, uses the list layout.
     */
    private String viewMode;
    private boolean enabled = false;

    /**
     * Every added voucher and the source for filtering; filtering also rewrites it without
     * duplicate voucher ids.
     */
    private ArrayList<Voucher> allProducts;
    /**
     * Opened in bindProduct and then used by toggleFavorite, which runs only from buttons on rows
     * that have been bound.
     */
    SQLiteDatabase database;
    int selectedPosition;

    /**
     * Square image size shared by all grid rows. It is built from a measured row and then reused,
     * so later binds skip the post-layout measurement.
     */
    private LinearLayout.LayoutParams gridLayoutParams;

    // pembuat
    public ProductListAdapter(Activity context) {

        // Both lists start empty and separate.
        allProducts = new ArrayList<>();
        visibleProducts = new ArrayList<>();

        this.context = context;
        this.preferences = ConfigStore.getInstance(context);

        this.showImages = preferences.showProductImage();
        this.viewMode = showImages ?preferences.getProductLayout() : "list";

        this.selectedPosition = -1;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // buat tampilan baru byang berisi komponen untuk item kartu
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ProductViewHolder(inflater.inflate(R.layout.product_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        bindProduct(holder, position);
    }

    public void bindProduct(ProductViewHolder holder, final int position) {

        // Opens a new readable database when none is held or the previous one was closed, so binds
        // and favorite toggles have an open handle.
        if (database == null || !database.isOpen())
            database = new DatabaseHelper(context).getReadableDatabase();

        final Voucher voucher = visibleProducts.get(position);

        View hiddenLayout;

        // The image area's width is unknown until layout, so a grid bind posts the measurement
        // while no params are cached; every bind that runs before the first post completes posts
        // again, and the last post to run leaves its params in the cache.
        if (viewMode.equals("grid")) {
            if (gridLayoutParams == null) {
                holder.card.post(() -> applyGridLayoutParams(holder));
            } else {
                holder.imageLayout.setLayoutParams(gridLayoutParams);
            }
            holder.gridLayout.setVisibility(View.VISIBLE);
            hiddenLayout = holder.listLayout;
        } else {
            holder.listLayout.setVisibility(View.VISIBLE);
            hiddenLayout = holder.gridLayout;
        }

        // One of the two layouts is hidden on every bind because a recycled holder may still show
        // the other mode's layout.
        hiddenLayout.setVisibility(View.GONE);

        // set hide status
        if (voucher.getStatus() == 1) {
            holder.status.setVisibility(View.GONE);
            holder.status2.setVisibility(View.GONE);
            holder.voucherName.setTextColor(context.getResources().getColor(R.color.dark));
            holder.price.setTextColor(context.getResources().getColor(R.color.dark));
        } else {
            // Any status other than 1 counts as closed: both labels show the closed text, the name
            // and price are greyed, and the click listeners below are cleared.
            holder.status.setBackgroundResource(R.drawable.bg_status_close_label);
            holder.status2.setBackgroundResource(R.drawable.bg_status_close_label2);
            holder.status.setText(R.string.gg);
            holder.status2.setText(R.string.gg);
            holder.status.setVisibility(View.VISIBLE);
            holder.status2.setVisibility(View.VISIBLE);
            holder.voucherName.setTextColor(Color.parseColor("#bbbbbb"));
            holder.price.setTextColor(Color.parseColor("#bbbbbb"));
        }

        int judulbtn;
        // Product-code prefixes are checked before voucher-name prefixes, and the first match
        // wins; e.g. code "donasi01" with name "Bayar zakat" gets the donation title, while code
        // "p1" with name "CEK tagihan" gets cek because the name is lowercased first.
        if (voucher.getProductCode().startsWith("rental") || voucher.getProductCode().startsWith("sewa")) {
            judulbtn = R.string.rent;
        }else if (voucher.getProductCode().startsWith("donasi")) {
            judulbtn = R.string.donation;
        } else if (voucher.getVoucherName().toLowerCase().startsWith("cek")) {
            judulbtn = R.string.cek;
        } else if (voucher.getVoucherName().toLowerCase().startsWith("bayar")) {
            judulbtn = R.string.pay;
        } else {
            judulbtn = R.string.buy;
        }

        holder.buyButton.setText(judulbtn);
        holder.buyButton3.setText(judulbtn);

        if (showImages) {
            // The default image is set before every load, so a recycled row does not show the
            // previous voucher's picture while the new one loads; this is why onPrepareLoad does
            // nothing.
            holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_default));
            holder.image2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_default));

            holder.image.setVisibility(View.VISIBLE);
            holder.image2.setVisibility(View.VISIBLE);

            String url = voucher.getImageUrl();
            // Each holder keeps one Target, so Picasso's weak reference to it lasts while the row
            // does, and loading into it again cancels the load of the voucher bound before.
            if (holder.target == null) holder.target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.image.setImageBitmap(bitmap);
                    holder.image2.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    // A failed load puts the broken-image drawable in both image views.
                    holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_broken));
                    holder.image2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_broken));

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            Picasso.get().load(url).into(holder.target);

            // jika status = open
            if (voucher.getStatus() == 1)
                holder.buyButton2.setVisibility(View.VISIBLE);
            else
                holder.buyButton2.setVisibility(View.GONE);

            holder.buyButton3.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);

            holder.buyButton2.setVisibility(View.GONE);

            // jika status = open
            if (voucher.getStatus() == 1)
                holder.buyButton3.setVisibility(View.VISIBLE);
            else
                holder.buyButton3.setVisibility(View.GONE);
        }

        // For one specific host, voucher names may wrap to five lines; voucherName2 is set back to
        // three lines further down on every bind.
        if (preferences.getHost().equals("merchant-one.example")) {
            holder.voucherName.setMaxLines(5);
            holder.voucherName2.setMaxLines(5);
        }

        holder.providerName.setText(voucher.getProviderName());
        // The product name comes from ConfigStore, looked up by the voucher's product code, not
        // from the voucher itself.
        holder.productName.setText(preferences.getProductById(voucher.getProductCode()).getName());
        holder.voucherName.setText(voucher.getVoucherName());
        holder.price.setText(voucher.getPriceText());

        holder.providerName2.setText(voucher.getProviderName());
        holder.voucherName2.setText(voucher.getVoucherName());
        holder.price2.setText(voucher.getPriceText());

        // Any non-zero shipping value, positive or negative, shows the shipping icons in both
        // layouts.
        if (voucher.getShipping() != 0) {
            holder.shipping.setVisibility(View.VISIBLE);
            holder.shipping2.setVisibility(View.VISIBLE);
        } else {
            holder.shipping.setVisibility(View.GONE);
            holder.shipping2.setVisibility(View.GONE);
        }

        // setTooltipText needs API 26; older devices show no tooltip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            holder.card.setTooltipText(voucher.getVoucherName());

        // Listeners change only when a click listener is set; closed vouchers get null listeners,
        // so handlers left from an open voucher on a recycled row do not stay active.
        if (clickListener != null) {

            if (voucher.getStatus() == 1) {
                // Card clicks, like the buy buttons, ask the holder for its position at click time.
                holder.card.setOnClickListener((view) -> onProductClick(holder.getAdapterPosition(), view));

                holder.buyButton.setOnClickListener((view) -> onBuyClick(holder, view));

                holder.buyButton2.setOnClickListener((view) -> onSecondaryBuyClick(holder, view));

                holder.buyButton3.setOnClickListener((view) -> onThirdBuyClick(holder, view));
            } else {
                holder.card.setOnClickListener(null);

                holder.buyButton.setOnClickListener(null);

                holder.buyButton2.setOnClickListener(null);

                holder.buyButton3.setOnClickListener(null);
            }
        }

        // These three lines run last, so on every bind they set the final state, overriding the
        // earlier buy-button visibility and the five-line setting for voucherName2.
        holder.voucherName2.setMaxLines(3);
        holder.buyButton2.setVisibility(View.GONE);
        holder.buyButton3.setVisibility(View.GONE);

        // The favorite button's visibility doubles as the favorite state that toggleFavorite
        // reads.
        if (voucher.isFavorite())
            holder.favoriteButton.setVisibility(View.VISIBLE);
        else
            holder.favoriteButton.setVisibility(View.GONE);

        holder.favoriteButton.setOnClickListener((view) -> toggleFavorite(holder, voucher, view));

        // A long press performs a click on the favorite button, which runs toggleFavorite even
        // while that button is hidden, and returns true to consume the press.
        holder.card.setOnLongClickListener((view) -> triggerFavoriteClick(holder, view));
    }

    private void applyGridLayoutParams(final ProductViewHolder holder) {
        // The height equals the measured width, so the image area is square; e.g. a 300px-wide
        // imageLayout gets a height of 300px.
        gridLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, holder.imageLayout.getWidth());
        holder.imageLayout.setLayoutParams(gridLayoutParams);
    }

    private void onProductClick(final int position, View view) {
        clickListener.onItemClick(position);
    }

    private void onBuyClick(final ProductViewHolder holder, View view) {
        clickListener.onItemClick(holder.getAdapterPosition());
    }

    private void onSecondaryBuyClick(final ProductViewHolder holder, View view) {
        clickListener.onItemClick(holder.getAdapterPosition());
    }

    private void onThirdBuyClick(final ProductViewHolder holder, View view) {
        clickListener.onItemClick(holder.getAdapterPosition());
    }

    private void toggleFavorite(final ProductViewHolder holder, final Voucher voucher, View view) {
        // A visible button means the voucher is a favorite, so the tap removes it; otherwise the
        // tap adds it.
        if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
            // hapus favorit
            voucher.setFavorite(false);

            // Deletes every favorites row that has this voucher id.
            database.delete("favorites", "voucher_id=" + voucher.getVoucherId(), null);
            ToastHelper.makeText(context, context.getResources().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.INFO).show();

            holder.favoriteButton.setVisibility(View.GONE);
        } else {
            // tambah favorit
            voucher.setFavorite(true);

            ContentValues values = new ContentValues();
            // The new row stores product, provider and voucher ids, but removal later matches on
            // voucher_id alone.
            values.put("product_id", voucher.getProductCode());
            values.put("provider_id", voucher.getProviderId());
            values.put("voucher_id", voucher.getVoucherId());

            database.insert("favorites", null, values);

            holder.favoriteButton.setVisibility(View.VISIBLE);
            ToastHelper.makeText(context, context.getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        }
    }

    private static boolean triggerFavoriteClick(final ProductViewHolder holder, View view) {
        holder.favoriteButton.performClick();
        return true;
    }

    public void addProduct(Voucher voucher) {

        allProducts.add(voucher);
        // The voucher is added to the visible list whether or not it matches the last filter
        // query, and it is announced at the new last index.
        visibleProducts.add(voucher);

        // beri tahu setiap item yang dimasukkan sebelum index disegarkan
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearProducts() {

        // Always empties the full list and resets the selection, but only notifies when
        // something was shown.
        allProducts.clear();
        if (getItemCount() != 0) {
            visibleProducts.clear();

            notifyDataSetChanged();

        }
        selectedPosition = -1;
    }

    public Voucher getProduct(int position) {
        return visibleProducts.get(position);
    }

    public OnProductClickListener getClickListener() {
        return clickListener;
    }

    public interface OnProductClickListener {
        public void onItemClick(int position);
    }

    public void removeProduct(int position) {
        // Removes from the visible list first, then the same voucher from allProducts, at
        // whatever index it has there.
        Voucher voucher = visibleProducts.remove(position);

        try {
            // List.remove(Object) drops only the first voucher in allProducts that is equal to
            // this one.
            allProducts.remove(voucher);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // beri tahu item yang dihapus terakhir
        notifyItemRemoved(position);
        // beri tahu mereka bahwa penghapusan mempengaruhi jumlah item
        notifyItemRangeChanged(position, visibleProducts.size());
    }

    public void insertProduct(int position, Voucher voucher) {
        // position must lie in 0..visibleProducts.size(), or this add throws before either list
        // changes.
        visibleProducts.add(position, voucher);

        try {
            // After filtering, allProducts can differ from the visible list in size; if position
            // is past its end, the exception is caught and the voucher exists only in the visible
            // list.
            allProducts.add(position, voucher);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        notifyItemInserted(position);
    }

    public void setLongClickListener(OnProductLongClickListener onProductLongClickListener) {
        this.longClickListener = onProductLongClickListener;
    }

    /**
     * Marker interface with no methods; the adapter only stores it.
     */
    public interface OnProductLongClickListener {

    }

    private OnProductClickListener clickListener;
    private OnProductLongClickListener longClickListener;

    public void setClickListener(OnProductClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setShowImages(boolean value) {
        // Works out the mode the same way the constructor does and rebinds every row; any
        // gridLayoutParams from an earlier grid measurement stay cached.
        viewMode = value ? preferences.getProductLayout() : "list";
        showImages = value;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visibleProducts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                ArrayList<Voucher> filteredList = new ArrayList<>();
                // toString is called on the query, so it must be non-null.
                String charString = constraint.toString();

                ArrayList<Voucher> listWithoutDuplicates = new ArrayList<>();
                List<String> listOfIDsWithoutDuplicates = new ArrayList<>();

                // Keeps the first voucher for each voucher id, comparing ids as strings; e.g. ids
                // 7, 3, 7 become 7, 3. This runs on the filter's worker thread and replaces
                // allProducts for all later adds, removals and filters.
                for (int i = 0; i < allProducts.size(); i++) {
                    if (!listOfIDsWithoutDuplicates.contains(String.valueOf(allProducts.get(i).getVoucherId()))) {
                        listOfIDsWithoutDuplicates.add(String.valueOf(allProducts.get(i).getVoucherId()));
                        listWithoutDuplicates.add(allProducts.get(i));
                    }
                }

                allProducts = listWithoutDuplicates;

                // An empty query publishes a copy of the full list, so later adds and removals
                // change each list once.
                if (charString.isEmpty()) {
                    filteredList = new ArrayList<>(allProducts);
                } else {
                    for (Voucher voucher : allProducts) {
                        // Matching is case-insensitive on the voucher name only; e.g. query "data"
                        // keeps "Paket DATA 5GB".
                        if (voucher.getVoucherName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(voucher);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, and every row is redrawn because any of them may have
                // changed position.
                visibleProducts = (ArrayList<Voucher>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds the views of both the grid and list forms of one card, plus the Picasso target that it
     * reuses between binds.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        MaterialCardView card;
        LinearLayout gridLayout;
        RelativeLayout listLayout, imageLayout;
        ImageView image, image2, shipping, shipping2;
        TextView voucherName, providerName, productName, price, voucherName2, providerName2, price2;
        MaterialButton buyButton, buyButton3;
        ImageButton buyButton2, favoriteButton;
        TextView status, status2;
        Target target;

        ProductViewHolder(View v) {
            super(v);

            card = v.findViewById(R.id.materialCardView);

            gridLayout = v.findViewById(R.id.grid);
            listLayout = v.findViewById(R.id.list);

            imageLayout = v.findViewById(R.id.imageLayout);

            image = v.findViewById(R.id.image);
            image2 = v.findViewById(R.id.image2);

            shipping = v.findViewById(R.id.shipping);
            shipping2 = v.findViewById(R.id.shipping2);

            voucherName = v.findViewById(R.id.voucher);
            providerName = v.findViewById(R.id.provider);
            productName = v.findViewById(R.id.product);
            price = v.findViewById(R.id.price);

            voucherName2 = v.findViewById(R.id.voucher2);
            providerName2 = v.findViewById(R.id.provider2);
            price2 = v.findViewById(R.id.price2);

            buyButton = v.findViewById(R.id.buttonBuy);
            buyButton2 = v.findViewById(R.id.buttonBuy2);
            buyButton3 = v.findViewById(R.id.buttonBuy3);
            favoriteButton = v.findViewById(R.id.buttonFavorite);

            status = v.findViewById(R.id.status);
            status2 = v.findViewById(R.id.status2);
        }
    }

}

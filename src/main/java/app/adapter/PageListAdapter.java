/*
 * Lists pages as cards, each with an icon, a label and an optional summary. Pages are appended
 * with addItem, and bind fills one card from the page at its position. A card tap reports only the
 * position to the OnPageClickListener, which can fetch the page through getItem.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;

import app.model.ConfigStore;
import app.model.Page;

public class PageListAdapter extends RecyclerView.Adapter {

    private final ArrayList<Page> items;
    ConfigStore manager;
    private OnPageClickListener listener;
    Activity activity;

    public PageListAdapter(Activity activity)
    {
        this.activity = activity;
        manager = ConfigStore.getInstance(activity);
        items = new ArrayList<>();
    }

    private void onItemClicked(int position, View view) {
        if (listener != null) {
            listener.onClick(position);
        }
    }

    public void addItem(Page page)
    {
        items.add(page);
        // getItemCount already includes the new page, so the insert is reported at the page's own
        // index.
        notifyItemInserted(getItemCount() - 1);
    }

    public Page getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
        return items.get(position);
    }

    public void bind(PageViewHolder holder, int position)
    {
        Page page = items.get(position);
        holder.cardView.setVisibility(View.VISIBLE);
        loadIcon(holder.iconView, page.getIconUrl());
        holder.labelView.setText(page.getLabel());
        // getSummary must not return null. When it is empty the view is only hidden, so text from
        // a previous page stays in it unseen.
        if (page.getSummary().isEmpty())
        {
            holder.summaryView.setVisibility(View.GONE);
        }
        else
        {
            holder.summaryView.setText(page.getSummary());
            holder.summaryView.setVisibility(View.VISIBLE);
        }
        // The position is captured at bind time; with no listener set, a tap does nothing.
        holder.cardView.setOnClickListener(view -> onItemClicked(position, view));
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.menu_list_page_item, parent, false);
        return new PageViewHolder(view);
    }

    /**
     * Loads through the shared Picasso instance; if loading fails, the outline label icon is shown
     * instead.
     */
    public void loadIcon(ImageView imageView, String iconUrl)
    {
        RequestCreator creator = Picasso.get().load(iconUrl);
        creator.error(R.drawable.ic_label_outline_black_24dp);
        creator.into(imageView);
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder returning a PageViewHolder for every row.
        bind((PageViewHolder) holder, position);
    }

    public interface OnPageClickListener {
        void onClick(int position);
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView labelView;
        TextView summaryView;
        MaterialCardView cardView;

        public PageViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.materialCardView);
            iconView = view.findViewById(R.id.icon);
            labelView = view.findViewById(R.id.label);
            summaryView = view.findViewById(R.id.summary);
        }
    }
}

/*
 * Lays out products in a horizontal row whose first slot also shows a total count and whose last
 * shown slot can carry a view-more button. onBindViewHolder shows or hides the two side blocks by
 * position, then passes the row to the base adapter's binding. setCount, setThreshold and
 * setItemWidth supply the state it reads. The view-more listener is stored in the base class's
 * click-listener slot and cast back to OnViewMoreListener when the button is tapped.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vmd.vandopulsa.R;

public class HorizontalProductAdapter extends ProductListAdapter {

    /**
     * Null until setItemWidth is called; after that, this one instance is shared by every bound
     * row.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Total shown in slot 0. It is only stored here, so rows already bound keep the old number
     * until they are bound again.
     */
    private int count = 0;
    /**
     * The view-more slot is at index threshold - 1. With threshold 10 and count 25, slot 9 gets
     * the button; with count 10 no slot does, because count must exceed threshold.
     */
    private int threshold = 10;

    public HorizontalProductAdapter(Activity activity) {
        super(activity);
    }

    private void onViewMoreClicked(int position, View view) {
        // The stored listener is cast back to OnViewMoreListener, so a listener of another type
        // set through the base class makes this throw ClassCastException.
        OnViewMoreListener listener = (OnViewMoreListener) getClickListener();
        listener.onViewMore(position);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItemWidth(int width) {
        // The width is in pixels; the height stays wrap-content.
        itemLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setViewMoreListener(OnViewMoreListener listener) {
        super.setClickListener(listener);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        // The casts in this method assume that every holder came from onCreateViewHolder below.
        if (itemLayoutParams != null) {
            ((HorizontalViewHolder)holder).itemLayout.setLayoutParams(itemLayoutParams);
        }
        // Slot 0 and the view-more slot each show their own block and hide the other; with
        // threshold 1 and count above 1, the view-more branch can never be reached.
        if (position == 0) {
            HorizontalViewHolder viewHolder = ((HorizontalViewHolder)holder);
            viewHolder.countView.setText(String.valueOf(count));
            viewHolder.leftLayout.setVisibility(View.VISIBLE);
            viewHolder.rightLayout.setVisibility(View.GONE);
        } else if (count > threshold && position == threshold - 1) {
            // Last shown slot gets the "view more" button when there are more items than shown
            HorizontalViewHolder viewHolder = ((HorizontalViewHolder)holder);
            viewHolder.viewMoreButton.setColorFilter(Color.WHITE);
            // The lambda captures the position at bind time and reports that value when tapped.
            viewHolder.viewMoreButton.setOnClickListener(view -> onViewMoreClicked(position, view));
            viewHolder.rightLayout.setVisibility(View.VISIBLE);
            viewHolder.leftLayout.setVisibility(View.GONE);
        } else {
            // Every other slot hides both blocks, which also clears what a recycled holder showed
            // when it sat in slot 0 or the view-more slot.
            HorizontalViewHolder viewHolder = ((HorizontalViewHolder)holder);
            viewHolder.leftLayout.setVisibility(View.GONE);
            viewHolder.rightLayout.setVisibility(View.GONE);
        }
        // Product binding is left to the base adapter once the side blocks are set.
        super.onBindViewHolder(holder, position);
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Every row uses this one layout; viewType is ignored.
        View view = layoutInflater.inflate(R.layout.product_list_horizontal, parent, false);
        return new HorizontalViewHolder(view);
    }

    public interface OnViewMoreListener extends ProductListAdapter.OnProductClickListener {
        void onViewMore(int position);
    }

    static class HorizontalViewHolder extends ProductListAdapter.ProductViewHolder {
        LinearLayout leftLayout;
        TextView countView;
        LinearLayout itemLayout;
        LinearLayout rightLayout;
        FloatingActionButton viewMoreButton;

        HorizontalViewHolder(View view) {
            super(view);
            leftLayout = view.findViewById(R.id.leftLayout);
            countView = view.findViewById(R.id.count);
            itemLayout =view.findViewById(R.id.itemLayout);
            rightLayout = view.findViewById(R.id.rightLayout);
            viewMoreButton = view.findViewById(R.id.viewMore);
        }
    }
}

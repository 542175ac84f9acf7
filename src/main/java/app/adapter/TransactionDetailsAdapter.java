/*
 * Shows a fixed list of label-value pairs, with the last pair styled as a bold total. Each row is
 * a String array with the label at index 0 and the value at index 1. Values longer than maxLines
 * lines are cut with an expand icon and toggle open or shut when tapped. Line counts exist only
 * after layout, so the collapse check is posted to the value view. Fonts and base text colours are
 * loaded on the first bind and shared by all rows.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.vmd.vandopulsa.R;

import java.util.ArrayList;

import com.google.android.material.color.MaterialColors;

public class TransactionDetailsAdapter extends RecyclerView.Adapter<TransactionDetailsAdapter.ViewHolder> {
    /**
     * Held by reference. Each array needs at least two elements, because binding reads indexes 0
     * and 1.
     */
    private final ArrayList<String[]> rows;
    /**
     * Loaded from assets on the first bind and reused for every row after that.
     */
    Typeface regular, bold;
    String price;
    /**
     * Read from the first row bound, before any restyling, so ordinary rows can go back to the
     * layout's colours after showing the total style.
     */
    int labelColor, valueColor;
    /**
     * Lines a value shows while collapsed; longer values get the expand icon.
     */
    final int maxLines = 4;

    public TransactionDetailsAdapter(final ArrayList<String[]> rows, final String price) {
        this.rows = rows;
        this.price = price;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView label;
        private final TextView action;
        private final TextView value;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            label = itemView.findViewById(R.id.text);
            action = itemView.findViewById(R.id.add);
            value = itemView.findViewById(R.id.text2);
        }
    }

    /**
     * getLineCount is 0 until the text is laid out, which is why this runs from a posted task. A
     * 6-line value is cut to 4 lines, given the icon and made clickable instead of selectable. A
     * 3-line value is capped at its own 3 lines and stays selectable.
     */
    private void applyCollapse(ViewHolder vh, Context c) {
        if (vh.value.getLineCount() > maxLines) {
            vh.value.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(c, R.drawable.ic_baseline_expand_more_24));
            vh.value.setMaxLines(maxLines);
            vh.value.setTextIsSelectable(false);
            vh.value.setClickable(true);
        } else {
            vh.value.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            vh.value.setMaxLines(vh.value.getLineCount());
            vh.value.setTextIsSelectable(true);
            vh.value.setClickable(false);
        }
    }

    /**
     * Only acts when the text has more than maxLines lines. Max lines equal to maxLines means
     * collapsed, so the tap expands the text, drops the icon and makes it selectable. Otherwise
     * the tap restores the icon and the collapsed state.
     */
    private void toggleExpand(ViewHolder vh, Context c, View view) {
        if (vh.value.getLineCount() > maxLines) {
            if (vh.value.getMaxLines() == maxLines) {
                vh.value.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                vh.value.setTextIsSelectable(true);
                vh.value.setClickable(false);
            } else {
                vh.value.setTextIsSelectable(false);
                vh.value.setClickable(true);
                vh.value.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(c, R.drawable.ic_baseline_expand_more_24));
            }
            // The steps above leave max lines untouched, so this tests the same state as the if.
            // It expands to the reported line count or collapses to maxLines.
            vh.value.setMaxLines(vh.value.getMaxLines() == maxLines ? vh.value.getLineCount() : maxLines);
        }
    }

    /**
     * Both branches restyle every field, because a holder can show the total row and later an
     * ordinary one.
     */
    public void bindDetail(ViewHolder holder, int position) {
        Context c = holder.itemView.getContext();
        // bold doubles as the flag for all four cached values, which are filled together.
        if (bold == null) {
            bold = Typeface.createFromAsset(c.getAssets(), c.getString(R.string.font_bold));
            regular = Typeface.createFromAsset(c.getAssets(), c.getString(R.string.font));
            labelColor = holder.label.getCurrentTextColor();
            valueColor = holder.value.getCurrentTextColor();
        }
        // Only the last row is the total. It shows the divider, hides the action, and uses bold
        // text in the theme's colorOnSurface, or black when the attribute is missing, with the
        // value aligned to the end.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.action.setVisibility(View.GONE);
            holder.label.setTypeface(bold);
            holder.label.setTextColor(MaterialColors.getColor(c, R.attr.colorOnSurface, Color.BLACK));
            holder.value.setTypeface(bold);
            holder.value.setTextColor(MaterialColors.getColor(c, R.attr.colorOnSurface, Color.BLACK));
            holder.value.setGravity(Gravity.END);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.action.setVisibility(View.VISIBLE);
            holder.label.setTypeface(regular);
            holder.label.setTextColor(labelColor);
            holder.value.setTypeface(regular);
            holder.value.setTextColor(valueColor);
            holder.value.setGravity(Gravity.START);
        }
        holder.label.setText(rows.get(position)[0]);
        // The price placeholder row shows the given price when there is one
        if (rows.get(position)[1].equals("{HARGA}")) {
            // When the price is null, the placeholder text itself is shown.
            holder.value.setText(price == null ? rows.get(position)[1] : price);
        } else {
            holder.value.setText(rows.get(position)[1]);
        }
        // Posted so the line count is read after the new text is laid out.
        holder.value.post(() -> applyCollapse(holder, c));
        // setOnClickListener also makes the view clickable. The posted applyCollapse runs
        // afterwards and turns that off again for values that fit.
        holder.value.setOnClickListener(view -> toggleExpand(holder, c, view));
    }

    @NonNull
    @Override
    public TransactionDetailsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.transaction_details_list, parent, false);
        return new TransactionDetailsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionDetailsAdapter.ViewHolder holder, int position) {
        bindDetail(holder, position);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}

/*
 * Displays coupons in a RecyclerView, appending them one at a time with addCoupon and binding each
 * row as a CouponView card. A selected coupon is drawn with the accent background, white name and
 * description, black code and a visible apply button; an unselected one is greyed with the button
 * hidden. Pressing apply reports the coupon's adapter position to the OnCouponClickListener, and
 * callers read the coupon back with getCoupon. Coupon is a plain data holder with chainable
 * setters.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;

import yyydjk.com.library.CouponView;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.CouponViewHolder> {

    ArrayList<Coupon> coupons;
    OnCouponClickListener clickListener;

    public CouponListAdapter() {
        coupons = new ArrayList<>();
    }

    public void addCoupon(Coupon coupon) {
        coupons.add(coupon);
        // The new coupon is last, so its index is size - 1; e.g. the third coupon added is
        // announced at position 2.
        notifyItemInserted(coupons.size() - 1);
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_coupon_list_item, parent, false);

        return new CouponViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {
        bindCoupon(holder, position);
    }

    public void bindCoupon(CouponViewHolder holder, int position) {

        // isEmpty is called on the code below, so every coupon's code must be non-null; an empty
        // string hides the code line.
        Coupon coupon = coupons.get(position);

        // The inflated layout root must be a CouponView, and its params are
        // RecyclerView.LayoutParams because the row was inflated against the RecyclerView parent.
        CouponView couponView = (CouponView) holder.itemView;

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) couponView.getLayoutParams();

        // Only the first row gets a top margin, equal to its bottom margin, so the gap at the
        // list's top edge matches the gaps between cards; with bottomMargin 8, row 0 has 8 above
        // and 8 below, and later rows have 0 above. The else branch resets rows recycled from
        // position 0.
        if (position == 0)
            layoutParams.topMargin = layoutParams.bottomMargin;
        else
            layoutParams.topMargin = 0;

        if (coupon.isSelected())
        {
            couponView.setBackgroundResource(R.color.colorAccent);
            holder.applyButton.setVisibility(View.VISIBLE);
            holder.nameText.setTextColor(Color.WHITE);
            holder.descriptionText.setTextColor(Color.WHITE);
            holder.codeText.setTextColor(Color.BLACK);
        } else {
            couponView.setBackgroundResource(R.color.gray);
            holder.applyButton.setVisibility(View.GONE);
            holder.nameText.setTextColor(Color.GRAY);
            holder.descriptionText.setTextColor(Color.GRAY);
            holder.codeText.setTextColor(Color.GRAY);
        }

        holder.codeText.setVisibility(coupon.getCode().isEmpty() ? View.GONE : View.VISIBLE);

        holder.nameText.setText(coupon.getName());
        holder.descriptionText.setText(coupon.getDescription());
        holder.codeText.setText(coupon.getCode());

        // The apply listener is attached only if setClickListener ran before this bind; rows bound
        // earlier get no listener until they are bound again.
        if (clickListener != null)
            holder.applyButton.setOnClickListener((view) -> onCouponButtonClick(holder, view));
    }

    private void onCouponButtonClick(final CouponViewHolder holder, View view) {
        // The position is read at tap time, so it reflects later inserts; it can be
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        clickListener.onCouponClick(holder.getAdapterPosition());
    }

    public Coupon getCoupon(int position) {
        return coupons.get(position);
    }

    public void setClickListener(OnCouponClickListener onCouponClickListener) {
        this.clickListener = onCouponClickListener;
    }

    public interface OnCouponClickListener {
        public void onCouponClick(int position);
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    static class CouponViewHolder extends RecyclerView.ViewHolder {

        private final TextView codeText, descriptionText, nameText;
        private final MaterialButton applyButton;

        CouponViewHolder(View v) {
            super(v);

            nameText = v.findViewById(R.id.name);
            codeText = v.findViewById(R.id.code);
            descriptionText = v.findViewById(R.id.description);
            applyButton = v.findViewById(R.id.button);

        }
    }

    /**
     * Plain data for one coupon. Each setter returns the same object so calls can be chained, e.g.
     * new Coupon().setName(n).setCode(c); terms is stored but not displayed by this adapter.
     */
    public static class Coupon {

        private String code;
        private String name;
        private String description;
        private String terms;
        /**
         * Drives the highlighted style and the apply button's visibility at bind time; setSelected
         * does not notify the adapter, so a change appears only once the row is bound again.
         */
        private boolean selected;

        public String getCode()
        {
            return code;
        }

        public String getDescription()
        {
            return description;
        }

        public String getName()
        {
            return name;
        }

        public String getTerms()
        {
            return terms;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public Coupon setCode(String code)
        {
            this.code = code;
            return this;
        }

        public Coupon setDescription(String description)
        {
            this.description = description;
            return this;
        }

        public Coupon setSelected(boolean selected)
        {
            this.selected = selected;
            return this;
        }

        public Coupon setName(String name)
        {
            this.name = name;
            return this;
        }

        public Coupon setTerms(String terms)
        {
            this.terms = terms;
            return this;
        }
    }
}

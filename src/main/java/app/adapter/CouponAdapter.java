/*
 * Shows coupons in CouponView rows, appended one at a time through addCoupon. Each bind applies
 * margins, colors and button visibility from the coupon's selected flag. The selected coupon gets
 * the accent background and a visible button. A tap on that button reports the row's current
 * adapter position to the delete listener, if one has been set. Coupon is a plain holder whose
 * setters return the same object, so values can be chained when building one.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import yyydjk.com.library.CouponView;

public class CouponAdapter extends RecyclerView.Adapter {
    /**
     * Holds Coupon objects in display order; addCoupon is the only method here that adds to it.
     */
    ArrayList coupons = new ArrayList();

    /**
     * Set through setDeleteListener; bindCoupon attaches the button handler only when it is
     * non-null, so it should be set before rows are bound.
     */
    CouponClickListener deleteListener;

    public interface CouponClickListener {
        void onDeleteClick(int position);
    }

    static class CouponViewHolder extends RecyclerView.ViewHolder {
        private final MaterialButton button;
        private final TextView nameView, descriptionView, codeView;

        CouponViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            codeView = itemView.findViewById(R.id.code);
            descriptionView = itemView.findViewById(R.id.description);
            button = itemView.findViewById(R.id.button);
        }
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_coupon_list_item, parent, false);
        return new CouponViewHolder(view);
    }

    public void bindCoupon(CouponViewHolder holder, int position) {
        Coupon coupon = (Coupon)coupons.get(position);
        // The row's root view must be a CouponView, or this cast fails.
        CouponView itemView = (CouponView)holder.itemView;

        // Only the first item gets a top margin
        RecyclerView.LayoutParams lp = ((RecyclerView.LayoutParams)itemView.getLayoutParams());
        if (position == 0) {
            // The first row copies its bottom margin to the top, so the gap above the list equals
            // the gap between rows. Other rows reset it to 0, because holders are recycled and may
            // carry the first row's margin.
            lp.topMargin = lp.bottomMargin;
        } else {
            lp.topMargin = 0;
        }

        // Selected coupons get the accent background, white name and description, and a black
        // code. Unselected ones are gray and hide the button.
        if (coupon.isSelected()) {
            itemView.setBackgroundResource(R.color.colorAccent);
            holder.button.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(Color.WHITE);
            holder.descriptionView.setTextColor(Color.WHITE);
            holder.codeView.setTextColor(Color.BLACK);
        } else {
            itemView.setBackgroundResource(R.color.gray);
            holder.button.setVisibility(View.GONE);
            holder.nameView.setTextColor(Color.GRAY);
            holder.descriptionView.setTextColor(Color.GRAY);
            holder.codeView.setTextColor(Color.GRAY);
        }

        // An empty code hides the code view.
        holder.codeView.setVisibility(coupon.getCode().isEmpty() ? View.GONE : View.VISIBLE);

        holder.nameView.setText(coupon.getName());
        holder.descriptionView.setText(coupon.getDescription());
        holder.codeView.setText(coupon.getCode());

        if (deleteListener != null) holder.button.setOnClickListener(v -> {
            handleDeleteClick(holder, v);
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCoupon((CouponViewHolder)holder, position);
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    public void setDeleteListener(CouponClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private void handleDeleteClick(CouponViewHolder holder, View v) {
        // Reads the position when tapped, so the listener gets the row's current index.
        deleteListener.onDeleteClick(holder.getAdapterPosition());
    }

    public void addCoupon(Coupon coupon) {
        coupons.add(coupon);
        // The new coupon is last, so its index is size minus one; the third coupon added is
        // reported at index 2.
        notifyItemInserted(coupons.size() - 1);
    }

    public Coupon getCoupon(int index) {
        // Indexes the list directly, so an index outside 0 to size minus one throws.
        return (Coupon)coupons.get(index);
    }

    /**
     * Setters return this so a coupon can be built in one chain; detail is stored but bindCoupon
     * does not display it.
     */
    public static class Coupon {
        private String code;
        private String name;
        private String description;
        private String detail;
        private boolean selected;

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return name;
        }

        public String getDetail() {
            return detail;
        }

        public boolean isSelected() {
            return selected;
        }

        public Coupon setCode(String code) {
            this.code = code;
            return this;
        }

        public Coupon setName(String name) {
            this.name = name;
            return this;
        }

        public Coupon setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Coupon setDescription(String description) {
            this.description = description;
            return this;
        }

        public Coupon setDetail(String detail) {
            this.detail = detail;
            return this;
        }
    }
}

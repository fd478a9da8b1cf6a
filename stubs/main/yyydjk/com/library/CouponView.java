// Replacement for yyydjk.com.library.CouponView (a library view no registry serves):
// a plain vertical LinearLayout with the constructors layout inflation needs. It draws no coupon edges.
package yyydjk.com.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CouponView extends LinearLayout {

    public CouponView(Context context) {
        this(context, null);
    }

    public CouponView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CouponView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }
}

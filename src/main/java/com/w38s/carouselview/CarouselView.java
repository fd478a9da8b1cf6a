/*
 * Builds a horizontal, page-snapping carousel from a RecyclerView, with a row of dots laid over
 * its bottom edge. Callers set the page count, item layout and options through the setters, then
 * call start(). start() attaches a snap helper and adapter, builds one dot per page and jumps to
 * page 0. current holds an adapter position, not a page index; in infinite mode the adapter
 * repeats the pages, so the page is the position modulo size. A main-thread handler drives auto
 * play, which is paused by a drag and re-armed after each settled scroll, on attach and after each
 * step.
 */
package com.w38s.carouselview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import carousel.CarouselOffset;
import carousel.IndicatorAnimation;

/**
 * A horizontal carousel of {@link #setSize size} pages, each inflated from {@link #setResource}
 * inside a LinearLayout and bound through the {@link CarouselViewListener}. {@link #start()} builds it.
 */
public class CarouselView extends FrameLayout {

    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }

    /**
     * Milliseconds between auto-play steps, four seconds, counted again from each settled scroll.
     */
    private static final long AUTO_PLAY_DELAY = 4000;
    /**
     * Repeat count for infinite mode: with 5 pages the adapter reports 5000 positions and page 0
     * starts at position 2500.
     */
    private static final int INFINITE_LOOPS = 1000;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final LinearLayout indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the step posted earlier.
     */
    private final Runnable autoPlayTask = this::playNext;
    /**
     * Created by start(), and replaced on each later start() after the old one is detached.
     */
    private PagerSnapHelper snapHelper;

    private int size;
    private int resource;
    private int spacing;
    /**
     * Adapter position of the page in view; updateIndicator and the adapter map it to a page with
     * modulo size.
     */
    private int current;
    /**
     * Position that onLayoutCompleted still has to move to its resting place, or NO_POSITION when
     * nothing waits.
     */
    private int pendingSnap = RecyclerView.NO_POSITION;
    private boolean autoPlay;
    private boolean hideIndicator;
    private boolean infinite;
    private boolean scaleOnScroll;
    /**
     * False until start(); before then setCurrentItem and scheduleAutoPlay do nothing.
     */
    private boolean started;
    private CarouselOffset carouselOffset = CarouselOffset.CENTER;
    private IndicatorAnimation indicatorAnimation;
    private CarouselViewListener listener;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                // The page set by setCurrentItem comes to rest where the offset says, once laid out.
                View view = pendingSnap == RecyclerView.NO_POSITION ? null : findViewByPosition(pendingSnap);
                // If the pending page is not laid out yet, pendingSnap stays set so a later layout
                // pass can try again.
                if (view == null) return;
                // Cleared before scrolling so that later layout passes do not nudge the same page
                // again.
                pendingSnap = RecyclerView.NO_POSITION;
                int[] distance = snapHelper.calculateDistanceToFinalSnap(this, view);
                // Posted instead of run at once because this runs inside a layout pass; a zero
                // distance means the page already rests in place.
                if (distance[0] != 0) recyclerView.post(() -> recyclerView.scrollBy(distance[0], 0));
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        // Added before the indicator, so the FrameLayout draws the dots over the pages.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        indicator = new LinearLayout(context);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = dp(8);
        addView(indicator, indicatorParams);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // A drag cancels the pending auto-play step so the carousel does not move under
                // the user's finger.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    handler.removeCallbacks(autoPlayTask);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling settles, the snapped view fixes current, so a swipe keeps the
                    // indicator right; a null snap view leaves current as it was.
                    View snapView = snapHelper.findSnapView(layoutManager);
                    if (snapView != null) current = layoutManager.getPosition(snapView);
                    updateIndicator();
                    // Every settled scroll, auto-play ones included, restarts the full delay.
                    scheduleAutoPlay();
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (scaleOnScroll) scaleItems();
            }
        });
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setIndicatorAnimationType(IndicatorAnimation indicatorAnimation) {
        this.indicatorAnimation = indicatorAnimation;
    }

    public void setCarouselOffset(CarouselOffset carouselOffset) {
        this.carouselOffset = carouselOffset;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideIndicator(boolean hideIndicator) {
        this.hideIndicator = hideIndicator;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /** Builds the pages and the indicator, and starts the auto play when asked. */
    public void start() {
        // Detaching the old helper lets start() run again; a second helper cannot attach while
        // another's fling listener is still set on the view.
        if (snapHelper != null) snapHelper.attachToRecyclerView(null);
        // START brings pages to rest at the left edge; any other offset uses the plain pager snap,
        // which centres the page.
        snapHelper = carouselOffset == CarouselOffset.START ? new StartSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        // A fresh adapter picks up a changed size or resource.
        recyclerView.setAdapter(new PageAdapter());

        indicator.removeAllViews();
        // One dot per page, not per adapter position, so infinite mode still shows size dots.
        for (int i = 0; i < size; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
            params.setMargins(dp(3), 0, dp(3), 0);
            indicator.addView(dot, params);
        }
        // The dots stay hidden for zero or one page, or when asked to hide.
        indicator.setVisibility(hideIndicator || size < 2 ? View.GONE : View.VISIBLE);
        started = true;
        // In infinite mode page 0 maps to the middle position, so the user can swipe back as well
        // as forward from the start.
        setCurrentItem(0);
        scheduleAutoPlay();
    }

    /** Shows page {@code item} (0 .. size - 1). */
    public void setCurrentItem(int item) {
        if (!started || size == 0) return;
        // Example: with size 5 and infinite on, item 7 gives 2500 + 7 % 5 = 2502, which is page 2;
        // with infinite off it gives position 2.
        current = firstPage() + item % size;
        // scrollToPosition only brings the view on screen; onLayoutCompleted then moves it to
        // where the offset puts it.
        pendingSnap = current;
        layoutManager.scrollToPosition(current);
        updateIndicator();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the timer that onDetachedFromWindow stopped.
        scheduleAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so no step runs while the view is off the window.
        handler.removeCallbacks(autoPlayTask);
        super.onDetachedFromWindow();
    }

    private int pageCount() {
        // Infinite mode counts only from two pages up; a single page is never repeated.
        return infinite && size > 1 ? size * INFINITE_LOOPS : size;
    }

    private int firstPage() {
        return infinite && size > 1 ? size * (INFINITE_LOOPS / 2) : 0;
    }

    /**
     * Removing first keeps at most one step pending, however often this is called.
     */
    private void scheduleAutoPlay() {
        handler.removeCallbacks(autoPlayTask);
        if (started && autoPlay && size > 1) handler.postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
    }

    private void playNext() {
        // After the last position it jumps to 0: with 3 pages and infinite off, position 2 goes to
        // 0, a smooth scroll back across every page.
        current = current + 1 < pageCount() ? current + 1 : 0;
        recyclerView.smoothScrollToPosition(current);
        updateIndicator();
        scheduleAutoPlay();
    }

    private void updateIndicator() {
        if (size == 0) return;
        // Example: position 2502 with 5 pages lights dot 2.
        int page = current % size;
        for (int i = 0; i < indicator.getChildCount(); i++) {
            View dot = indicator.getChildAt(i);
            // Each call gives every dot its own new shape, so the active and inactive colours
            // never share a drawable.
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(3));
            shape.setColor(ContextCompat.getColor(getContext(),
                    i == page ? R.color.adapter_indicator_active : R.color.adapter_indicator));
            dot.setBackground(shape);
            // With THIN_WORM the active dot stretches to 14 dp; otherwise every dot stays a 6 dp
            // square, which the 3 dp corner radius rounds into a circle.
            dot.getLayoutParams().width = i == page && indicatorAnimation == IndicatorAnimation.THIN_WORM ? dp(14) : dp(6);
            dot.requestLayout();
        }
    }

    /** Pages shrink a little as they move away from the middle. */
    private void scaleItems() {
        float middle = recyclerView.getWidth() / 2f;
        // Width 0 means the view is not laid out yet; returning here also avoids dividing by zero.
        if (middle == 0) return;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Distance of the child's centre from the middle, as a share of the full width, capped
            // at 1. With width 1000, a child centred at 750 is 250 / 1000 = 0.25 away and scales
            // to 1 - 0.15 * 0.25 = 0.9625; no child drops below 0.85.
            float away = Math.min(1f, Math.abs((child.getLeft() + child.getRight()) / 2f - middle) / (middle * 2));
            child.setScaleX(1f - 0.15f * away);
            child.setScaleY(1f - 0.15f * away);
        }
    }

    private int dp(int value) {
        // Rounds density-scaled pixels: 6 dp at density 2.75 is 16.5, which rounds to 17 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout page = new LinearLayout(parent.getContext());
            page.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Splits the spacing over both sides with the odd pixel on the right: spacing 5 gives
            // 2 left and 3 right, so neighbours sit 5 px apart.
            page.setPadding(spacing / 2, 0, spacing - spacing / 2, 0);
            return new RecyclerView.ViewHolder(page) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Inflated anew on each bind, so nothing a listener set for another page stays on it.
            LinearLayout page = (LinearLayout) holder.itemView;
            page.removeAllViews();
            LayoutInflater.from(page.getContext()).inflate(resource, page, true);
            // The listener gets the page index, not the adapter position, so every repeat of a
            // page is bound with the same data.
            if (listener != null) listener.onBindView(page, position % size);
        }

        @Override
        public int getItemCount() {
            return pageCount();
        }
    }

    /** Brings the page nearest the start edge to rest there. */
    private static class StartSnapHelper extends PagerSnapHelper {

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager lm, View target) {
            // Distance from the child's left edge to the padded start; a positive value scrolls
            // forward.
            return new int[] {lm.getDecoratedLeft(target) - lm.getPaddingLeft(), 0};
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager lm) {
            View nearest = null;
            int nearestDistance = Integer.MAX_VALUE;
            // Keeps the laid-out child whose left edge is closest to the padded start, the first
            // one on a tie; with no children it returns null.
            for (int i = 0; i < lm.getChildCount(); i++) {
                View child = lm.getChildAt(i);
                int distance = Math.abs(lm.getDecoratedLeft(child) - lm.getPaddingLeft());
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = child;
                }
            }
            return nearest;
        }
    }
}

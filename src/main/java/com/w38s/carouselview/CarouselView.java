/*
 * A vertical carousel with a ViewPager2 of pages above a text indicator of dots. The setters only
 * store options, and show() reads them to build the page transformer, the adapter and the page
 * callback, so they must be called before show(). Each page is inflated from the layout resource,
 * and the listener fills it with a real index from 0 to size - 1. In infinite mode the pager gets
 * Integer.MAX_VALUE virtual pages and starts near the middle. Auto-play advances one page every 4
 * seconds until the view leaves the window.
 */
package com.w38s.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import carousel.CarouselOffset;
import carousel.IndicatorAnimationType;

public class CarouselView extends LinearLayout {
    private final ViewPager2 pager;
    private final TextView indicator;
    /**
     * This one Runnable instance is both posted and removed, so removeCallbacks in
     * onDetachedFromWindow can find it.
     */
    private final Runnable next = this::showNext;
    /**
     * size must be above zero before show(), because the adapter, the indicator and setCurrentItem
     * divide by it or take it as a modulus.
     */
    private int size, resource, spacing;
    private boolean autoPlay, infinite, scaleOnScroll;
    private CarouselOffset carouselOffset = CarouselOffset.CENTER;
    private IndicatorAnimationType indicatorAnimationType;
    private CarouselViewListener listener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pager = new ViewPager2(context);
        indicator = new TextView(context);
        indicator.setGravity(Gravity.CENTER);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setIndicatorAnimationType(IndicatorAnimationType indicatorAnimationType) {
        this.indicatorAnimationType = indicatorAnimationType;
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
        indicator.setVisibility(hideIndicator ? GONE : VISIBLE);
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

    /**
     * Calling show() again registers another page callback and posts another auto-play loop, so it
     * is meant to run once, after the setters.
     */
    public void show() {
        CompositePageTransformer transformer = new CompositePageTransformer();
        transformer.addTransformer(new MarginPageTransformer(spacing));
        if (scaleOnScroll) {
            // Shrinks pages vertically by how far they are from the centre: 0 gives scale 1, 0.5
            // gives 0.925, and 1 or more gives 0.85.
            transformer.addTransformer((page, position) -> page.setScaleY(1 - 0.15f * Math.min(1, Math.abs(position))));
        }
        pager.setPageTransformer(transformer);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                FrameLayout page = new FrameLayout(parent.getContext());
                page.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                View view = LayoutInflater.from(parent.getContext()).inflate(resource, page, false);
                page.addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        carouselOffset == CarouselOffset.CENTER ? Gravity.CENTER : Gravity.START));
                return new RecyclerView.ViewHolder(page) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The listener must be set before pages bind. The modulus maps a virtual position
                // to a real one, e.g. 9 with size 4 gives 1.
                listener.onBindView(holder.itemView, position % size);
            }

            @Override
            public int getItemCount() {
                // Infinite mode reports Integer.MAX_VALUE pages, so scrolling practically never
                // reaches an end.
                return infinite ? Integer.MAX_VALUE : size;
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The indicator takes the real index, not the virtual position.
                updateIndicator(position % size);
            }
        });
        // Both the position and the indicator are set once here; the callback may not fire before
        // a layout pass.
        setCurrentItem(0);
        updateIndicator(0);
        if (autoPlay) postDelayed(next, 4000);
    }

    public void setCurrentItem(int item) {
        // Infinite mode starts at a multiple of size near the middle, so item 0 stays item 0 and
        // both directions have room. With size 4: 1073741823 / 4 = 268435455, times 4 is
        // 1073741820.
        pager.setCurrentItem((infinite ? Integer.MAX_VALUE / 2 / size * size : 0) + item, false);
    }

    private void updateIndicator(int current) {
        StringBuilder dots = new StringBuilder();
        // One filled dot for the current page and hollow dots for the rest: size 3 with current 1
        // gives ○●○.
        for (int i = 0; i < size; i++) dots.append(i == current ? "\u25CF" : "\u25CB");
        indicator.setText(dots);
    }

    private void showNext() {
        // The step uses the smooth scroll that ViewPager2 gives by default. The modulus wraps a
        // finite carousel from its last page back to 0.
        pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getAdapter().getItemCount());
        // Re-posts itself, so auto-play keeps running every 4 seconds until the callback is
        // removed.
        postDelayed(next, 4000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the auto-play loop so it does not keep posting to a detached view.
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }
}

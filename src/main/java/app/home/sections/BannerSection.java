/*
 * Builds a banner carousel whose card size comes from the configured banner size, converted from
 * dp to pixels and shrunk to fit the measured width of its frame. The constructor inflates the
 * layout and finds the frame and the carousel. attach() then waits for the first layout pass that
 * reports a non-zero frame width before configuring anything. configureCarousel() sets the card
 * count, offset and playback options and passes each card to bindBannerItem(), which sizes it,
 * loads its image and wires a link click. BannerConfig.parse() fills the config from JSON and uses
 * defaults for missing keys.
 */
package app.home.sections;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import apk.joytronik.com.R;

import app.adapter.SectionHost;

import carousel.CarouselOffset;
import carousel.IndicatorAnimation;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.w38s.carouselview.CarouselView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BannerSection — owns the banner carousel view.
 *
 * The carousel is sized from the configured banner size and the width of
 * its frame once that frame has been laid out.
 */
public class BannerSection {

    public final SectionHost        host;
    public final View               root;
    public final View               frame;
    public final CarouselView       carousel;
    public final BannerData         data;

    public BannerSection(SectionHost host, BannerData data) {
        this.host     = host;
        this.data     = data;
        this.root     = View.inflate(host.context, R.layout.main_content_banner, null);
        this.frame    = root.findViewById(R.id.frameLayout);
        this.carousel = root.findViewById(R.id.carouselView);
    }

    /**
     * Wait for the frame's width to be measured, then populate the carousel.
     */
    public BannerSection attach() {
        // Global layout can fire many times. Passes that report width 0 are ignored and leave the
        // listener registered, so the carousel is configured on the first pass with a real width.
        frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (frame.getWidth() != 0) {
                    // The listener removes itself before configuring, so later layout passes
                    // cannot configure the carousel a second time.
                    frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    configureCarousel(frame.getWidth());
                    frame.setVisibility(View.GONE);
                }
            }
        });
        // Requests a layout pass so the listener gets a chance to run even if nothing else
        // triggers one.
        frame.requestLayout();
        return this;
    }

    /** Build the carousel from {@link #data}. */
    private void configureCarousel(int containerWidth) {

        float scale             = host.context.getResources().getDisplayMetrics().density;
        // Config width and height are density-independent units. For example, the default 1200x400
        // at density 2.0 gives 2400x800 pixels.
        int scaledWidth         = (int) (data.config.width  * scale);
        int scaledHeight        = (int) (data.config.height * scale);
        // scaleOnScroll forces a centred offset. Otherwise only offset type "left" gives START,
        // and any other value gives CENTER.
        final CarouselOffset carouselOffset = data.config.scaleOnScroll
                ? CarouselOffset.CENTER
                : (data.config.offsetType.equals("left") ? CarouselOffset.START : CarouselOffset.CENTER);

        // Scale the banner down to fit the phone's width when the configured
        // size is larger than the available container.
        if (scaledWidth > containerWidth) {
            // Height is scaled by the same ratio before the width is clamped, which keeps the
            // aspect ratio. Multiplying before dividing keeps integer precision: 2400x800 in a
            // 1080 container gives 800*1080/2400 = 360, so the card becomes 1080x360.
            scaledHeight = scaledHeight * containerWidth / scaledWidth;
            scaledWidth  = containerWidth;
        }

        // How many items to show
        int size = (data.items.size() <= 5) ? data.items.size() : 5;

        // The carousel shows at most five cards. bindBannerItem() uses the same cap, through
        // Math.min, to find the last card.
        carousel.setSize(size);
        carousel.setResource(R.layout.center_carousel_item);
        carousel.setIndicatorAnimationType(IndicatorAnimation.THIN_WORM);
        carousel.setCarouselOffset(carouselOffset);
        carousel.setSpacing(0);
        carousel.setAutoPlay(data.config.autoPlay);
        carousel.setHideIndicator(data.config.hideIndicator);
        carousel.setInfinite(true);
        carousel.setScaleOnScroll(data.config.scaleOnScroll);
        final int finalWidth  = scaledWidth;
        final int finalHeight = scaledHeight;
        carousel.setCarouselViewListener((view, position) -> bindBannerItem(finalWidth, finalHeight, carouselOffset, view, position));
        carousel.setVisibility(View.VISIBLE);
        carousel.start();
        // current_item is one-based: a value of 3 selects index 2, and 0 or a negative value
        // selects the first card.
        carousel.setCurrentItem(data.config.currentItem > 0 ? data.config.currentItem - 1 : 0);
    }

    /** Bind one carousel card. */
    private void bindBannerItem(int width, int height, CarouselOffset carouselOffset,
                                View view, int position) {

        MaterialCardView materialCardView = view.findViewById(R.id.materialCardView);
        ImageView          imageView      = view.findViewById(R.id.imageView);

        // The cast requires the card's parent in the item layout to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) materialCardView.getLayoutParams();
        layoutParams.width  = width;
        layoutParams.height = height;

        // With scaleOnScroll the side margins are cleared. With a START offset, the first card's
        // left margin and the last card's right margin are doubled, which gives the outer edges
        // extra space. A centred offset without scaling keeps the layout's margins.
        if (data.config.scaleOnScroll) {
            layoutParams.leftMargin  = 0;
            layoutParams.rightMargin = 0;
        } else if (carouselOffset == CarouselOffset.START) {
            if (position == 0)                  layoutParams.leftMargin  = layoutParams.leftMargin  * 2;
            if (position == Math.min(data.items.size(), 5) - 1) layoutParams.rightMargin = layoutParams.rightMargin * 2;
        }

        // The image URL goes through host.prefs.resolveUrl() first, and Picasso shows the
        // broken-image drawable if loading fails.
        Picasso.get()
                .load(host.prefs.resolveUrl(data.items.get(position).imageUrl))
                .error(R.drawable.image_broken)
                .into(imageView);

        // Only items with a link are clickable.
        if (!data.items.get(position).link.isEmpty()) {
            materialCardView.setOnClickListener(clicked -> onBannerClick(position, clicked));
        }
    }

    private void onBannerClick(int position, View view) {
        host.prefs.openLink(data.items.get(position).link);
    }

    /** Parsed payload — banner items plus carousel config. */
    public static class BannerData {
        public ArrayList<BannerItem> items  = new ArrayList<>();
        public BannerConfig           config = new BannerConfig();

        public static class BannerItem {
            public String imageUrl;
            public String link;
        }

        public static class BannerConfig {
            public String  offsetType;
            public boolean scaleOnScroll;
            public boolean autoPlay;
            public boolean hideIndicator;
            public int     currentItem;
            public int     width;
            public int     height;

            /**
             * Every key is optional. A missing offset_type becomes "left", scale_on_scroll and
             * auto_play become false, hide_indicator becomes true, current_item becomes 0 and the
             * size becomes 1200x400. A key that is present but has the wrong type makes its getter
             * throw JSONException.
             */
            public static BannerConfig parse(JSONObject src) throws JSONException {
                BannerConfig config = new BannerConfig();
                config.offsetType     = src.has("offset_type")      ? src.getString("offset_type")    : "left";
                config.scaleOnScroll  = src.has("scale_on_scroll")  && src.getBoolean("scale_on_scroll");
                config.autoPlay       = src.has("auto_play")        && src.getBoolean("auto_play");
                // The indicator is hidden unless the key exists and is false.
                config.hideIndicator  = !src.has("hide_indicator")  || src.getBoolean("hide_indicator");
                config.currentItem    = src.has("current_item")     ? src.getInt("current_item") : 0;
                config.width          = src.has("width")            ? src.getInt("width")  : 1200;
                config.height         = src.has("height")           ? src.getInt("height") : 400;
                return config;
            }
        }
    }
}

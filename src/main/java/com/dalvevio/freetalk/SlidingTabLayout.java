/*
 * Shows one title view per ViewPager page in a horizontally scrolling strip and keeps the strip,
 * its indicator and the pager in step. setViewPager puts a PageChangeListener on the pager and
 * fills the TabIndicatorView child with tabs. Pager scroll and selection callbacks then move the
 * indicator and scroll the strip through scrollToTab, and are passed on to the listener given to
 * setOnPageChangeListener. Tab clicks go the other way, turning the clicked child's index into the
 * pager's current item. setDistributeEvenly only has an effect if called before setViewPager,
 * because populateTabStrip reads it once.
 */
package com.dalvevio.freetalk;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

    private int tabTitleViewId;
    private int tabLayoutResId;
    private boolean distributeEvenly;
    /**
     * The sole direct child of the scroll view; tabs are added to it in page order, so a child's
     * index equals its page index.
     */
    private final TabIndicatorView tabStrip;
    /**
     * Pixels kept to the left of the selected tab when scrolling, so the previous tab stays partly
     * visible.
     */
    private int titleOffset;
    private ViewPager viewPager;
    /**
     * Keyed by page index; an entry becomes that tab's content description when the tabs are
     * built.
     */
    private SparseArray<String> tabContentDescriptions;
    /**
     * Optional outside listener that receives every pager callback after this class has handled
     * it; null means none.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tabContentDescriptions = new SparseArray<String>();
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the full width when the tabs are narrower, which
        // the equal weights from distributeEvenly need.
        setFillViewport(true);
        // 22 dp converted to pixels, e.g. a density of 2.0 gives 44 px.
        titleOffset = (int) (22 * getResources().getDisplayMetrics().density); //Distance between left border
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Identity search over the tabs; the matching index is used directly as the page
            // number.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Last state from onPageScrollStateChanged, read by onPageSelected to decide whether to
         * snap the strip.
         */
        private int scrollState;
        @Override
        public void onPageScrolled(final int position, final float positionOffset,
                                   final int positionOffsetPixels) {
            final int tabCount = tabStrip.getChildCount();
            // Make sure we have at least 1 tab and that the position is in range.
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }
            // Moves the indicator by the fraction of the way to the next page.
            tabStrip.setScrollPosition(position, positionOffset);
            final View selectedChild = tabStrip.getChildAt(position);
            // Adds the same fraction of the tab's width to the scroll, e.g. an offset of 0.5 on a
            // 200 px tab adds 100 px.
            final int extraOffset = (selectedChild != null)
                    ? (int) (positionOffset * selectedChild.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(final int position) {
            // Only update the text selection if we're not settling, or we are settling after
            // being dragged
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                // When idle, no drag or settle will follow with onPageScrolled calls, so the
                // indicator and scroll are snapped here.
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }
            // Update the 'selected state' view as we scroll, ensures that the titles
            // are correctly updated
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // Exactly one tab ends up selected, the one matching the new page.
                tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) { this.distributeEvenly = distributeEvenly; }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener set directly on the pager, so outside code must register
            // through setOnPageChangeListener to keep receiving events.
            viewPager.setOnPageChangeListener(new PageChangeListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();
        // Builds one tab per adapter page, in adapter order.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;
            if (tabLayoutResId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip,
                        false);
                // The title is looked up by tabTitleViewId inside the inflated layout.
                tabTitleView = (TextView) tabView.findViewById(tabTitleViewId);
            }
            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }
            // Falls back to using the tab itself as the title when it is a TextView, as the
            // default tab view is.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }
            if (distributeEvenly) {
                // The cast needs LinearLayout params; the default tab view sets them. A width of 0
                // with weight 1 gives every tab an equal share of the strip.
                android.widget.LinearLayout.LayoutParams lp =
                        (android.widget.LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            String desc = tabContentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }
            tabStrip.addView(tabView);
            // The starting page gets no onPageSelected call, so its tab is marked selected here.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        final View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Only the first tab at rest scrolls flush left. For any other tab the offset is
            // subtracted, e.g. left 300 + 0 − 44 = 256.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= titleOffset;
            }
            // HorizontalScrollView clamps targets past either end of the scroll range.
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Protected so a subclass can change the look of tabs built when no custom layout is set.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so taps get the standard touch feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        // 18 dp above and below, while the horizontal padding is a fixed 5 raw pixels.
        int padding = (int) (18 * getResources().getDisplayMetrics().density); //Extending tab Height
        textView.setPadding(5, padding, 5, padding);
        return textView;
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Reapplies the scroll for the current page once attached, since setViewPager may have
            // run before the strip had a position.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

}

// Stand-in for SlidingTabLayout (com.example.android.common.view, a modified sample): a scrolling
// strip of tabs over a support ViewPager, one per page, titled by the adapter's page titles, in
// the app's own tab layout when one is set. Tapping a tab shows its page; the shown page's tab is
// highlighted and underlined in the indicator color. AddTabListener is told of every tab made.
package com.example.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

    public interface AddTabListener {
        void onAddTab(int position, View customView);
    }

    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private int[] indicatorColors = { 0xFF33B5E5 };
    private int tabLayoutId, tabTextViewId, selected;
    private float offset;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private AddTabListener addTabListener;

    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            selected = position;
            offset = positionOffset;
            strip.invalidate();
            if (pageChangeListener != null)
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        public void onPageSelected(int position) {
            select(position);
            if (pageChangeListener != null)
                pageChangeListener.onPageSelected(position);
        }

        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null)
                pageChangeListener.onPageScrollStateChanged(state);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                View tab = getChildAt(selected);
                if (tab == null)
                    return;
                float left = tab.getLeft(), right = tab.getRight();
                View next = getChildAt(selected + 1);
                if (offset > 0 && next != null) {
                    left += (next.getLeft() - left) * offset;
                    right += (next.getRight() - right) * offset;
                }
                indicatorPaint.setColor(indicatorColors[selected % indicatorColors.length]);
                canvas.drawRect(left, getHeight() - 3 * getResources().getDisplayMetrics().density, right, getHeight(), indicatorPaint);
            }
        };
        strip.setWillNotDraw(false);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabLayoutId = layoutResId;
        tabTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        strip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setAddTabListener(AddTabListener listener) {
        addTabListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        strip.removeAllViews();
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pagerListener);
        viewPager = pager;
        if (pager == null || pager.getAdapter() == null)
            return;
        pager.addOnPageChangeListener(pagerListener);
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (tabLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabLayoutId, strip, false);
                title = (TextView) tab.findViewById(tabTextViewId);
            } else {
                int pad = (int) (16 * getResources().getDisplayMetrics().density);
                title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setAllCaps(true);
                title.setPadding(pad, pad / 2, pad, pad / 2);
                tab = title;
            }
            if (title != null)
                title.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
            if (addTabListener != null)
                addTabListener.onAddTab(i, tab);
        }
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        offset = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == position);
            strip.getChildAt(i).setAlpha(i == position ? 1f : 0.7f);
        }
        View tab = strip.getChildAt(position);
        if (tab != null)
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        strip.invalidate();
    }
}

// Stand-in for the PagerBullet library, which no registry serves: only the members this app calls.
package com.robohorse.pagerbullet;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A ViewPager with a row of bullets at its bottom, one per page; the current page's bullet has the
 * active colour, the others the inactive one. The row is hidden when there is at most one page.
 */
public class PagerBullet extends FrameLayout {

    private final ViewPager viewPager;
    private final LinearLayout bullets;
    private int activeColor = Color.DKGRAY;
    private int inactiveColor = Color.LTGRAY;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildBullets();
        }
    };

    public PagerBullet(Context context) {
        this(context, null);
    }

    public PagerBullet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerBullet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bullets = new LinearLayout(context);
        bullets.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams bulletsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bulletsParams.bottomMargin = dp(8);
        addView(bullets, bulletsParams);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                colorBullets();
            }
        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        PagerAdapter old = viewPager.getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(dataSetObserver);
        }
        viewPager.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        buildBullets();
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
        colorBullets();
    }

    public void setIndicatorTintColorScheme(int activeColor, int inactiveColor) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        colorBullets();
    }

    private void buildBullets() {
        bullets.removeAllViews();
        int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            View bullet = new View(getContext());
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            bullet.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.leftMargin = dp(4);
            params.rightMargin = dp(4);
            bullets.addView(bullet, params);
        }
        bullets.setVisibility(count > 1 ? VISIBLE : GONE);
        colorBullets();
    }

    private void colorBullets() {
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < bullets.getChildCount(); i++) {
            ((GradientDrawable) bullets.getChildAt(i).getBackground()).setColor(i == current ? activeColor : inactiveColor);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

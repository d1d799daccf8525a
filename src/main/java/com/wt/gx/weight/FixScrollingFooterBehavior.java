/*
 * CoordinatorLayout behavior for a view scrolling under an AppBarLayout: on each header change the
 * parent behavior positions the child, then the child's bottom padding is set to the distance the
 * header can still collapse.
 */
package com.wt.gx.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class FixScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {
    private AppBarLayout appBarLayout;

    public FixScrollingFooterBehavior() {
        super();
    }

    public FixScrollingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The dependency is cached on the first call and cast to AppBarLayout, the only type
        // ScrollingViewBehavior depends on.
        if (appBarLayout == null) {
            appBarLayout = (AppBarLayout) dependency;
        }

        boolean change = super.onDependentViewChanged(parent, child, dependency);

        int paddingBottom = calculateBottomPadding(appBarLayout);

        boolean modifiedPaddingBottom = paddingBottom != child.getPaddingBottom();
        if (modifiedPaddingBottom) {
            child.setPadding(
                    child.getPaddingLeft(),
                    child.getPaddingTop(),
                    child.getPaddingRight(),
                    paddingBottom
            );
            child.requestLayout();
        }

        return modifiedPaddingBottom || change;
    }

    private int calculateBottomPadding(AppBarLayout header) {
        // Example: a scroll range of 200 and a top of -50 give 150; fully expanded gives 200, and
        // fully collapsed gives 0.
        return header.getTotalScrollRange() + header.getTop();
    }
}

package com.brarorex.app.widget;

import android.view.View;

import unnamed.CollapseAnimation;
import unnamed.ExpandAnimation;

/**
 * Slides a bottom panel in or out; a panel already in the asked state is left as it is.
 */
public class BottomPanelAnimation {
    private static final long DURATION = 300;

    public static void showPanel(View panel) {
        if (panel.getVisibility() != View.VISIBLE) {
            ExpandAnimation a = new ExpandAnimation(panel);
            a.setDuration(DURATION);
            // a hidden view is not drawn, so it would never run its animation
            panel.setVisibility(View.VISIBLE);
            panel.startAnimation(a);
        }
    }

    public static void hidePanel(View panel) {
        if (panel.getVisibility() == View.VISIBLE) {
            CollapseAnimation a = new CollapseAnimation(panel);
            a.setDuration(DURATION);
            panel.startAnimation(a);
        }
    }
}

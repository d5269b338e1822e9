/*
 * Shrinks a view's layout height from its height at construction down to zero with an accelerating
 * curve, then hides it.
 */
package unnamed;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class CollapseAnimation extends Animation {
    private View view;
    int startHeight;

    public CollapseAnimation(View view) {
        this.view = view;
        setInterpolator(new AccelerateInterpolator());
        startHeight = view.getHeight();
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: a start height of 200 at time 0.25 gives 150, and the cast truncates toward
        // zero; the view must already be laid out when constructed.
        view.getLayoutParams().height = (int) (startHeight * (1 - interpolatedTime));
        view.requestLayout();
        if (interpolatedTime == 1)
            view.setVisibility(View.INVISIBLE);
    }
}

/*
 * Grows a view from zero to its natural height with a decelerating curve, measuring that height
 * once against the parent's current width.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public final class ExpandAnimation extends Animation {
    private View view;
    int targetHeight;

    public ExpandAnimation(View view) {
        this.view = view;
        setInterpolator(new DecelerateInterpolator());
        // Measuring with the parent's exact width and no height limit gives the full wrapped
        // height; the view needs a laid-out parent and layout params.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        targetHeight = view.getMeasuredHeight();
        view.getLayoutParams().height = 0;
        view.requestLayout();
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Example: a target of 200 at time 0.5 gives 100.
        params.height = (int) (targetHeight * interpolatedTime);
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
    }
}

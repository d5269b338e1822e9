/*
 * Scrolls the export fragment's scroller view to its bottom; ExportTask posts it after showing
 * progress.
 */
package unnamed;

import android.widget.ScrollView;

import com.brarorex.app.R;

final class ScrollDownTask
    implements Runnable
{

    ScrollDownTask(ExportTask exportTask)
    {
        super();
        owner = exportTask;
    }

    @Override
    public final void run()
    {
        ScrollView scrollView = (ScrollView)owner.fragment.getView().findViewById(R.id.scroller);
        // 0x82 is View.FOCUS_DOWN, so fullScroll moves to the bottom.
        scrollView.fullScroll(0x82);
    }

    final ExportTask owner;
}

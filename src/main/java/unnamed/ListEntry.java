package unnamed;

import android.graphics.drawable.Drawable;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.graphics.ImageUtil;

public final class ListEntry
{
    String label;
    Drawable icon;
    boolean header;
    public Class type;

    /**
     * divider marks the entry as a header row. A null title gives a null label, and a null iconId
     * gives no icon.
     */
    public ListEntry(Class clazz, Integer title, Integer iconId, boolean divider)
    {
        type = clazz;
        if(title == null)
            label = null;
        else
            label = BraroRexApp.mContext.getResources().getString(title.intValue());
        if(iconId == null)
            icon = null;
        else
            icon = ImageUtil.getTintedDrawable(iconId.intValue(), R.color.color_accent);
        header = divider;
    }
}

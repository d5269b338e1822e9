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
     * isHeader marks the entry as a header row. A null titleResId gives a null label, and a null
     * iconId gives no icon.
     */
    public ListEntry(Class clazz, Integer titleResId, Integer iconId, boolean isHeader)
    {
        type = clazz;
        if(titleResId == null)
            label = null;
        else
            label = BraroRexApp.mContext.getResources().getString(titleResId.intValue());
        if(iconId == null)
            icon = null;
        else
            icon = ImageUtil.getTintedDrawable(iconId.intValue(), R.color.color_accent);
        header = isHeader;
    }
}

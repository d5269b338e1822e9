// Stand-in for FloatingHintEditText (com.thebnich.floatinghintedittext): the app only needs an
// EditText that layouts can name, so this is a plain EditText with the layout constructors.
package com.thebnich.floatinghintedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FloatingHintEditText extends EditText {
    public FloatingHintEditText(Context context) {
        super(context);
    }

    public FloatingHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingHintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

package com.brarorex.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose subclasses override only the callbacks they need.
 */
public class SimpleTextWatcher implements TextWatcher {
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
    }
}

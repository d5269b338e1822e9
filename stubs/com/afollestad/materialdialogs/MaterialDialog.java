// Stand-in for material-dialogs (pre-0.6 API): a small dialog on the framework's Dialog with an
// optional icon and title, a content text, a custom view, a single-choice list and up to three
// text buttons (positive, negative, neutral) that report to the callbacks. Only what the app calls.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class MaterialDialog extends Dialog {

    public interface SimpleCallback {
        void onPositive(MaterialDialog dialog);
    }

    public interface Callback extends SimpleCallback {
        void onNegative(MaterialDialog dialog);
    }

    public interface FullCallback extends Callback {
        void onNeutral(MaterialDialog dialog);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private final Builder b;
    private ListView list;
    private int selected;

    MaterialDialog(Builder b) {
        super(b.context);
        this.b = b;
        selected = b.selectedIndex;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = b.context;
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        if (b.title != null || b.icon != null) {
            LinearLayout head = new LinearLayout(c);
            head.setGravity(Gravity.CENTER_VERTICAL);
            if (b.icon != null) {
                ImageView icon = new ImageView(c);
                icon.setImageDrawable(b.icon);
                icon.setPadding(0, 0, pad / 2, 0);
                head.addView(icon);
            }
            TextView title = new TextView(c);
            title.setText(b.title);
            title.setTextSize(20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            head.addView(title);
            root.addView(head);
        }
        if (b.content != null) {
            TextView content = new TextView(c);
            content.setText(b.content);
            content.setPadding(0, pad / 2, 0, 0);
            root.addView(content);
        }
        if (b.customView != null)
            root.addView(b.customView);
        if (b.items != null) {
            list = new ListView(c);
            list.setAdapter(new ArrayAdapter<CharSequence>(c, android.R.layout.simple_list_item_single_choice, b.items));
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (selected >= 0)
                list.setItemChecked(selected, true);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selected = position;
                    // Without a positive button a tap is the choice itself.
                    if (MaterialDialog.this.b.positive == null && MaterialDialog.this.b.listCallback != null) {
                        MaterialDialog.this.b.listCallback.onSelection(MaterialDialog.this, view, position, MaterialDialog.this.b.items[position]);
                        if (MaterialDialog.this.b.autoDismiss)
                            dismiss();
                    }
                }
            });
            root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.END);
        addButton(buttons, b.neutral, b.neutralColor, 0);
        addButton(buttons, b.negative, b.negativeColor, 1);
        addButton(buttons, b.positive, b.positiveColor, 2);
        root.addView(buttons);
        setContentView(root);
    }

    private void addButton(LinearLayout buttons, CharSequence text, int colorRes, final int which) {
        if (text == null)
            return;
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        if (colorRes != 0)
            button.setTextColor(getContext().getResources().getColor(colorRes));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (which == 2 && b.listCallback != null && list != null && selected >= 0)
                    b.listCallback.onSelection(MaterialDialog.this, list.getChildAt(selected - list.getFirstVisiblePosition()), selected, b.items[selected]);
                if (which == 2 && b.callback != null)
                    b.callback.onPositive(MaterialDialog.this);
                else if (which == 1 && b.callback instanceof Callback)
                    ((Callback) b.callback).onNegative(MaterialDialog.this);
                else if (which == 0 && b.callback instanceof FullCallback)
                    ((FullCallback) b.callback).onNeutral(MaterialDialog.this);
                if (b.autoDismiss)
                    dismiss();
            }
        });
        buttons.addView(button);
    }

    public View getCustomView() {
        return b.customView;
    }

    public static class Builder {
        final Context context;
        CharSequence title, content, positive, negative, neutral;
        CharSequence[] items;
        int positiveColor, negativeColor, neutralColor, selectedIndex = -1;
        Drawable icon;
        View customView;
        ListCallback listCallback;
        SimpleCallback callback;
        boolean autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder items(CharSequence[] items) {
            this.items = items;
            return this;
        }

        public Builder items(int arrayRes) {
            return items(context.getResources().getTextArray(arrayRes));
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallback callback) {
            this.selectedIndex = selectedIndex;
            this.listCallback = callback;
            return this;
        }

        public Builder customView(View view) {
            this.customView = view;
            return this;
        }

        public Builder customView(int layoutRes) {
            return customView(LayoutInflater.from(context).inflate(layoutRes, null));
        }

        public Builder positiveText(CharSequence text) {
            positive = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            negative = text;
            return this;
        }

        public Builder neutralText(CharSequence text) {
            neutral = text;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColor = colorRes;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColor = colorRes;
            return this;
        }

        public Builder neutralColorRes(int colorRes) {
            neutralColor = colorRes;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder callback(SimpleCallback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}

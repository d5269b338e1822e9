/*
 * Lets the user pick or create a category for one receipt line or a whole receipt, and also builds
 * a reusable category-picking dialog. onCreate loads the receipt from the cache by a UUID extra,
 * optionally selects one item by a second UUID extra, and fills a FlowLayout with one button per
 * category. Typing in the text field filters those buttons by prefix. A button tap or onSaveClick
 * goes through assignCategory, which rewrites item category names and adjusts usage counts, then
 * returns the category name as the activity result and finishes. getDialog and createButton build
 * a separate dialog whose buttons carry category IDs and report them to a listener.
 */
package com.brarorex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import com.brarorex.math.Category;
import com.wefika.flowlayout.FlowLayout;
import com.wefika.flowlayout.FlowLayout.LayoutParams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CategorySelectorActivity extends Activity {

    /**
     * Receipt fetched from the cache in onCreate; its items are the fallback target when no single
     * item was passed.
     */
    private ReceiptInfo receipt;
    /**
     * Null unless the intent carried an item UUID; when set, only this item receives the chosen
     * category.
     */
    private ReceiptInfo.Item item;

    /**
     * Every category button added in onCreate, in category order; the filter watcher walks this
     * list to show or hide them.
     */
    List buttons = new ArrayList();
    /**
     * Tag given to the optional all-categories button in getDialog, so a listener can tell it
     * apart from a real category ID.
     */
    public static final long ALL_CATEGORIES_ID = -1;

    /**
     * Callback for getDialog; it receives the tapped button's tagged ID, which is
     * ALL_CATEGORIES_ID for the all-categories button.
     */
    public interface OnCategorySelectedListener {
        public void onCategorySelected(long categoryID);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Убираем заголовок
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.category_selector);

        UUID receiptId = (UUID) getIntent().getSerializableExtra(ComConst.EXTRA_RECEIPT_UUID);
        // The receipt is only looked up in the cache, so the caller must have placed it there
        // before starting this activity.
        receipt = ReceiptInfo.getReceiptFromCache(receiptId);

        // Если указана строка чека
        UUID receiptItemID = ((UUID) getIntent().getSerializableExtra(ComConst.EXTRA_ITEM_UUID));
        // The item UUID is turned into an index in mItems and then into the item itself; without
        // this extra, item stays null and every item is targeted.
        if (receiptItemID != null)
            item = receipt.mItems.get(receipt.getIndexByItemId(receiptItemID));

        // Кнопка
        final OnClickListener categoryClickListener =
                new OnClickListener() {
                    public void onClick(View v) {
                        // Each button's tag holds its Category object, set when the button is
                        // built below.
                        Category category = (Category) v.getTag();
                        assignCategory(category);

                        Intent data = new Intent();
                        data.putExtra(ComConst.EXTRA_CATEGORY_NAME, category.name);
                        // The result carries the category name, not an ID, under
                        // EXTRA_CATEGORY_NAME.
                        setResult(ComConst.RESULT_CATEGORY_SELECTED, data);
                        finish();
                    }
                };

        FlowLayout flowLayout = (FlowLayout) findViewById(R.id.category_container);
        // Добавляем кнопки
        final List<Category> categories = Category.getCategories();
        for (Category category : categories) {
            // Top-level categories (no parent) get their drawable as background; child categories
            // get a null background.
            Button newButton = new Button(this);
            newButton.setText(category.name);
            newButton.setTag(category);
            newButton.setOnClickListener(categoryClickListener);

            // Для API 16 и выше SDK
            if (Build.VERSION.SDK_INT >= 16)
                newButton.setBackground(category.getParent() == null ? category.getButtonDrawable() : null);
            else
                newButton.setBackgroundDrawable(category.getParent() == null ? category.getButtonDrawable() : null);

            // Padding is in pixels, and this styling matches createButton so both pickers look
            // alike.
            newButton.setPadding(12, 0, 12, 0);
            newButton.setAllCaps(true);
            newButton.setTextSize(14);
            newButton.setTypeface(newButton.getTypeface(), Typeface.BOLD);
            newButton.setTextColor(category.getButtonTextColor());

            LayoutParams layoutParams = new FlowLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = 0;

            newButton.setLayoutParams(layoutParams);

            flowLayout.addView(newButton);
            // Kept in a list so the text watcher can filter the buttons without walking the
            // layout's children.
            buttons.add(newButton);
        }
        flowLayout.invalidate();

        // Обробатываем изменения в поле ввода
        EditText editText = (EditText) findViewById(R.id.category_name_edittext);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                boolean matches = false;

                for (Object button1 : buttons) {
                    Button button = (Button) button1;
                    // An empty field shows every button again.
                    if (editable.toString().isEmpty()) {
                        button.setVisibility(View.VISIBLE);
                    } else {
                        // A button stays visible when its upper-cased caption starts with the
                        // upper-cased input; for example, typing fo keeps FOOD (index 0) but hides
                        // SEAFOOD (index 4).
                        matches = (button.getText().toString().toUpperCase().indexOf(editable.toString().toUpperCase()) == 0);

                        button.setVisibility(matches ? View.VISIBLE : View.GONE);
                        Category category = (Category) button.getTag();
                        // When a child category matches, the button whose tag equals its parent is
                        // shown as well.
                        if (category.getParent() != null && matches) {
                            for (Object button3 : buttons) {
                                if (category.getParent().equals(((Button) button3).getTag()))
                                    ((Button) button3).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                Button createCategoryButton = (Button) findViewById(R.id.create_category_button);
                // Creating a category is possible only while the field holds text.
                createCategoryButton.setEnabled(!editable.toString().isEmpty());
            }
        });
    }


    /**
     * Saves the typed name as a category unless one exists, assigns it the same way a button tap
     * does, and returns the typed text as the result.
     */
    public void onSaveClick(View view) {

        EditText categoryEditText = (EditText) findViewById(R.id.category_name_edittext);
        String categoryName = categoryEditText.getText().toString();

        Category category = Category.saveCategoryIfNotExists(categoryName);
        assignCategory(category);

        Intent data = new Intent();
        data.putExtra(ComConst.EXTRA_CATEGORY_NAME, categoryName);
        setResult(ComConst.RESULT_CATEGORY_SELECTED, data);
        finish();
    }


    /**
     * Assigns the category to the single item, or to every receipt item when none was given, and
     * keeps usage counts in step. Each item's previous category loses one use, then the new
     * category gains one per item. For example, with three items, two already in A, choosing B
     * subtracts 1 from A twice and adds 3 to B. Re-choosing the same category nets zero for that
     * item.
     */
    final void assignCategory(Category category) {
        List items = new ArrayList();
        if (item != null) {
            items.add(item);
        }
        // Продукта вообще нет, тогда назначаем категорию всем
        else {
            items.addAll(receipt.mItems);
        }
        // Назначаем категорию
        for (Object item1 : items) {
            ReceiptInfo.Item item = (ReceiptInfo.Item) item1;
            // Если ранее категория была назначена то уменьшаем предыдущущую
            if (item.categoryName != null)
                Category.addCategoryUsage(Category.getCategory(item.categoryName), -1);


            item.categoryName = category.name;
        }
        Category.addCategoryUsage(category, items.size());
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard only when the activity is closing, before the window goes away.
        if (isFinishing()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.category_name_edittext).getWindowToken(), 0);
        }
        super.onPause();
    }


    /**
     * Builds, but does not show, a dialog of category buttons. showAddButton toggles the button
     * row, showAllCategories puts a button tagged ALL_CATEGORIES_ID first, and showTitle adds a
     * title. Every button shares one listener that passes the tagged ID to the callback and
     * dismisses the dialog.
     */
    public static MaterialDialog getDialog(Context context, boolean showTitle, boolean showAddButton, boolean showAllCategories, final OnCategorySelectedListener listener) {
        Builder builder = new Builder(context);
        View categorySelectorLayout = LayoutInflater.from(context).inflate(R.layout.dialog_category_selector, null);
        categorySelectorLayout.findViewById(R.id.button_line).setVisibility(showAddButton ? View.VISIBLE : View.GONE);
        if (showAddButton) {
            Button showCreateBtn = (Button) categorySelectorLayout.findViewById(R.id.create_category_button);
        }

        List buttons = new ArrayList();
        FlowLayout flowLayout = (FlowLayout) categorySelectorLayout.findViewById(R.id.category_container);

        if (showAllCategories) {
            Button button = createButton(context, "\u0412\u0441\u0435 \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0438", ALL_CATEGORIES_ID, Color.WHITE, context.getResources().getDrawable(R.drawable.button_mas_100_selector));
            flowLayout.addView(button);
            buttons.add(button);
        }
        // Добавляем кнопки
        final List<Category> categories = Category.getCategories();
        for (Category category : categories) {
            Button button = createButton(context, category.name, category.id, category.getButtonTextColor(), category.getParent() == null ? category.getButtonDrawable() : null);
            flowLayout.addView(button);
            buttons.add(button);
        }
        if (showTitle)
            builder.title("\u0412\u044b\u0431\u043e\u0440 \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0438");
        builder.customView(categorySelectorLayout);

        // The dialog is built before the click listener because the listener closes over it in
        // order to dismiss it.
        final MaterialDialog dialog = builder.build();

        final OnClickListener onButtonClickListener =
                new OnClickListener() {
                    public void onClick(View v) {
                        // Tags here are Long IDs, not the Category objects used in onCreate.
                        Long categoryId = (Long) v.getTag();
                        listener.onCategorySelected(categoryId);
                        dialog.dismiss();
                    }
                };
        for (Object button1 : buttons) {
            Button button = (Button) button1;
            button.setOnClickListener(onButtonClickListener);
        }

        return dialog;
    }

    /**
     * Button factory for getDialog. It tags the button with the ID and applies the same padding,
     * caps, text size, bold and color as the activity's buttons. A null drawable leaves the button
     * without a background.
     */
    @SuppressLint("NewApi")
    private static Button createButton(Context context, String caption, Long categoryID, int textColor, Drawable backgroundDrawable) {
        Button newButton = new Button(context);
        newButton.setText(caption);
        newButton.setTag(categoryID);

        // Для API 16 и выше SDK
        if (Build.VERSION.SDK_INT >= 16)
            newButton.setBackground(backgroundDrawable);
        else
            newButton.setBackgroundDrawable(backgroundDrawable);

        newButton.setPadding(12, 0, 12, 0);
        newButton.setAllCaps(true);
        newButton.setTextSize(14);
        newButton.setTypeface(newButton.getTypeface(), Typeface.BOLD);
        newButton.setTextColor(textColor);

        LayoutParams layoutParams = new FlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;

        newButton.setLayoutParams(layoutParams);

        return newButton;
    }
}

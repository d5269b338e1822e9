/*
 * Lets the user review and correct a recognized or hand-entered receipt before it is stored.
 * getReceipt lazily loads the receipt from intent extras, and every other method reads it through
 * that call. The activity registers as the receipt's change listener, so each edit re-runs
 * updateTotals. A view pager shows a markup page and a text page when the receipt has lattices,
 * otherwise only the text page. The popup menu, the toolbar menu and the back key all lead into
 * onOptionsItemSelected or deleteReceipt, and onPause writes the receipt back unless receiptSaved
 * says it was already written since the last onResume.
 */
package com.brarorex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.android.common.view.SlidingTabLayout;
import com.brarorex.app.db.recognition.RecognitionContentValues;
import com.brarorex.app.db.recognition.RecognitionCursor;
import com.brarorex.app.db.recognition.RecognitionSelection;
import com.brarorex.graphics.ImageUtil;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.RecognitionContentManager;
import com.brarorex.math.RecognizedFeature;
import com.brarorex.math.Seller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ConfirmReceiptActivity extends ActionBarActivity
        implements ReceiptInfo.ReceiptChangeListener
{

    ViewPager viewPager;
    ReceiptInfo receipt;
    ConfirmReceiptActivity.SectionsPagerAdapter sectionsPagerAdapter;
    private SlidingTabLayout tabLayout;
    /**
     * Set once the receipt has been written, by the save action or by onPause, so that onPause
     * does not write it a second time; onResume clears it so the next pause writes again.
     */
    private boolean receiptSaved = false;
    /**
     * True between onResume and onPause; both help methods check it so the delayed help popup is
     * not shown on a paused activity.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_receipt);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        sectionsPagerAdapter = new ConfirmReceiptActivity.SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);

        // Text-only mode means there are no lattices to mark up, so the pager has a single text
        // page, the tab strip is never attached and the popup menu button is hidden.
        boolean onlyTextMode = getReceipt().lattices == null || getReceipt().lattices.isEmpty();
        if(!onlyTextMode)
        {
            tabLayout = (SlidingTabLayout) findViewById(R.id.tab_bar);
            tabLayout.setViewPager(viewPager);
            tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.colorAccent));
            tabLayout.setOnPageChangeListener(new ConfirmReceiptActivity.PageChangeListener(this));
        }

        // Totals are drawn once here; later refreshes come from the change listener registered
        // below and from onResume.
        updateTotals();

        ImageButton menuButton = (ImageButton) findViewById(R.id.menu_button);
        menuButton.setVisibility(onlyTextMode ? View.GONE : View.VISIBLE);
        menuButton.setOnClickListener(new ConfirmReceiptActivity.MenuButtonListener(this));

        getReceipt().addChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // A receipt with no savedRowId has never been stored in the main database, so it gets the
        // menu with the save action; a stored one gets the menu for saved receipts.
        if(getReceipt().savedRowId == null)
        {
            getMenuInflater().inflate(R.menu.confirm_receipt_activity_top_menu, menu);
        } else
        {
            getMenuInflater().inflate(R.menu.confirm_receipt_activity_top_menu_for_saved, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == android.R.id.home)
        {
            // Leaving without a prompt is allowed when the receipt is empty, was recognized from
            // an image (has lattices) or is already stored; only a non-empty, hand-made, unsaved
            // receipt goes to deleteReceipt, which asks for confirmation.
            if(getReceipt().isEmpty() || getReceipt().lattices != null || getReceipt().savedRowId != null)
            {
                finish();
            } else
            {
                deleteReceipt();
            }

            return true;
        }

        if(id == R.id.action_save_receipt)
        {
            // The dialog says a receipt needs at least one item before it can be saved, and
            // nothing is written in that case.
            if(getReceipt().mItems.isEmpty())
            {
                final MaterialDialog dialog = new MaterialDialog.Builder(this).content("Для сохранения чека в нем должна быть хотя бы одна позиция.").positiveText("OK").build();
                dialog.show();
            } else
            {
                getReceipt().saveToMainDB();
                Seller.reload();
                // The result tells the caller the receipt was saved. receiptSaved stops onPause from
                // writing it again.
                setResult(ComConst.RESULT_RECEIPT_SAVED);
                receiptSaved = true;
                Map<String, String> params = new HashMap<>();
                // The item count is turned into a string because the event parameter map holds
                // only strings.
                params.put("Amount of items in receipt", "" + getReceipt().mItems.size());
                params.put("Receipt type", getReceipt().lattices != null ? "Recognized" : "Hand made");
                FlurryUtil.logEvent("Confirm receipt", params);
                finish();
            }

            return true;
        }
        if(id == R.id.action_delete_receipt)
        {
            deleteReceipt();
            return true;
        }
        if(id == R.id.action_rotate_sum_and_discount)
        {
            getReceipt().rotatePriceAndAmount();
            // notifyValuesChanged makes the listeners, including this activity's updateTotals,
            // redraw after the values were rotated.
            getReceipt().notifyValuesChanged();
            return true;
        }
        if(id == R.id.action_discount_to_each_item)
        {
            RecognitionContentManager.shareDiscountToPositions(getReceipt());
            getReceipt().notifyValuesChanged();
            return true;
        }
        // The border moves and the help action fall through to the superclass call at the end, so
        // their return value comes from it rather than a fixed true.
        if(id == R.id.action_move_borders_up)
        {
            RecognitionContentManager.moveAllBordersUp(getReceipt());
        } else if(id == R.id.action_move_borders_down)
        {
            RecognitionContentManager.moveAllBordersDown(getReceipt());
        } else if(id == R.id.action_help)
        {
            // Help depends on the page currently shown; the adapter's map of live fragments yields
            // null when that page is not instantiated, and then no help is shown.
            Fragment fragment = sectionsPagerAdapter.getInstantiatedItem(viewPager.getCurrentItem());
            if(fragment instanceof ReceiptEditImageFragment)
            {
                showImageHelp();
            } else if(fragment instanceof ReceiptEditCommonFragment)
            {
                showCommonHelp();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    final void showCommonHelp()
    {
        // Returns early when paused, which matters when HelpRunnable fires after the user has left
        // the screen.
        if(!resumed)
            return;
        // Clearing the flag before showing means this help appears automatically only once; after
        // that it appears only through the help menu item.
        final SharedPreferences.Editor editor = getSharedPreferences("preference_internal", Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_show_rcommon_help", false);
        editor.apply();

        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setPadding(0, 0, 0, 0);
        // The text colour loses its alpha byte: masking with 0xFFFFFF and formatting with %06X
        // turns a colour such as 0xFF212121 into "212121", giving the font tag a six-digit colour.
        webView.loadDataWithBaseURL(null,
                String.format("<body style=\"margin: 0; padding: 0\"><font color=\"#%06X\">%s</font></body>",
                        0xFFFFFF & getResources().getColor(R.color.primary_text_default_material_dark),
                        getString(R.string.common_help_html)), "text/html", "UTF-8", null);
        new MaterialDialog.Builder(this).title("Закладка ТЕКСТ")
                .icon(ImageUtil.getTintedDrawable(R.drawable.ic_action_help_outline, R.color.colorAccent))
                .customView(webView)
                .positiveText("OK").build().show();
    }

    /**
     * Works like showCommonHelp but for the markup page, with its own preference flag, title and
     * help string.
     */
    final void showImageHelp()
    {
        if(!resumed)
            return;
        final SharedPreferences.Editor editor = getSharedPreferences("preference_internal", Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_show_image_help", false);
        editor.apply();

        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setPadding(0, 0, 0, 0);
        webView.loadDataWithBaseURL(null,
                String.format("<body style=\"margin: 0; padding: 0\"><font color=\"#%06X\">%s</font></body>",
                        0xFFFFFF & getResources().getColor(R.color.primary_text_default_material_dark),
                        getString(R.string.image_help_html)), "text/html", "UTF-8", null);
        new MaterialDialog.Builder(this).title("Закладка РАЗМЕТКА")
                .icon(ImageUtil.getTintedDrawable(R.drawable.ic_action_help_outline, R.color.colorAccent))
                .customView(webView)
                .positiveText("OK").build().show();
    }

    private void deleteReceipt()
    {
        // An empty receipt is discarded without a dialog: its recognition record is deleted, the
        // field is cleared and the caller gets RESULT_RECEIPT_DELETED.
        if(getReceipt().isEmpty())
        {
            getReceipt().deleteRecognitionInfoFromDB(null);
            receipt = null;
            setResult(ComConst.RESULT_RECEIPT_DELETED);
            finish();
            return;
        }
        // A non-empty receipt needs confirmation; DeleteCallback does the deletion only when the
        // positive button is pressed.
        MaterialDialog confirmDeletionDialog = new MaterialDialog.Builder(this).content("Удалить чек?")
                .positiveText("Удалить").negativeText("Отмена").callback(new ConfirmReceiptActivity.DeleteCallback(this)).build();
        confirmDeletionDialog.show();
    }

    public ReceiptInfo getReceipt()
    {
        // The receipt is resolved once and kept in the field; after the field is cleared by a
        // deletion, the next call resolves it again from the same intent extras.
        if(receipt == null)
        {
            Intent params = getIntent();

            // Lookup order: a UUID extra takes the receipt from the in-memory cache, otherwise a
            // row id extra loads a stored receipt, and with neither extra a new blank receipt is
            // built.
            UUID receiptId = (UUID) params.getSerializableExtra("com.brarorex.app.RECEIPT_UUID");
            if(receiptId == null)
            {
                long savedReceiptId = params.getLongExtra("com.brarorex.app.RECEIPT_ROW_ID", -1);
                if(savedReceiptId == -1)
                {
                    // A new receipt starts with the current date, marked as needing confirmation,
                    // and one empty item, so the text page has a row to edit.
                    receipt = new ReceiptInfo();
                    receipt.setDate(Util.getCurLocalTZIndependentDate(-1));
                    receipt.dateConfidence = RecognizedFeature.ElementRecognitionConfidence.RECOGNIZED_REQUIRES_CONFIRMATION;

                    ReceiptInfo.Item item = new ReceiptInfo.Item();
                    receipt.mItems.add(item);
                } else
                {
                    receipt = ReceiptInfo.getSavedReceiptByRowID(savedReceiptId);
                }
            } else
            {
                receipt = ReceiptInfo.getReceiptFromCache(receiptId);
            }
        }

        return receipt;
    }

    private void updateTotals()
    {
        String mTotalToPayStr = getReceipt().getTotalToPayString(true);
        // A missing or empty total to pay is shown as "?".
        if(mTotalToPayStr == null || mTotalToPayStr.isEmpty())
            mTotalToPayStr = "?";
        TextView totalAmountText = (TextView) findViewById(R.id.total_amount_text);
        totalAmountText.setText(mTotalToPayStr);

        TextView discountedSumText = (TextView) findViewById(R.id.discounted_sum_text);
        discountedSumText.setText(getReceipt().getSumDiscountedByItemsString(true));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar switches to second_color when a total to pay is known and isItogEqualsSum
        // reports that it does not match; otherwise it uses the primary colour.
        toolbar.setBackgroundColor((getReceipt().mTotalToPayD100 != null && !getReceipt().isItogEqualsSum())
                ? getResources().getColor(R.color.second_color) : getResources().getColor(R.color.colorPrimary));
        getSupportActionBar().setTitle(null);
    }

    @Override
    protected void onResume()
    {
        resumed = true;
        updateTotals();
        // Clearing the flag lets the next onPause store edits made after returning to this screen.
        receiptSaved = false;
        super.onResume();
        // After 3000 ms HelpRunnable may show help for the visible page; if the activity was
        // paused in between, the resumed check in the help methods stops it.
        new Handler().postDelayed(new ConfirmReceiptActivity.HelpRunnable(this), 3000);
    }

    @Override
    protected void onPause()
    {
        resumed = false;
        if(getReceipt() != null && !receiptSaved)
        {
            // An unsaved receipt is kept as a serialized blob in its recognition row, while a
            // stored receipt is written back to the main database.
            if(getReceipt().savedRowId == null)
            {
                long rowId = -1;
                // The matching row is found by scanning every recognition row and comparing its
                // stored receipt id bytes, converted to a UUID, with receiptId; the cursor is
                // closed in finally even if the scan throws.
                RecognitionCursor c = new RecognitionSelection().query(BraroRexApp.mContext.getContentResolver());
                try
                {
                    while(c.moveToNext())
                    {
                        UUID receiptUUID = Util.convertByteArrayToUUID(c.getReceiptId());
                        if(getReceipt().receiptId.equals(receiptUUID))
                        {
                            rowId = c.getId();
                            break;
                        }
                    }
                } finally
                {
                    c.close();
                }

                // When no row matches, nothing is written for an unsaved receipt.
                if(rowId != -1)
                {
                    // The receipt is written with Java object serialization; on IOException the
                    // stack trace is printed and the row is left unchanged.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos;
                    boolean marshalled = true;
                    try
                    {
                        oos = new ObjectOutputStream(baos);
                        oos.writeObject(getReceipt());
                        oos.flush();
                        oos.close();
                    } catch(IOException e)
                    {
                        e.printStackTrace();
                        marshalled = false;
                    }

                    if(marshalled)
                    {
                        RecognitionContentValues cvUpdate = new RecognitionContentValues();
                        cvUpdate.putRecognitionInfo(baos.toByteArray());
                        cvUpdate.update(BraroRexApp.mContext.getContentResolver(), new RecognitionSelection().id(rowId));
                    }
                }
            } else
                getReceipt().saveToMainDB();
            // The flag is set even when nothing was written, so a second pause before the next
            // onResume does no work.
            receiptSaved = true;
        }
        super.onPause();
    }

    /**
     * Both change callbacks only redraw the totals and the toolbar colour.
     */
    @Override
    public void onItemsListChanged(ReceiptInfo receiptInfo)
    {
        updateTotals();
    }

    @Override
    public void onValuesChanged(ReceiptInfo receiptInfo)
    {
        updateTotals();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The item editor returns with the keyboard possibly still up, so it is hidden explicitly.
        if(requestCode == ComConst.REQUEST_EDIT_RECEIPT_ITEM)
        {
            InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The visible page fragment gets the back key first if it implements BackListener; when it
        // returns true the key is consumed.
        Fragment fragment = sectionsPagerAdapter.getInstantiatedItem(viewPager.getCurrentItem());
        if(fragment instanceof BackListener)
        {
            boolean processed = ((BackListener) fragment).onBackPressed();
            if(processed)
                return;
        } else
        {
            // Pages that do not handle back use the same rule as the Up button: a non-empty,
            // hand-made, unsaved receipt goes to deleteReceipt instead of closing.
            if(!(getReceipt().isEmpty() || getReceipt().lattices != null || getReceipt().savedRowId != null))
            {
                deleteReceipt();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // The field is read directly rather than through getReceipt, so a receipt is not loaded
        // just to remove the listener.
        if(receipt != null) receipt.removeChangeListener(this);
        // Lattice data held by LatticeResolver is released when this screen is destroyed.
        LatticeResolver.unloadLattices();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A new intent acts only when it names an item UUID and asks for the image; the item is
        // then selected on the markup page and the pager jumps there without animation.
        UUID itemToScroll = (UUID) intent.getSerializableExtra("com.brarorex.app.RECEIPT_ITEM_UUID");
        if(itemToScroll == null)
            return;
        boolean showImage = intent.getBooleanExtra("com.brarorex.app.SHOW_RECEIPT_IMAGE", false);
        // The markup page is always position 0, and the instanceof check also fails when that page
        // is not instantiated or the receipt is text-only.
        if(showImage && sectionsPagerAdapter.instantiatedFragments.get(0) instanceof ReceiptEditImageFragment)
        {
            ((ReceiptEditImageFragment) sectionsPagerAdapter.instantiatedFragments.get(0)).selectItem(itemToScroll, null);
            viewPager.setCurrentItem(0, false);
        }
    }


    /**
     * Supplies one or two pages depending on lattices and records each fragment it instantiates,
     * keyed by position, so the activity can reach the live fragment of the current page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {

        /**
         * Keys are boxed Integer positions; entries are added in instantiateItem and removed in
         * both destroyItem overloads, so a missing key means that page's fragment is not attached.
         */
        Map instantiatedFragments = new HashMap();

        public SectionsPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            if(getCount() == 1 || position != 0)
            {
                return ReceiptEditCommonFragment.newInstance(getReceipt());
            } else
            {
                return ReceiptEditImageFragment.newInstance(getReceipt());
            }
        }

        @Override
        public int getCount()
        {
            // A non-null, non-empty lattice list gives 2 pages, anything else gives 1, which is
            // the same test as onlyTextMode in onCreate.
            if(getReceipt().lattices != null && !getReceipt().lattices.isEmpty())
                return 2;
            else
                return 1;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles follow the same layout: a lone page is "Текст", and with two pages position 0
            // is "Разметка" and 1 is "Текст"; any other position gets null.
            if(getCount() == 1)
                return "Текст";
            switch(position)
            {
                case 0:
                    return "Разметка";
                case 1:
                    return "Текст";
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object fragment)
        {
            super.destroyItem(container, position, fragment);
            instantiatedFragments.remove(position);
        }

        @Override
        public void destroyItem(View container, int position, Object fragment)
        {
            super.destroyItem(container, position, fragment);
            instantiatedFragments.remove(position);
        }

        public Fragment getInstantiatedItem(int position)
        {
            return (Fragment) instantiatedFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The superclass may return a fragment restored by the fragment manager rather than a
            // new one from getItem, so the map records whatever it returns.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            instantiatedFragments.put(position, fragment);
            return fragment;
        }

    }

    /**
     * Hides the soft keyboard whenever the pager settles on a page, so a keyboard opened on one
     * page does not stay over the other.
     */
    private static class PageChangeListener implements ViewPager.OnPageChangeListener
    {

        private final ConfirmReceiptActivity activity;

        PageChangeListener(ConfirmReceiptActivity activity)
        {
            this.activity = activity;
        }

        public final void onPageSelected(int position)
        {

        }

        public final void onPageScrolled(int position, float arg1, int arg2)
        {

        }

        public final void onPageScrollStateChanged(int state)
        {
            if(state == 0)
            { // SCROLL_STATE_IDLE
                InputMethodManager imm = ((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(activity.viewPager.getWindowToken(), 0);
            }
        }
    }

    /**
     * Posted after each onResume; it shows help for the visible page unless that page's preference
     * flag has been cleared, and both flags default to true, so the first visit shows help.
     */
    private static class HelpRunnable implements Runnable
    {

        private final ConfirmReceiptActivity activity;

        HelpRunnable(ConfirmReceiptActivity activity)
        {
            this.activity = activity;
        }

        public final void run()
        {
            final SharedPreferences prefs = activity.getSharedPreferences("preference_internal", Context.MODE_PRIVATE);
            boolean showImageHelp = prefs.getBoolean("pref_show_image_help", true);
            boolean showCommonHelp = prefs.getBoolean("pref_show_rcommon_help", true);
            // A null fragment matches neither instanceof test, so nothing is shown.
            Fragment fragment = activity.sectionsPagerAdapter.getInstantiatedItem(activity.viewPager.getCurrentItem());
            if(fragment instanceof ReceiptEditImageFragment && showImageHelp)
            {
                activity.showImageHelp();
            } else if(fragment instanceof ReceiptEditCommonFragment && showCommonHelp)
            {
                activity.showCommonHelp();
            }
        }
    }

    /**
     * Opens the popup menu from the image button, using the image menu whenever lattices is
     * non-null and the text menu otherwise.
     */
    private static class MenuButtonListener implements View.OnClickListener
    {

        private final ConfirmReceiptActivity activity;

        MenuButtonListener(ConfirmReceiptActivity activity)
        {
            this.activity = activity;
        }

        public final void onClick(View v)
        {
            PopupMenu menu = new PopupMenu(activity, v);
            if(activity.getReceipt().lattices != null)
            {
                menu.inflate(R.menu.confirm_receipt_activity_image_menu);
            } else
            {
                menu.inflate(R.menu.confirm_receipt_activity_text_menu);
            }
            menu.setOnMenuItemClickListener(new ConfirmReceiptActivity.MenuButtonListener.ItemClickListener(this));
            menu.show();
        }

        private static class ItemClickListener implements PopupMenu.OnMenuItemClickListener
        {

            private final ConfirmReceiptActivity.MenuButtonListener listener;

            ItemClickListener(ConfirmReceiptActivity.MenuButtonListener listener)
            {
                this.listener = listener;
            }

            /**
             * Popup items go through the activity's onOptionsItemSelected, so popup and toolbar
             * items share one handler.
             */
            public final boolean onMenuItemClick(MenuItem item)
            {
                return listener.activity.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Runs when deletion is confirmed: an unsaved receipt loses only its recognition record and a
     * stored one is removed from the main database; either way the field is cleared,
     * RESULT_RECEIPT_DELETED is set and the activity finishes.
     */
    private static class DeleteCallback implements MaterialDialog.SimpleCallback
    {

        private final ConfirmReceiptActivity activity;

        DeleteCallback(ConfirmReceiptActivity activity)
        {
            this.activity = activity;
        }

        public final void onPositive(MaterialDialog dialog)
        {
            if(activity.getReceipt().savedRowId == null)
            {
                activity.getReceipt().deleteRecognitionInfoFromDB(null);
                activity.receipt = null;
            } else
            {
                activity.getReceipt().removeFromMainDB();
                activity.receipt = null;
            }
            activity.setResult(ComConst.RESULT_RECEIPT_DELETED);
            activity.finish();
        }
    }


}

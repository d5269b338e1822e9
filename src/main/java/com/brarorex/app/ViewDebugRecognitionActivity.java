/*
 * Shows the full recognized text of one receipt. The receipt comes from the receipt cache, looked
 * up by the UUID passed in the launching intent. The action bar also offers a settings entry. The
 * receipt is resolved in onCreate and its text is put into the layout in onStart, so the lookup
 * always happens before the text is read.
 */
package com.brarorex.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.UUID;

/**
 * View debug data for a receipt
 */
public class ViewDebugRecognitionActivity extends ActionBarActivity {
    /**
     * Set once in onCreate from the cache and read by onStart for its mFullText.
     */
    private ReceiptInfo receipt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_debug_recognition);
        // The placeholder fragment is added only on a fresh start. After recreation the fragment
        // manager restores the existing fragment, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        // The intent extra is cast straight to UUID. Whatever the cache returns for it is kept for
        // onStart.
        receipt = ReceiptInfo.getReceiptFromCache((UUID) this.getIntent().getSerializableExtra(
                "com.brarorex.app.RECEIPT_UUID"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The view is searched in the activity's whole view tree, so it can come from the activity
        // layout or the attached fragment layout.
        TextView receiptRecognizedTextView = (TextView) findViewById(R.id.receipt_recognized_text);
        receiptRecognizedTextView.setText(this.receipt.mFullText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_debug_recognition, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings opens as a separate activity, and returning true marks the click as
            // consumed.
            startActivity(new android.content.Intent(this, SettingsActivity.class));
            return true;
        }

        // Any other item falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_view_debug_recognition, container, false);

            return rootView;
        }
    }
}

package com.brarorex.math;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.selleralias.SellerAliasCursor;
import com.brarorex.app.db.selleralias.SellerAliasSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A seller name as printed on receipts (label) and the friendly name shown for it (alias). An
 * alias row of the seller_alias table holds its labels separated by ';'. Labels are matched
 * ignoring case. The cache is built on first use and by reload().
 */
public class Seller {
    public String label;
    public String alias;

    private static List<Seller> sellers;
    private static List<String> aliases;
    private static Map<String, Seller> sellersByLabel;

    Seller(String label, String alias) {
        this.label = label;
        this.alias = alias;
    }

    @Override
    public String toString() {
        return label;
    }

    public static synchronized void reload() {
        Map<String, Seller> byLabel = new TreeMap<String, Seller>();
        List<String> aliasList = new ArrayList<String>();
        SellerAliasCursor c = new SellerAliasSelection().query(BraroRexApp.mContext.getContentResolver());
        try {
            while (c.moveToNext()) {
                String alias = c.getAlias();
                if (alias != null && !aliasList.contains(alias)) aliasList.add(alias);
                if (c.getLabel() == null) continue;
                for (String label : c.getLabel().split(";"))
                    if (!label.trim().isEmpty())
                        byLabel.put(label.trim().toUpperCase(Locale.getDefault()), new Seller(label.trim(), alias));
            }
        } finally {
            c.close();
        }
        Cursor rc = BraroRexApp.mContext.getContentResolver().query(ReceiptColumns.CONTENT_URI,
                new String[] { "DISTINCT " + ReceiptColumns.SELLER }, ReceiptColumns.SELLER + " IS NOT NULL", null, null);
        try {
            while (rc.moveToNext()) {
                String label = rc.getString(0).trim();
                String key = label.toUpperCase(Locale.getDefault());
                if (!label.isEmpty() && !byLabel.containsKey(key)) byLabel.put(key, new Seller(label, null));
            }
        } finally {
            rc.close();
        }
        Collections.sort(aliasList, String.CASE_INSENSITIVE_ORDER);
        sellersByLabel = new HashMap<String, Seller>(byLabel);
        sellers = new ArrayList<Seller>(byLabel.values());
        aliases = aliasList;
    }

    public static synchronized List<Seller> getSellers() {
        if (sellers == null) reload();
        return new ArrayList<Seller>(sellers);
    }

    public static synchronized List<String> getAliases() {
        if (aliases == null) reload();
        return new ArrayList<String>(aliases);
    }

    /**
     * The seller with this label; one without an alias when the label is not known.
     */
    public static synchronized Seller findSeller(String label) {
        if (sellersByLabel == null) reload();
        Seller seller = label == null ? null : sellersByLabel.get(label.trim().toUpperCase(Locale.getDefault()));
        return seller != null ? seller : new Seller(label, null);
    }

    /**
     * The alias of the seller with this label, or the label itself when it has none.
     */
    public static String getSellerAlias(String label) {
        String alias = findSeller(label).alias;
        return alias != null ? alias : label;
    }

    /**
     * Suggestions for a seller field: the known aliases and the labels that have none.
     */
    public static ArrayAdapter<String> createAutoCompleteAdapter(Context context) {
        List<String> names = getAliases();
        for (Seller seller : getSellers())
            if (seller.alias == null) names.add(seller.label);
        return new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, names);
    }
}

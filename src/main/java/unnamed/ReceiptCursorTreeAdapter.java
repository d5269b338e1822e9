/*
 * Feeds an expandable list of receipts: each group row is one receipt with its date, seller alias,
 * total and currency, and its children are that receipt's items. queryGroups builds the group
 * query from the search text, category list and period, and sets hasFilter and selectedSumExpr.
 * getChildrenCursor and getTotalsText reuse those two values, so they depend on queryGroups having
 * run with the current filter. setFilter stores new criteria and rebuilds the group cursor.
 * newGroupView stores the list view that bindGroupView later asks about neighbouring groups.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarorex.app.R;
import com.brarorex.app.BraroRexApp;
import com.brarorex.app.analysis.AnalyticDataProvider.PeriodParameters;
import com.brarorex.app.analysis.ExpendituresListActivity;
import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.DBUtil;
import com.brarorex.app.db.currency.CurrencyColumns;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemColumns;
import com.brarorex.graphics.ImageUtil;
import com.brarorex.math.Category;
import com.brarorex.math.Currency;
import com.brarorex.math.Seller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.apache.commons.lang.StringUtils;

public final class ReceiptCursorTreeAdapter extends CursorTreeAdapter {
	
    Context context;

    /**
     * Alias of the column holding the sum of only the items that pass the current filter.
     */
    final String selectedSumColumn = "SELECTED_SUM";	
    /**
     * SQL expression summed into SELECTED_SUM: plain item_cost without a filter, otherwise a CASE
     * that yields null for items that do not match. It may contain the ?1 search placeholder, so
     * every query using it must bind the search argument.
     */
    String selectedSumExpr;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
        	// Opens ExpendituresListActivity, and does nothing while context is null.
        	if (context != null) { 
	            Intent intent = new Intent(context, (Class<?>) ExpendituresListActivity.class);
	           	context.startActivity(intent);
        	}
        }
    };
	ExpandableListView groupListView;
	private List items = new ArrayList();
	WeakHashMap groupViewMap = new WeakHashMap();
	Map valueMap = new HashMap();
	WeakHashMap childViewMap = new WeakHashMap();
	private boolean showSummary;
    /** текст поискового запроса */
    public String searchText  = null;
    /** список категорий, по которым требуется поиск */
    public List <Category> categories = null;
	boolean hasFilter = false;
	public PeriodParameters period;
	
	public ReceiptCursorTreeAdapter(Context ctx, boolean showSummary) {
		// No group cursor goes to the parent here; the one built by queryGroups is set right
		// after, with auto-requery on.
		super(null, ctx, true);
		this.showSummary = showSummary;
        setGroupCursor(queryGroups());
        this.context = ctx;
	}

    public final void setFilter (String searchText, List <Category> categories, PeriodParameters period) {
        this.searchText = searchText;
        this.categories = categories;
        this.period = period;
        // Rebuilding the group cursor also recomputes hasFilter and selectedSumExpr, which the
        // child and totals queries read.
        setGroupCursor(queryGroups());
        this.notifyDataSetChanged();
    }

    
    private Cursor queryGroups() {
        String query;
        String groupBy;
		
		hasFilter = !StringUtils.isBlank(searchText) || (categories != null && !categories.isEmpty());
		String filter = "";
		if (!hasFilter) {
			selectedSumExpr = "item_cost";
		} else {
			// The search matches seller, item name or alias against ?1, and category ids are
			// joined into an IN list; when both are given, the two conditions are joined with AND.
			if (!StringUtils.isBlank(searchText)) 
				filter += String.format("(UPPER(%s) LIKE ?1 OR UPPER(%s) LIKE ?1 OR UPPER(%s) LIKE ?1)", 
									"seller", "item_name", "alias");
			if (categories != null && !categories.isEmpty()) {
				String catStr = "";
				for (Category category: categories) {
					catStr += (catStr == "" ? "" : ", ") + category.id;
				}
				String catFilter = String.format("%s IN (%s)", "category", catStr);
				filter += (filter == "" ? "" : " AND ") + catFilter;	
			}
			// Matching items contribute their cost, with a null cost counted as 0 so the match
			// still counts; other items contribute null. Example: a receipt with a matching item
			// of 10 and another of 5 gets item_cost 15 and SELECTED_SUM 10.
			selectedSumExpr = String.format("CASE WHEN %s THEN IFNULL(%s, 0) ELSE NULL END", filter, "item_cost");
		}
		query = "SELECT R." + ReceiptColumns._ID + ", seller, receipt_date, " 
				+ "receipt_currency, locked, alias" 
				+ ", SUM(item_cost) AS item_cost" + ", SUM(" + selectedSumExpr + ") AS " + selectedSumColumn 
				+ " FROM receipt AS R " +
					"JOIN receipt_item AS RI ON R." + ReceiptColumns._ID +" = RI.receipt_id " +
					"LEFT JOIN seller_alias AS A ON upper(A.label) = upper(R.seller)";

	    // A period value of 7 skips the date range; any other period bounds receipt_date
	    // inclusively by the start and end times in milliseconds.
	    if(this.period != null && this.period.period != 7) {
	        query += " WHERE receipt_date BETWEEN " + this.period.getStartDate().getTime() + " AND " + this.period.getEndDate().getTime();
	    }

	    groupBy = 	" GROUP BY R." + ReceiptColumns._ID + ", seller, receipt_date" + 
	    		", receipt_currency, locked";
	    // A SUM over only nulls is null, so this HAVING drops receipts that have no matching item.
	    if (!StringUtils.isBlank(searchText) || (categories != null && !categories.isEmpty())) {
	        groupBy += " HAVING " + selectedSumColumn + " IS NOT NULL"; 
	    }
       	groupBy += " ORDER BY receipt_date DESC, R." + ReceiptColumns._ID + " DESC";	        	
     	query += groupBy;
        
	    // Spaces become wildcards and the term is wrapped in %, so "milk bread" binds as
	    // %milk%bread%. The argument is passed only when the search text is not blank, which is
	    // exactly when the query contains ?1.
	    String tFilter = null;
    	if (!StringUtils.isBlank(searchText)) {
    		tFilter = searchText.trim().replace(" ", "%");
    	}
		SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
	    return db.rawQuery(query, StringUtils.isBlank(tFilter) ? null : new String[] {"%" + tFilter + "%"});
    }

    /**
     * Builds one "sum currency" part per currency from the same filtered sum, joined with "  +  ",
     * for example "1,250.00 USD  +  30.00 EUR" in the default locale. Currencies with no matching
     * items are skipped because their sum is null. Uses the selectedSumExpr from the last
     * queryGroups call.
     */
    public final String getTotalsText() {
        String query;
        String groupBy;
		query = "SELECT receipt_currency, currency_code3, SUM(" + selectedSumExpr + ") AS " + selectedSumColumn + 
				" FROM receipt AS R " +
					"JOIN receipt_item AS RI ON R." + ReceiptColumns._ID +" = RI.receipt_id " +
					"LEFT JOIN currency AS C ON C." + CurrencyColumns._ID + " = R.receipt_currency" + 
					" LEFT JOIN seller_alias AS A ON upper(A.label) = upper(R.seller)";

	    if(this.period != null && this.period.period != 7) {
	        query += " WHERE receipt_date BETWEEN " + this.period.getStartDate().getTime() + " AND " + this.period.getEndDate().getTime();
	    }

	    groupBy = 	" GROUP BY receipt_currency, currency_code3";
     	query += groupBy;
        
	    String tFilter = null;
    	if (!StringUtils.isBlank(searchText)) {
    		tFilter = searchText.trim().replace(" ", "%");
    	}
		SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
	    Cursor cursor = db.rawQuery(query, StringUtils.isBlank(tFilter) ? null : new String[] {"%" + tFilter + "%"});
    	
    	String res = "";
    	int selectedSumIndex  = cursor.getColumnIndex(selectedSumColumn);
    	while (cursor.moveToNext()) {
    		if (!cursor.isNull(selectedSumIndex)) { 
    			double sum = cursor.getDouble(selectedSumIndex);
    			res += (res == "" ? "" : "  +  ") + String.format("%,.2f %s", sum, cursor.getString(cursor.getColumnIndex("currency_code3")));
    		}
    	}
    	cursor.close();
    	return res;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    protected final Cursor getChildrenCursor(Cursor groupCursor) {
        String query = "SELECT RI." + ReceiptItemColumns._ID + ", item_name" + 
				", category, item_price" + 
				", item_amount" + 
				", item_discount" + 
				", item_cost" + 
				", " + selectedSumExpr + " AS " + selectedSumColumn + 
				", receipt_currency" +
    					" FROM receipt AS R " +
						"JOIN receipt_item AS RI ON R." + ReceiptColumns._ID +" = RI.receipt_id " +
						"LEFT JOIN seller_alias AS A ON upper(A.label) = upper(R.seller)";
    	// Only the items of the receipt on the current group row are selected; its id is placed
    	// directly into the SQL.
    	query += " WHERE R." + ReceiptColumns._ID + "=" + groupCursor.getString(groupCursor.getColumnIndex(ReceiptColumns._ID));
		// With a filter, items whose SELECTED_SUM is null, meaning they fail the filter, are left
		// out, so the listed items agree with the group total.
		if (hasFilter) query += " AND " + selectedSumColumn + " IS NOT NULL";
 		query += " ORDER BY item_pos"; 
	    String tFilter = null;
    	if (!StringUtils.isBlank(searchText)) {
    		tFilter = searchText.trim().replace(" ", "%");
    	}
        SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
	    return db.rawQuery(query, StringUtils.isBlank(tFilter) ? null : new String[] {"%" + tFilter + "%"});
    }

	@SuppressLint("NewApi")
	@Override
	protected final View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.expendituneslistrow, null);
        // Stored for bindGroupView, which queries the expanded state of the previous group;
        // binding before any group view is created would find it null.
        groupListView = (ExpandableListView) parent;

	    ((Button) v.findViewById(R.id.list_bottom)).setOnClickListener(clickListener);
	    
		bindGroupView(v, context, cursor, isExpanded);
		return v;
	}

	@Override
	protected final void bindGroupView(View v, Context context, Cursor cursor, boolean isExpanded) {
		// The column header shows only above the first receipt, and only when the adapter was
		// built with showSummary.
		v.findViewById(R.id.amount_header).setVisibility(showSummary && cursor.isFirst() ? View.VISIBLE : View.GONE);
		
		View divMark = v.findViewById(R.id.divider_mark);
		Object[] logArgs = new Object[] {divMark == null ? "null" : divMark.toString()};
		// The divider is hidden above the first row and between two collapsed groups; isFirst
		// short-circuits, so position - 1 is never -1 here.
		divMark.setVisibility(cursor.isFirst() || !isExpanded && !groupListView.isGroupExpanded(cursor.getPosition() - 1) ? View.INVISIBLE : View.VISIBLE);

		
	    ImageView mExpandedImage = (ImageView) v.findViewById(R.id.expendbutton); 
		mExpandedImage.setImageDrawable(isExpanded ? ImageUtil.getTintedDrawable(R.drawable.expend, R.color.blue16)
													: ImageUtil.getTintedDrawable(R.drawable.collaps, R.color.blue16));
		
	    TextView dateView = (TextView) v.findViewById(R.id.date);
		// receipt_date holds epoch milliseconds and is formatted in UTC, so the device time zone
		// does not shift the shown day.
		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("dd MMM yyyy, EEEE");
		dateFormat.setTimeZone( TimeZone.getTimeZone("UTC"));
	    dateView.setText(dateFormat.format(new java.util.Date(cursor.getLong(cursor.getColumnIndex("receipt_date")))));
		
	    final TextView sellerView = (TextView) v.findViewById(R.id.seller);
	    sellerView.setText(Seller.getSellerAlias(cursor.getString(cursor.getColumnIndex("seller"))));
	    // Collapsed rows keep the seller on one line, and expanded ones let it wrap.
	    sellerView.setSingleLine(!isExpanded);
	    sellerView.setAllCaps(true);
	    
	    TextView summView = (TextView) v.findViewById(R.id.left_cost);
	    // The group shows the filtered sum, which equals the full total when no filter is set.
	    Float summ = DBUtil.getAsFloat(cursor, selectedSumColumn);
		summView.setText(summ == null ? null : String.format("%,.2f", summ));
		
	    int currencyColIndex = cursor.getColumnIndex("receipt_currency");
		Currency rCurrency = cursor.isNull(currencyColIndex) ? null: Currency.getCurrency(cursor.getLong(currencyColIndex));
		String currencyStr = (rCurrency == null) ? null : rCurrency.code3;
		final TextView currency = (TextView) v.findViewById(R.id.currency);
		currency.setText(currencyStr);
		
	    // A null locked value counts as unlocked.
	    boolean isLocked = !cursor.isNull(cursor.getColumnIndex("locked")) && (cursor.getInt(cursor.getColumnIndex("locked")) != 0);
	    
	    if (isLocked) {
			Drawable imageLock = ImageUtil.getTintedDrawable(R.drawable.lock, R.color.white);
			currency.setCompoundDrawables(imageLock, null, null, null);
	    } else	currency.setCompoundDrawables(null, null, null, null);
		
	}

	@Override
	protected final View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.expendituneslistrowitem, null);
		bindChildView(v, context, cursor, isLastChild);
		return v;
	}

	@Override
	protected final void bindChildView(final View v, Context context, Cursor cursor, boolean isLastChild) {
		int catColInd = cursor.getColumnIndex("category");
		// A null category id goes through getCategoryById(null), and an item without a category
		// gets the shared no-category image.
		Category itemCategory = Category.getCategoryById(cursor.isNull(catColInd) ? null : cursor.getLong(catColInd));
	    ImageView itemPicture = (ImageView) v.findViewById(R.id.item_image);
	    itemPicture.setImageBitmap(itemCategory != null ? itemCategory.getIconBitmap() : Category.imageNoCategory);
	    TextView itemAmount = (TextView) v.findViewById(R.id.item_amount);
    	final Float itemPrice = DBUtil.getAsFloat(cursor, "item_price");
    	final Float itemCount = DBUtil.getAsFloat(cursor, "item_amount");
    	// Example: price 12.5, amount 2 and discount 1 give "12.50 x 2.000 - 1.00 =". A discount
    	// within 0.01 of zero is left out, and the line is hidden when price or amount is null.
    	if (itemPrice != null && itemCount != null) {
        	final Float itemDiscount = DBUtil.getAsFloat(cursor, "item_discount");
		    String s = String.format("%,.2f x %,.3f", itemPrice, itemCount);
		    if (itemDiscount != null && Math.abs(itemDiscount) > 0.01) 
		    	s += String.format(" - %,.2f", itemDiscount);
	    	itemAmount.setText(s + " =");
	    	itemAmount.setVisibility(View.VISIBLE);
	    } else 
	    	itemAmount.setVisibility(View.GONE);
	    
	    TextView itemName = (TextView) v.findViewById(R.id.item_name);
	    String strName = cursor.getString(cursor.getColumnIndex("item_name"));
	    itemName.setText(strName);
	    
	    TextView sumText = ((TextView) v.findViewById(2131558656));
		Float totalCost = null;
	    int costIndex = cursor.getColumnIndex("item_cost");
	    // The child shows the item's full cost, not SELECTED_SUM; a null cost leaves the text
	    // empty.
	    if (!cursor.isNull(costIndex)) {
	        try {
	        	totalCost = cursor.getFloat(costIndex);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
		sumText.setText(totalCost != null ? String.format("%,.2f", totalCost) : null);
	}
	
}

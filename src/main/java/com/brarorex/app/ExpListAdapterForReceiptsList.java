/*
 * Backs an expandable list in which each group is one receipt and its children are that receipt's
 * line items. The constructor copies every cursor row into ContentValues, so the cursor is not
 * read again afterwards. Items for a receipt are queried only when first needed, through
 * getReceiptItems, and cached by group position. Group and child ids are simply their positions.
 */
package com.brarorex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemCursor;
import com.brarorex.app.db.receiptitem.ReceiptItemSelection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ExpListAdapterForReceiptsList extends BaseExpandableListAdapter {

	// Sparse array to store lists of products separately for each receipt,
	// keyed by group position in the expandable list view
	private SparseArray< List > itemsByGroup;
	
	// List of receipts copied from the cursor as content values
	private List< ContentValues >	receipts;
	
	private Context		context;
	
	/**
	 * The cursor's row count at construction, the same as the size of receipts.
	 */
	private int			groupCount;

	// ------------------------------------------------------------------------
	// ExpListAdapterForReceiptsList / ctor
	
	public ExpListAdapterForReceiptsList( Cursor cursor, Context ctx ) {
		itemsByGroup = new SparseArray< List >();
		receipts = new ArrayList();
		context = ctx;
		
		// copy receipts data from cursor into separate list
		cursor.moveToFirst();
		// One ContentValues per row in cursor order, so a list index equals its group position. An
		// empty cursor leaves the list empty, since isAfterLast is then true.
		while( !cursor.isAfterLast() ) {
			ContentValues cv = new ContentValues();
			DatabaseUtils.cursorRowToContentValues( cursor, cv );
			receipts.add( cv );
			cursor.moveToNext();
		}
		
		// cache group count
		groupCount = cursor.getCount();
	}
	
	// ------------------------------------------------------------------------
	// getGroupCount
	
	@Override
	public int getGroupCount() {
		return groupCount;
	}

	// ------------------------------------------------------------------------
	// getChildrenCount

	@Override
	public int getChildrenCount( int groupPosition ) {
		// The first count request for a group triggers that receipt's item query.
		return getReceiptItems( groupPosition ).size();
	}

	// ------------------------------------------------------------------------
	// getGroup

	@Override
	public Object getGroup( int groupPosition ) {
		return null;
	}

	// ------------------------------------------------------------------------
	// getChild

	@Override
	public Object getChild( int groupPosition, int childPosition ) {
		return null;
	}

	// ------------------------------------------------------------------------
	// getGroupId

	@Override
	public long getGroupId( int groupPosition ) {
		// Positions serve as ids. This fits hasStableIds returning true because receipts is only
		// filled in the constructor.
		return groupPosition;
	}

	// ------------------------------------------------------------------------
	// getChildId
	
	@Override
	public long getChildId( int groupPosition, int childPosition ) {
		// child position is used as child id within its group
		return childPosition;
	}

	// ------------------------------------------------------------------------
	// hasStableIds

	@Override
	public boolean hasStableIds() {
		return true;
	}

	// ------------------------------------------------------------------------
	// getGroupView
	
	@Override
	public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent ) {
		if( convertView == null ) {
			LayoutInflater inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = inflater.inflate( R.layout.receipt_list_receipt, null );
	    }
		
		TextView dateText = ( TextView )convertView.findViewById( R.id.date );
		// receipt_date is read as milliseconds and formatted in UTC, so e.g. 0 shows as 01.01.1970
		// whatever the device's time zone.
		long timeStamp = receipts.get( groupPosition ).getAsLong( "receipt_date" );
		Date dt = new Date( timeStamp );
		SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy" );
		sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		String formatted = sdf.format( dt );
		dateText.setText( formatted );

		TextView shopText = ( TextView )convertView.findViewById( R.id.shop );
		shopText.setText( receipts.get( groupPosition ).getAsString( "seller" ) );

		return convertView;
	}
	
	// ------------------------------------------------------------------------
	// getChildView

	@Override
	public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent ) {
		if( convertView == null ) {
			LayoutInflater inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = inflater.inflate( R.layout.receipt_list_item, null );
	    }

		// Served from the per-group cache, loaded on first use.
		List< ContentValues > receiptItems = getReceiptItems( groupPosition );
		ContentValues item = receiptItems.get( childPosition );
		
		// Any exception while binding is swallowed, leaving whatever text the view already held.
		try {
			TextView productNameText = ( TextView )convertView.findViewById( R.id.product );
			productNameText.setText( item.getAsString( "item_name" ) );
	
			TextView productCostText = ( TextView )convertView.findViewById( R.id.price );
			Float cost = item.getAsFloat( "item_cost" );
			// A null cost shows as empty text; otherwise Float.toString is used, e.g. 12.5 shows
			// as "12.5".
			productCostText.setText( cost != null ? cost.toString() : "" );
		}
		catch( Exception e ) {}
		
		return convertView;
	}

	// ------------------------------------------------------------------------
	// isChildSelectable

	@Override
	public boolean isChildSelectable( int groupPosition, int childPosition ) {
		return false;
	}

	// ========================================================================

	// ------------------------------------------------------------------------
	// getReceiptItems

	private List getReceiptItems( int groupPosition ) {
		// check if products are already cached
		List< ContentValues > receiptItems = itemsByGroup.get( groupPosition );
		// On the first request, items are queried by the receipt's _ID and ordered by item_pos.
		// They are copied into ContentValues, the cursor is closed, and the list is stored under
		// the group position. Later calls return that same list without a query.
		if( receiptItems == null ) {
			// if not - get products from DB and store for future using
			receiptItems = new ArrayList< ContentValues >();
			ReceiptItemSelection itemsSelection = new ReceiptItemSelection();
		    itemsSelection.receiptId( receipts.get( groupPosition ).getAsLong( ReceiptColumns._ID ) );
		    ReceiptItemCursor cur = itemsSelection.query( BraroRexApp.mContext.getContentResolver(), null, "item_pos" );
		    while( cur.moveToNext() ) {
		    	ContentValues itemValues = new ContentValues();
		    	DatabaseUtils.cursorRowToContentValues( cur, itemValues );
		    	receiptItems.add( itemValues );
		    }
		    cur.close();
		    itemsByGroup.put( groupPosition, receiptItems );
		    return receiptItems;
		}
		else {
			// else - return cached products
			return receiptItems;
		}
	}
}

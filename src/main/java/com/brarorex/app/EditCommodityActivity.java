/*
 * Edits the commodity records that match a product name from the intent, shown through
 * EditedCommodityAdapter. Candidate names are the whole trimmed name plus each split part of four
 * or more characters. Each candidate is paired with a stored commodity of that name or a fresh
 * unsaved one. When the activity finishes, each changed pair is written back. The list is kept
 * across recreation in the saved-state bundle.
 */
package com.brarorex.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.brarorex.math.Commodity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.EditedCommodityAdapter;

public class EditCommodityActivity extends Activity {
	
	private static final String	bundleKey = null;
	
	private ArrayList			editedItems;


	// ------------------------------------------------------------------------
	// findOrCreateCommodity

	private static Commodity findOrCreateCommodity( String name ) {
		// An unknown name yields a new unsaved Commodity that carries only the name.
		Commodity comm = Commodity.findCommodity( name );
		if( comm == null ) { 
			comm = new Commodity();
			comm.commodityName = name;
		}

		return comm;
	}

	// ------------------------------------------------------------------------
	// onCreate
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.edit_products_list_activity );
		
		if( savedInstanceState != null ) {
			editedItems = ( ArrayList )savedInstanceState.getSerializable( bundleKey );
		}
		else {
			editedItems = new ArrayList< EditedCommodity >();

			String name = getIntent().getStringExtra( "com.brarorex.app.PRODUCT_NAME" );
			List< String > possibleNames = new ArrayList< String >();
			if( name != null ) {
				possibleNames.add( name.trim() );
				
				// Scanning stops at the first part equal to the whole trimmed name, as when the
				// split leaves the name in one piece. E.g. parts of 6, 3 and 5 characters add the
				// first and the third.
				for( String part : Commodity.receiptItemSplitPattern.split( name ) ) {
					if( part.equals( possibleNames.get( 0 ) ) ) break;
					if( part.length() >= 4 ) {
						possibleNames.add( part );
					}
				}
			} else possibleNames.add( "" );
			
			for( String possibleName : possibleNames ) {
				editedItems.add( new EditedCommodity( findOrCreateCommodity( possibleName ) ) );
			}
		}

		ListView listView = ( ListView )findViewById( R.id.itemList );
		listView.setAdapter( new EditedCommodityAdapter( this, this, editedItems ) );
	}

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        outState.putSerializable( bundleKey, editedItems );
        super.onSaveInstanceState( outState );
    }

	@Override
	protected void onPause() {
		// Changes are written only when the activity is finishing, not on every pause.
		if( isFinishing() )
		{
			for( EditedCommodity editedCommodity : ( ArrayList< EditedCommodity > )editedItems ) {
				if( editedCommodity.isChanged() ) {
					// A blank original name marks a new entry. Its typed name is looked up again,
					// so an existing commodity with that name becomes the original.
					if( editedCommodity.original.commodityName.isEmpty() ) {
						editedCommodity.original = findOrCreateCommodity( editedCommodity.modified.commodityName );
					}
					Commodity.saveCommodityChanges( editedCommodity.original, editedCommodity.modified );
				}
			}
		}
		
		super.onPause();
	}

	// ========================================================================
	// EditedCommodity
	
	public static class EditedCommodity implements Serializable {

		public Commodity modified;
		Commodity original;

		/**
		 * The copy starts with the same name, category id and row id, so isChanged compares later
		 * edits against the original.
		 */
		EditedCommodity( Commodity comm ) {
			original = comm;
			modified = new Commodity();
			modified.commodityName = original.commodityName;
			modified.commodityCategoryId = original.commodityCategoryId;
			modified.rowId = original.rowId;
        }

		boolean isChanged() {
			// True when the trimmed names differ, when only one side has a nonblank name, or when
			// the category ids differ in either direction.
			return( original.commodityName == null && modified.commodityName != null && !modified.commodityName.trim().isEmpty() ) ||
					( modified.commodityName == null && original.commodityName != null && !original.commodityName.trim().isEmpty() ) ||
					( original != null && modified != null && !original.commodityName.trim().equals( modified.commodityName.trim() ) ) ||
					( original.commodityCategoryId != null && !original.commodityCategoryId.equals( modified.commodityCategoryId ) ) ||
					( modified.commodityCategoryId != null && !modified.commodityCategoryId.equals( original.commodityCategoryId ) );
		}
	}
}

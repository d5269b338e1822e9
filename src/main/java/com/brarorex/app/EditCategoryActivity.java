/*
 * Edits one category, either the one whose id came in the intent or a new empty one. A name field,
 * a parent spinner and a pie-chart palette are all bound to the shared category field, and the
 * category is written back in onPause when its name is not blank. Name edits and palette taps both
 * change that field and then rebuild the chart data and the icon. This is because each slice's
 * label lists the top-level categories that use its color. Picking a parent hides the palette
 * through refreshParentViews. The delete menu item either deletes at once or opens a replacement
 * dialog, and each delete path sets the category to null so that onPause skips saving.
 */
package com.brarorex.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brarorex.math.Category;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.thebnich.floatinghintedittext.FloatingHintEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class EditCategoryActivity extends ActionBarActivity {

	/**
	 * The category being edited, read and changed by every listener here. It is set to null after
	 * deletion so onPause does not save it back.
	 */
	Category	category;
	ImageView	iconView;
	PieChart	pieChart;
	/**
	 * Assigned only when the delete dialog is built. The dialog's positive callback reads its
	 * selected item.
	 */
	Spinner		replacementSpinner;
	
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
    	super.onCreate( savedInstanceState );
    	setContentView( R.layout.edit_category_activity );

        Toolbar toolbar = ( Toolbar )findViewById( R.id.toolbar_actionbar );
    	setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setHomeButtonEnabled( true );

		// -1 is the fallback when the extra is absent. Whenever the lookup gives back null, a
		// fresh empty category is edited instead.
		long categoryId = getIntent().getLongExtra( "com.brarorex.app.CATEGORY_ID", -1 );
    	category = Category.getCategoryById( categoryId );

    	if( category == null ) {
    		category = Category.newEmptyCategory();
    	}

    	iconView = ( ImageView )findViewById( R.id.category_icon );
    	iconView.setImageBitmap( category.getIconBitmap() );

    	FloatingHintEditText nameEditText = ( FloatingHintEditText )findViewById( R.id.name );
    	// The text is set before the watcher is added, so this first value does not run the
    	// watcher. The watcher uses pieChart, which is only assigned further down.
    	nameEditText.setText( category.name );
		nameEditText.addTextChangedListener( new SimpleTextWatcher() {
			@Override
			public final void afterTextChanged( Editable s ) {
		    	// Each edit renames the category in memory and then rebuilds the chart, because
		    	// slice labels are built from category names. The icon bitmap is also fetched
		    	// again after the rename.
		    	category.setName( s.toString() );
		    	
		    	pieChart.setData( buildPieData() );
		    	pieChart.prepare();
		    	pieChart.setCenterText( "Палитра" );

		    	iconView.setImageBitmap( category.getIconBitmap() );
		    	pieChart.invalidate();
			}
    	} );

    	// Top-level categories other than this one are candidate parents. Categories whose parent
    	// is this very object are counted as its children.
    	Set< Category > mainCategories = new HashSet< Category >();
    	List< Category > subCategories = new ArrayList< Category >();
    	for( Category cat : Category.getCategories() ) {
    		if( cat.getParent() == null && !cat.equals( category ) ) {
    			mainCategories.add( cat );
    		}
    		if( category == cat.getParent() ) {
    			subCategories.add( cat );
    		}
    	}

    	final ArrayAdapter< Category > parentCategorySpinnerAdapter = createCategoryAdapter();

    	// Placeholder entry at position 0. The selection listener recognizes it by identity and
    	// maps it to having no parent.
    	final Category noParentCategory = new Category();
    	noParentCategory.name = "Нет родительской категории";
    	parentCategorySpinnerAdapter.add( noParentCategory );
    	// When this category has children, only the placeholder is added and the spinner is
    	// disabled below. So a category with children cannot be given a parent on this screen.
    	if( subCategories.isEmpty() ) {
	    	for( Category cat : mainCategories ) {
	    		if( cat == category ) continue;
	    		parentCategorySpinnerAdapter.add( cat );
	    	}
    	}

    	Spinner parentCategorySpinner = ( Spinner )findViewById( R.id.parent_category_spinner );
    	parentCategorySpinner.setAdapter( parentCategorySpinnerAdapter );
    	parentCategorySpinner.setEnabled( subCategories.isEmpty() );
    	// Without a parent, the spinner keeps its default position 0, which is the placeholder.
    	if( category.getParent() != null ) {
    		parentCategorySpinner.setSelection( parentCategorySpinnerAdapter.getPosition( category.getParent() ) );
    	}
    	parentCategorySpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
			@Override public final void onNothingSelected( AdapterView< ? > parentView ) {}
    		@Override
			public final void onItemSelected( AdapterView< ? > parentView, View selectedItemView, int position, long id ) {
				// The placeholder maps to a null parent and any other entry becomes the parent.
				// Then the palette and warning visibility is switched to match.
				Category cat = adapter.getItem( position );
				if( cat == noParentCategoryEntry ) {
					category.setParent( null );
				}
				else {
					category.setParent( cat );
				}
				refreshParentViews();
			}

    		// The enclosing final locals, held as fields of the anonymous listener.
    		private final Category				noParentCategoryEntry = noParentCategory;
			private final ArrayAdapter< Category >	adapter = parentCategorySpinnerAdapter;
    	} );

    	TextView subcategoriesExistWarning = ( TextView )findViewById( R.id.subcategories_exist_warning );
    	subcategoriesExistWarning.setVisibility( subCategories.isEmpty() ? View.GONE : View.VISIBLE );
    	if( !subCategories.isEmpty() ) {
	    	// Joins child names with commas, e.g. children Food and Drinks give "Food, Drinks".
	    	// The result fills the format argument of the warning string resource.
	    	String subCats = "";
	    	for( Category subCat : subCategories ) {
	    		subCats += subCats == "" ? "" : ", ";
	    		subCats += subCat.name;
	    	}
	    	subcategoriesExistWarning.setText( String.format( getResources().getString( R.string.edit_cat_subcategories_exist_warning ), subCats ) );
    	}

    	// Assigned here, after the name watcher was registered. The watcher only runs on later
    	// edits, by which time this field is set.
    	pieChart = ( PieChart )findViewById( R.id.pieChart );
    	pieChart.setBackgroundColor( getResources().getColor( R.color.entry_background ) );
    	pieChart.setDrawLegend( false );
    	pieChart.setDescription( "" );
    	pieChart.setDrawCenterText( true );
    	pieChart.setDrawYValues( false );
    	pieChart.setValueTextColor( 0xFF060B69 );
    	int density = getResources().getDisplayMetrics().densityDpi;
    	// Converts a 16 dp margin to pixels against the 160 dpi baseline. At 480 dpi this gives
    	// 16*480/160 = 48 px on each side; multiplying before dividing keeps the integer result
    	// exact.
    	pieChart.setOffsets( ( 16 * density ) / 160, ( 16 * density ) / 160, ( 16 * density ) / 160, ( 16 * density ) / 160 );
    	pieChart.setData( buildPieData() );
    	pieChart.prepare();

    	pieChart.setCenterText( "Палитра" );
    	
    	pieChart.setOnChartValueSelectedListener( new OnChartValueSelectedListener() {
			@Override
			public final void onValueSelected( Entry entry, int dataSetIndex ) {
				// The entry's x index is its slice position, which buildPieData set equal to the
				// index in paletteColors. So the tapped slice's color goes straight onto the
				// category before the chart and icon are rebuilt.
				category.setColor( Category.paletteColors[ entry.getXIndex() ] );
				pieChart.setData( buildPieData() );
		    	pieChart.prepare();
		    	pieChart.setCenterText( "Палитра" );
		    	
		    	iconView.setImageBitmap( category.getIconBitmap() );
				pieChart.invalidate();
			}
			@Override public final void onNothingSelected() {}
    	} );

    	// Sets the first palette-or-warning state from the loaded parent. It must run after
    	// pieChart is assigned above.
    	refreshParentViews();
    }

    /**
     * A child category shows the warning and hides the chart with INVISIBLE, which keeps its
     * layout space. A top-level category shows the chart and hides the warning.
     */
    final void refreshParentViews() {
    	TextView warning = ( TextView )findViewById( R.id.warning_empty_pie_chart );
    	warning.setVisibility( category.getParent() == null ? View.GONE : View.VISIBLE );
    	pieChart.setVisibility( category.getParent() == null ? View.VISIBLE : View.INVISIBLE );
    }

	@Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.edit_category, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        // Up navigation just closes the screen; saving happens in onPause.
        if( id == android.R.id.home ) {
        	finish();
        	return true;
        }
        else if( id == R.id.action_delete ) {
    		// check if we're deleting new category ( that is not yet saved )
    		if( category.id == null ) {
    			// A category without an id was never stored, so it is dropped with no checks.
    			// deleteCurrentCategory finishes the activity itself.
    			deleteCurrentCategory();
    			return true;
    		}

    		// get usage count in purchases and commodities
    		int usageInPurchasesCount = category.getUsageInPurchasesCount();
    		int usageInCommoditiesCount = category.getUsageInCommoditiesCount();

    		// if unused - just delete it, no need for warnings and confirmations
    		if( usageInPurchasesCount == 0 && usageInCommoditiesCount == 0 ) {
    			deleteCurrentCategory();
    			finish();
    			return true;
    		}

    		// show confirmation / replacement dialog
    		MaterialDialog dialog = new MaterialDialog
    			.Builder( this )
    			.title( "Замена категории" )
    			.customView( R.layout.category_replacement_dialog )
    			.negativeText( "Отмена" )
    			.positiveText( "Заменить и удалить" )
    			.negativeColorRes( R.color.fp_red_main )
    			.positiveColorRes( R.color.fp_red_main )
    			.callback( new MaterialDialog.Callback() {
					@Override
					public final void onPositive( MaterialDialog dialog ) {
						// The first entry is the placeholder with no id. It is turned into null so
						// deleteCategory receives no replacement.
						Category replacement = ( Category )replacementSpinner.getSelectedItem();
						if( replacement.id == null ) {
							replacement = null;
						}
						// If deletion throws, the error is logged and shown. The category is still
						// set to null and the screen closed, so onPause will not save it.
						try {
							Category.deleteCategory( category, replacement );
						}
						catch( Exception e ) {
							e.printStackTrace();
							Util.showError( e );
						}
						category = null;
						finish();
					}

					@Override public final void onNegative( MaterialDialog dialog ) {}
    			} )
    			.build();

    		// fill in the replacement list and the warnings text
    		ArrayAdapter< Category > adapter = createCategoryAdapter();
    		// Placeholder meaning no replacement. After it, every other category, children
    		// included, is offered as a replacement.
    		Category noReplacementCategory = new Category();
    		noReplacementCategory.name = "Без категории";
    		adapter.add( noReplacementCategory );
    		for( Category cat : Category.getCategories() ) {
    			if( cat == category ) continue;
    			adapter.add( cat );
    		}
    		replacementSpinner = ( Spinner )dialog.getCustomView().findViewById( R.id.replacementSpinner );
    		replacementSpinner.setAdapter( adapter );
    		String text = "";
    		// Each count uses a plural resource with the category name and the count as format
    		// arguments. When both counts are nonzero, the two texts are separated by a blank
    		// line.
    		if( usageInPurchasesCount != 0 ) {
    			String purchasesCountText = getResources().getQuantityString( R.plurals.purchases_count, usageInPurchasesCount, category.name, usageInPurchasesCount );
    			text += purchasesCountText;
    		}
    		if( usageInCommoditiesCount != 0 ) {
    			if( text != "" ) {
    				text += "\n\n";
    			}
    			String commoditiesCountText = getResources().getQuantityString( R.plurals.commodities_count, usageInCommoditiesCount, category.name, usageInCommoditiesCount );
    			text += commoditiesCountText;
    		}
    		TextView warningsText = ( TextView )dialog.getCustomView().findViewById( R.id.warnings_text );
    		warningsText.setText( text );

    		// show the dialog
    		dialog.show();
    		return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @SuppressLint("InflateParams")
    private ArrayAdapter< Category > createCategoryAdapter() {
		// Spinners call getView for the closed state and getDropDownView for open rows. Both reuse
		// convertView when given one and show the category's name field.
		return new ArrayAdapter< Category >( this, android.R.layout.simple_spinner_item ) {
    		@Override
	        public final View getView( int position, View convertView, ViewGroup parent ) {
	            if( convertView == null ) {
	                LayoutInflater inflater = ( LayoutInflater )getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	                convertView = inflater.inflate( android.R.layout.simple_spinner_item, null );
	            }
	            ( ( TextView )convertView.findViewById( android.R.id.text1 ) ).setText( getItem( position ).name );
	            return convertView;
	        }

	        @Override
	        public final View getDropDownView( int position, View convertView, ViewGroup parent ) {
	        	if( convertView == null ) {
	        		LayoutInflater inflater = ( LayoutInflater )getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	        		// Inflating against the parent without attaching gives the row the layout
	        		// params of the dropdown list.
	        		convertView = inflater.inflate( android.R.layout.simple_spinner_dropdown_item, parent, false );
	        	}
	        	( ( TextView )convertView.findViewById( android.R.id.text1 ) ).setText( getItem( position ).name );
	        	return convertView;
	        }
		};
    }

    /**
     * Deletes with no replacement. It is used for unsaved or unused categories. Errors are shown
     * and logged, but the category is dropped and the activity finished either way.
     */
    private void deleteCurrentCategory() {
		try {
			Category.deleteCategory( category, null );
		}
		catch( Exception e ) {
			Util.showError( e );
			e.printStackTrace();
		}
		category = null;
		finish();
    }

    /**
     * Builds one equal slice per palette color, labeled with the top-level categories already
     * using that color. The edited category is appended when it is not in the stored list, so a
     * new one shows up too. E.g. with palette red and blue and top-level Groceries and Transport
     * both red, slice 0 is labeled "Groce, Trans" and slice 1 gets an empty label.
     */
    final PieData buildPieData() {
    	ArrayList< Entry > paletteColorsList = new ArrayList< Entry >();
    	ArrayList< String > paletteNames = new ArrayList< String >();

    	List< Category > cats = new ArrayList< Category >();
    	cats.addAll( Category.getCategories() );
    	if( !cats.contains( category ) ) {
    		cats.add( category );
    	}
    	int catNum = 0;
    	for( int color : Category.paletteColors ) {
    		// A value of 1 makes all slices the same size. x index catNum ties the slice to
    		// paletteColors[catNum], which onValueSelected relies on.
    		paletteColorsList.add( new Entry( 1.0f, catNum ) );

    		String categoryLabelText = "";
			for( Category c : cats ) {
				if(  c.getParent() == null && c.getColor() == color ) {
					String catName = c.name;
					// Names over five characters are cut to their first five, e.g. Transport
					// becomes Trans.
					if( catName.length() > 5 ) {
						catName = catName.substring( 0, 5 );
					}
					categoryLabelText += ( categoryLabelText.isEmpty() ? "" : ", " )  + catName;
				}
			}
			paletteNames.add( categoryLabelText );

			++catNum;
    	}
    	PieDataSet paletteDataSet = new PieDataSet( paletteColorsList, "Цвета основных категорий" );
    	paletteDataSet.setSliceSpace( 3f );
    	// Colors are given in the same order as the entries, so slice i is drawn in
    	// paletteColors[i].
    	paletteDataSet.setColors( Category.paletteColors );
    	PieData paletteData = new PieData( paletteNames, paletteDataSet );
    	return paletteData;
    }

    @Override
	protected void onPause() {
    	// Saves only while a category is still held and its name is not blank. StringUtils.isBlank
    	// is true for null, empty and whitespace-only text, so a new category left unnamed is not
    	// stored.
    	if( category != null && !StringUtils.isBlank( category.name ) ) {
	        category.saveToDB();
    	}
		super.onPause();
    }
}

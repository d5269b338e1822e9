package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brarorex.app.R;
import com.brarorex.app.analysis.ExpendituresCategoryStructureFragment;
import com.brarorex.math.Category;
import com.brarorex.math.Commodity;
import com.brarorex.math.StoredItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class CategoryTreeAdapter extends ArrayAdapter<CategoryNode>
{
	final ExpendituresCategoryStructureFragment fragment;
	private Context context;
	List itemNodes;
	List rootNodes;
	List visibleNodes;

	/**
	 * Builds the tree: categories, then commodities, then items. Items with no commodity go under
	 * their category by name, or at the root.
	 */
	public CategoryTreeAdapter(ExpendituresCategoryStructureFragment expendituresCategoryStructureFragment, Context context)
	{
		super(expendituresCategoryStructureFragment.getActivity(), R.layout.account_structure_item);
		itemNodes = new ArrayList();
		rootNodes = new ArrayList();
		visibleNodes = new ArrayList();
		fragment = expendituresCategoryStructureFragment;
		this.context = context;
		CategoryNode categorynode1;
		for(Iterator iterator = StoredItem.getItemsWithProduct(null).iterator(); iterator.hasNext(); itemNodes.add(categorynode1))
		{
			StoredItem storeditem = (StoredItem)iterator.next();
			categorynode1 = new CategoryNode(expendituresCategoryStructureFragment, (byte)0);
			categorynode1.item = storeditem;
		}

		// Maps each category to its group node so commodities and items can find their parent.
		HashMap hashmap = new HashMap();
		for(Iterator iterator1 = Category.getCategories().iterator(); iterator1.hasNext();)
		{
			Category category = (Category)iterator1.next();
			CategoryNode categorynode = new CategoryNode(expendituresCategoryStructureFragment, (byte)0);
			categorynode.item = new StoredItem();
			categorynode.item.mItemName = category.name;
			categorynode.children = new ArrayList();
			rootNodes.add(categorynode);
			hashmap.put(category, categorynode);
		}

		// Keyed by commodity name, so all items of one commodity share one group node.
		HashMap hashmap1 = new HashMap();
		for(Iterator iterator2 = itemNodes.iterator(); iterator2.hasNext();)
		{
			CategoryNode categorynode4 = (CategoryNode)iterator2.next();
			Commodity commodity = Commodity.deriveCategorizedProductByReceiptItemName(categorynode4.item.mItemName);
			if(commodity != null)
			{
				CategoryNode categorynode2 = (CategoryNode)hashmap1.get(commodity.commodityName);
				if(categorynode2 == null)
				{
					categorynode2 = new CategoryNode(expendituresCategoryStructureFragment, (byte)0);
					categorynode2.item = new StoredItem();
					categorynode2.item.mItemName = commodity.commodityName;
					categorynode2.children = new ArrayList();
					hashmap1.put(commodity.commodityName, categorynode2);
					Category category1 = commodity.getCategory();
					if(category1 != null)
					{
						// The commodity's category must be one of Category.getCategories(), or
						// this lookup gives null.
						CategoryNode categorynode5 = (CategoryNode)hashmap.get(category1);
						categorynode5.children.add(categorynode2);
					} else
					{
						rootNodes.add(categorynode2);
					}
				}
				categorynode2.children.add(categorynode4);
				continue;
			}
			CategoryNode categorynode3 = null;
			if(categorynode4.item.categoryName != null)
			{
				Category category2 = Category.getCategory(categorynode4.item.categoryName);
				categorynode3 = (CategoryNode)hashmap.get(category2);
			}
			if(categorynode3 != null)
			{
				categorynode3.children.add(categorynode4);
				continue;
			} else
			{
				rootNodes.add(categorynode4);
			}
		}

		// assignDepth also sums costs upward, and sorting uses those sums, so it must run first.
		// pruneEmpty checks only top-level nodes. Commodity nodes always hold at least one item.
		assignDepth(rootNodes, 0);
		pruneEmpty(rootNodes);
		sortRecursive(rootNodes);
		// Only roots are visible at first, all collapsed.
		visibleNodes.addAll(rootNodes);
		addAll(visibleNodes);
	}

	private static void pruneEmpty(List list)
	{
		// Iterating backward keeps unvisited indices valid while removing.
		for(int i = list.size() - 1; i >= 0; i--)
			if(((CategoryNode)list.get(i)).children != null && ((CategoryNode)list.get(i)).children.isEmpty())
				list.remove(i);

	}

	private void sortRecursive(List list)
	{
		Collections.sort(list, new Comparator() {

			public final int compare(Object obj, Object obj1)
			{
				CategoryNode categorynode = (CategoryNode)obj;
				CategoryNode categorynode1 = (CategoryNode)obj1;
				long l = categorynode.item.mItemCostD100 == null ? 0L : categorynode.item.mItemCostD100.longValue();
				long l1 = categorynode1.item.mItemCostD100 == null ? 0L : categorynode1.item.mItemCostD100.longValue();
				// Descending by cost, so costs 500 and 300 give -200 and 500 comes first. Null
				// cost counts as 0.
				return (int) -(l - l1);
			}

		});
		Iterator iterator = list.iterator();
		do
		{
			if(!iterator.hasNext())
				break;
			CategoryNode categorynode = (CategoryNode)iterator.next();
			if(categorynode.children != null)
				sortRecursive(categorynode.children);
		} while(true);
	}

	// заодно суммирует стоимость дочерних узлов в родительский
	private void assignDepth(List list, int i)
	{
		for(Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			CategoryNode categorynode = (CategoryNode)iterator.next();
			categorynode.depth = i;
			if(categorynode.children != null)
			{
				assignDepth(categorynode.children, i + 1);
				Iterator iterator1 = categorynode.children.iterator();

				while(iterator1.hasNext()) {
					CategoryNode categorynode1 = (CategoryNode)iterator1.next();
					// Children are summed before the parent, so sums pass up every level. Children
					// costing 250 and 150 give 400 to a parent that starts at null.
					categorynode.item.mItemCostD100 = Long.valueOf(
							(categorynode.item.mItemCostD100 == null ? 0L : categorynode.item.mItemCostD100.longValue()) +
							(categorynode1.item.mItemCostD100 == null ? 0L : categorynode1.item.mItemCostD100.longValue()));
				}
			}
		}

	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService("layout_inflater");
			convertView = layoutinflater.inflate(R.layout.account_structure_item, null);
		}
		TextView textview = (TextView)convertView.findViewById(android.R.id.text1);
		String s = "";
		// Three spaces per level, so depth 2 gets six spaces.
		for(int j = 0; j < ((CategoryNode)getItem(position)).depth; j++)
			s = (new StringBuilder(String.valueOf(s))).append("   ").toString();

		textview.setText((new StringBuilder(String.valueOf(s))).append(((CategoryNode)getItem(position)).item.mItemName).toString());
		TextView textview1 = (TextView)convertView.findViewById(android.R.id.text2);
		textview1.setText(((CategoryNode)getItem(position)).item.getCostToPayString(true));
		return convertView;
	}

	public final void toggle(int index)
	{
		CategoryNode categorynode = (CategoryNode)getItem(index);
		if(categorynode.children != null)
		{
			if(!categorynode.expanded)
			{
				// Children go right after their parent. collapse resets their own expanded flags,
				// so only direct children appear.
				visibleNodes.addAll(index + 1, categorynode.children);
				categorynode.expanded = true;
			} else
			{
				collapse(visibleNodes, categorynode);
				categorynode.expanded = false;
			}
			// The adapter contents are rebuilt from visibleNodes after each change.
			clear();
			addAll(visibleNodes);
		}
	}

	/**
	 * Removes all visible descendants, depth first, and resets their expanded flags. Does nothing
	 * unless the node is expanded.
	 */
	private void collapse(List list, CategoryNode categorynode)
	{
		if(categorynode.children != null && categorynode.expanded)
		{
			for(int i = categorynode.children.size() - 1; i >= 0; i--)
			{
				CategoryNode categorynode1 = (CategoryNode)categorynode.children.get(i);
				if(categorynode1.children != null && categorynode1.expanded)
					collapse(list, categorynode1);
				categorynode1.expanded = false;
				list.remove(categorynode1);
			}

		}
	}
}

/*
 * Builds a purchase tree from stored items and categories and shows it as a flat, expandable list.
 * The constructor makes a leaf per item, a root per category and commodity nodes on demand, and
 * files each item under a commodity, a category or the root. It then sums costs upward, drops
 * empty roots and sorts each level by cost, descending. toggle() splices children into or out of
 * visibleNodes and reloads the adapter from that list, so adapter positions match visibleNodes
 * indices.
 */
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
	/**
	 * Rows currently shown, in display order: the roots plus the children of each expanded node,
	 * placed right after their parent.
	 */
	List visibleNodes;

	public CategoryTreeAdapter(ExpendituresCategoryStructureFragment expendituresCategoryStructureFragment, Context context)
	{
		super(expendituresCategoryStructureFragment.getActivity(), R.layout.account_structure_item);
		itemNodes = new ArrayList();
		rootNodes = new ArrayList();
		visibleNodes = new ArrayList();
		fragment = expendituresCategoryStructureFragment;
		this.context = context;
		CategoryNode node;
		for(Iterator iterator = StoredItem.getItemsWithProduct(null).iterator(); iterator.hasNext(); itemNodes.add(node))
		{
			StoredItem storedItem = (StoredItem)iterator.next();
			node = new CategoryNode(expendituresCategoryStructureFragment, (byte)0);
			node.item = storedItem;
		}

		HashMap categoryNodes = new HashMap();
		for(Iterator iterator1 = Category.getCategories().iterator(); iterator1.hasNext();)
		{
			Category category = (Category)iterator1.next();
			CategoryNode categoryNode = new CategoryNode(expendituresCategoryStructureFragment, (byte)0);
			categoryNode.item = new StoredItem();
			categoryNode.item.mItemName = category.name;
			categoryNode.children = new ArrayList();
			rootNodes.add(categoryNode);
			categoryNodes.put(category, categoryNode);
		}

		// Commodity nodes keyed by commodity name, so items that derive the same commodity share
		// one node, created on first use and attached to a parent only then.
		HashMap commodityNodes = new HashMap();
		for(Iterator iterator2 = itemNodes.iterator(); iterator2.hasNext();)
		{
			CategoryNode itemNode = (CategoryNode)iterator2.next();
			Commodity commodity = Commodity.deriveCategorizedProductByReceiptItemName(itemNode.item.mItemName);
			if(commodity != null)
			{
				CategoryNode commodityNode = (CategoryNode)commodityNodes.get(commodity.commodityName);
				if(commodityNode == null)
				{
					commodityNode = new CategoryNode(expendituresCategoryStructureFragment, (byte)0);
					commodityNode.item = new StoredItem();
					commodityNode.item.mItemName = commodity.commodityName;
					commodityNode.children = new ArrayList();
					commodityNodes.put(commodity.commodityName, commodityNode);
					Category commodityCategory = commodity.getCategory();
					if(commodityCategory != null)
					{
						CategoryNode parentNode = (CategoryNode)categoryNodes.get(commodityCategory);
						parentNode.children.add(commodityNode);
					} else
					{
						rootNodes.add(commodityNode);
					}
				}
				commodityNode.children.add(itemNode);
				continue;
			}
			// With no commodity match, the item goes under the category named in its own
			// categoryName, or at the root when it has none or that name maps to no node.
			CategoryNode itemCategoryNode = null;
			if(itemNode.item.categoryName != null)
			{
				Category itemCategory = Category.getCategory(itemNode.item.categoryName);
				itemCategoryNode = (CategoryNode)categoryNodes.get(itemCategory);
			}
			if(itemCategoryNode != null)
			{
				itemCategoryNode.children.add(itemNode);
				continue;
			} else
			{
				rootNodes.add(itemNode);
			}
		}

		// Costs are summed before sorting because the sort compares summed cost; empty roots are
		// dropped after depths are set.
		assignDepth(rootNodes, 0);
		pruneEmpty(rootNodes);
		sortRecursive(rootNodes);
		visibleNodes.addAll(rootNodes);
		addAll(visibleNodes);
	}

	/**
	 * Removes nodes whose child list exists but is empty, such as a category with no items; leaves
	 * with null children stay. The top level suffices because category nodes sit only at the root
	 * and each commodity node gets an item when created.
	 */
	private static void pruneEmpty(List list)
	{
		for(int i = list.size() - 1; i >= 0; i--)
			if(((CategoryNode)list.get(i)).children != null && ((CategoryNode)list.get(i)).children.isEmpty())
				list.remove(i);

	}

	private void sortRecursive(List list)
	{
		Collections.sort(list, new Comparator() {

			public final int compare(Object lhs, Object rhs)
			{
				CategoryNode node = (CategoryNode)lhs;
				CategoryNode other = (CategoryNode)rhs;
				long cost = node.item.mItemCostD100 == null ? 0L : node.item.mItemCostD100.longValue();
				long otherCost = other.item.mItemCostD100 == null ? 0L : other.item.mItemCostD100.longValue();
				// Descending by cost in hundredths, null as 0: costs 500 and 300 give -200, so the
				// 500 node comes first.
				return (int) -(cost - otherCost);
			}

		});
		Iterator iterator = list.iterator();
		do
		{
			if(!iterator.hasNext())
				break;
			CategoryNode node = (CategoryNode)iterator.next();
			if(node.children != null)
				sortRecursive(node.children);
		} while(true);
	}

	// заодно суммирует стоимость дочерних узлов в родительский
	private void assignDepth(List list, int i)
	{
		for(Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			CategoryNode node = (CategoryNode)iterator.next();
			node.depth = i;
			if(node.children != null)
			{
				// Children are summed first, so a group's total covers its whole subtree: items of
				// 150 and 250 give their commodity 400, which then adds into its category. The sum
				// adds onto any existing cost, so this runs once per tree.
				assignDepth(node.children, i + 1);
				Iterator iterator1 = node.children.iterator();

				while(iterator1.hasNext()) {
					CategoryNode child = (CategoryNode)iterator1.next();
					node.item.mItemCostD100 = Long.valueOf(
							(node.item.mItemCostD100 == null ? 0L : node.item.mItemCostD100.longValue()) +
							(child.item.mItemCostD100 == null ? 0L : child.item.mItemCostD100.longValue()));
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
		// Three spaces per level, so a depth-2 item gets six spaces before its name.
		for(int j = 0; j < getItem(position).depth; j++)
			s = (new StringBuilder(String.valueOf(s))).append("   ").toString();

		textview.setText((new StringBuilder(String.valueOf(s))).append(getItem(position).item.mItemName).toString());
		TextView textview1 = (TextView)convertView.findViewById(android.R.id.text2);
		textview1.setText(getItem(position).item.getCostToPayString(true));
		return convertView;
	}

	public final void toggle(int index)
	{
		CategoryNode node = getItem(index);
		if(node.children != null)
		{
			if(!node.expanded)
			{
				// Only direct children are inserted; collapse() left them collapsed, so deeper
				// levels stay hidden until toggled.
				visibleNodes.addAll(index + 1, node.children);
				node.expanded = true;
			} else
			{
				// collapse() runs before the flag is cleared because it does nothing for a node
				// not marked expanded.
				collapse(visibleNodes, node);
				node.expanded = false;
			}
			clear();
			addAll(visibleNodes);
		}
	}

	private void collapse(List list, CategoryNode node)
	{
		if(node.children != null && node.expanded)
		{
			// Walks children from last to first, removing each expanded child's subtree before the
			// child and resetting its flag, so re-expanding a parent shows its children collapsed.
			for(int i = node.children.size() - 1; i >= 0; i--)
			{
				CategoryNode child = (CategoryNode)node.children.get(i);
				if(child.children != null && child.expanded)
					collapse(list, child);
				child.expanded = false;
				list.remove(child);
			}

		}
	}
}

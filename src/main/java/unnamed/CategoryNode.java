/*
 * Holds one row of the purchase tree: a StoredItem supplying name and cost, an optional child list
 * that marks a group, and the row's depth and expanded state.
 */
package unnamed;

import com.brarorex.app.analysis.ExpendituresCategoryStructureFragment;
import com.brarorex.math.StoredItem;

import java.util.List;

/**
 * Узел в дереве покупок
 */
public final class CategoryNode
{
	final ExpendituresCategoryStructureFragment fragment;
	StoredItem item;
	List children;
	boolean expanded;
	int depth;

	private CategoryNode(ExpendituresCategoryStructureFragment fragment)
	{
		this.fragment = fragment;
		expanded = false;
		depth = 0;
	}

	CategoryNode(ExpendituresCategoryStructureFragment fragment, byte marker)
	{
		this(fragment);
	}
}

/*
 * Wraps a category id for a spinner entry and looks up its label and sort order in Category by
 * that id. A null id and the id -1 stand for two special choices with fixed labels rather than
 * real categories.
 */
package unnamed;

import com.brarorex.app.EditCommodityActivity;
import com.brarorex.math.Category;

public final class CategoryItem implements Comparable {
    final EditCommodityActivity activity;
    Long categoryId;

    CategoryItem(EditCommodityActivity activity, Long id) {
        this.activity = activity;
        this.categoryId = id;
    }

    @Override
    public final String toString() {
        return categoryId == null ? "(не словарное)" :
                categoryId == -1 ? "(категории нет)" : Category.getCategoryById(categoryId).name;
    }

    @Override
    public final int compareTo(Object o) {
        CategoryItem that = (CategoryItem)o;
        Category category1 = Category.getCategoryById(this.categoryId);
        Category category2 = Category.getCategoryById(that.categoryId);
        // Items whose category or name cannot be found compare as equal (0); otherwise names are
        // compared ignoring case.
        return category1 == null || category1.name == null || category2 == null
                ? 0
                : category1.name.compareToIgnoreCase(category2.name);
    }
}

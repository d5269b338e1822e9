/*
 * Base of the per-table selection builders. Each subclass supplies uri() and adds typed filter
 * methods that call the protected add helpers, and the fluent methods return the subclass type so
 * calls can be chained. Filters build up one selection string and a parallel argument list whose
 * order matches the ? placeholders, and sel() and args() hand both to ContentResolver query,
 * update or delete. Grouping comes from openParen and closeParen, which the caller must balance.
 */
package com.brarorex.app.db.base;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds a WHERE clause and its arguments. Several values of one filter are joined by OR, a null
 * value tests IS NULL, a Date is compared as its epoch milliseconds and a Boolean as 1/0.
 * Consecutive filters are joined by AND unless or() is called between them.
 */
public abstract class AbstractSelection<T extends AbstractSelection<T>> {
    private static final String EQ = "=?";
    private static final String PAREN_OPEN = "(";
    private static final String PAREN_CLOSE = ")";
    private static final String AND = " AND ";
    private static final String OR = " OR ";
    private static final String IS_NULL = " IS NULL";
    private static final String IS_NOT_NULL = " IS NOT NULL";
    private static final String IN = " IN (";
    private static final String NOT_IN = " NOT IN (";
    private static final String COMMA = ",";
    private static final String GT = ">?";
    private static final String LT = "<?";
    private static final String GT_EQ = ">=?";
    private static final String LT_EQ = "<=?";
    private static final String NOT_EQ = "<>?";
    private static final String LIKE = " LIKE ?";

    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>(5);

    public abstract Uri uri();

    /**
     * Puts AND before a new filter unless it is the first one or directly follows an opening
     * parenthesis or an explicit and()/or(). For example, id(1, 2) followed by alias("a") gives
     * "seller_alias._id IN (?,?) AND alias=?".
     */
    private void addJoin() {
        int len = mSelection.length();
        if (len == 0 || mSelection.charAt(len - 1) == '(' || mSelection.toString().endsWith(OR)
                || mSelection.toString().endsWith(AND)) return;
        mSelection.append(AND);
    }

    protected void addEquals(String column, Object[] value) {
        addList(column, value, IS_NULL, EQ, IN);
    }

    protected void addNotEquals(String column, Object[] value) {
        addList(column, value, IS_NOT_NULL, NOT_EQ, NOT_IN);
    }

    /**
     * Picks the form by the number of values: a null array or a single null value gives the null
     * test, two or more values give the list form with one ? per value, and a single value gives
     * the single comparison.
     */
    private void addList(String column, Object[] value, String nullTest, String single, String list) {
        addJoin();
        mSelection.append(column);
        if (value == null) {
            mSelection.append(nullTest);
        } else if (value.length > 1) {
            mSelection.append(list);
            for (int i = 0; i < value.length; i++) {
                mSelection.append(i > 0 ? ",?" : "?");
                mSelectionArgs.add(valueOf(value[i]));
            }
            mSelection.append(PAREN_CLOSE);
        } else if (value.length == 1 && value[0] == null) {
            mSelection.append(nullTest);
        } else {
            mSelection.append(single);
            mSelectionArgs.add(value.length == 0 ? null : valueOf(value[0]));
        }
    }

    /**
     * Wraps the alternatives in parentheses so their ORs do not mix with the surrounding ANDs; the
     * values are used as patterns exactly as given, so the caller supplies any % wildcards.
     */
    protected void addLike(String column, String[] values) {
        addJoin();
        mSelection.append(PAREN_OPEN);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) mSelection.append(OR);
            mSelection.append(column).append(LIKE);
            mSelectionArgs.add(values[i]);
        }
        mSelection.append(PAREN_CLOSE);
    }

    protected void addGreaterThan(String column, Object value) { addCompare(column, GT, value); }
    protected void addGreaterThanOrEquals(String column, Object value) { addCompare(column, GT_EQ, value); }
    protected void addLessThan(String column, Object value) { addCompare(column, LT, value); }
    protected void addLessThanOrEquals(String column, Object value) { addCompare(column, LT_EQ, value); }

    private void addCompare(String column, String op, Object value) {
        addJoin();
        mSelection.append(column).append(op);
        mSelectionArgs.add(valueOf(value));
    }

    /**
     * Turns a value into its argument text: a Date becomes epoch milliseconds, a Boolean becomes 1
     * or 0, an enum becomes its ordinal, and anything else goes through String.valueOf.
     */
    private static String valueOf(Object obj) {
        if (obj instanceof Date) return String.valueOf(((Date) obj).getTime());
        if (obj instanceof Boolean) return (Boolean) obj ? "1" : "0";
        if (obj instanceof Enum) return String.valueOf(((Enum<?>) obj).ordinal());
        return String.valueOf(obj);
    }

    /**
     * Boxes primitive id arrays so they can pass through the Object[] helpers.
     */
    protected Object[] toObjectArray(int... array) {
        Object[] res = new Object[array.length];
        for (int i = 0; i < array.length; i++) res[i] = array[i];
        return res;
    }

    protected Object[] toObjectArray(long... array) {
        Object[] res = new Object[array.length];
        for (int i = 0; i < array.length; i++) res[i] = array[i];
        return res;
    }

    protected Object[] toObjectArray(Boolean value) {
        return new Object[] { value };
    }

    /**
     * Joins like a filter does, so a group placed after another filter gets AND unless or() came
     * first.
     */
    @SuppressWarnings("unchecked")
    public T openParen() {
        addJoin();
        mSelection.append(PAREN_OPEN);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T closeParen() {
        mSelection.append(PAREN_CLOSE);
        return (T) this;
    }

    /**
     * Appends the operator unconditionally; the next filter's addJoin sees the trailing operator
     * and adds none of its own.
     */
    @SuppressWarnings("unchecked")
    public T and() {
        mSelection.append(AND);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T or() {
        mSelection.append(OR);
        return (T) this;
    }

    /**
     * The selection, or null when no filter was added.
     */
    public String sel() {
        // Null rather than an empty string, so the resolver receives no WHERE clause at all.
        return mSelection.length() == 0 ? null : mSelection.toString();
    }

    public String[] args() {
        // Null when no filter took an argument, for example after only IS NULL tests.
        return mSelectionArgs.isEmpty() ? null : mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    /**
     * Deletes the rows this selection matches; with no filters, both sel() and args() are null.
     */
    public int delete(ContentResolver contentResolver) {
        return contentResolver.delete(uri(), sel(), args());
    }
}

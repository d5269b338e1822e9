package unnamed;

public final class ReceiptTextFields {
    public String title;
    public String subtitle;
    public String note;
    public String code;
    /** The provider's query parts: table, tables with joins, default order and selection. */
    public String tableName;
    public String tablesWithJoins;
    public String orderBy;
    public String selection;

    public ReceiptTextFields() {}

    /**
     * The marker is ignored, and all fields start null.
     */
    public ReceiptTextFields(byte marker) {
        this();
    }
}

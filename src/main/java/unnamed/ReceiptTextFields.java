package unnamed;

public final class ReceiptTextFields {
    public String title;
    public String subtitle;
    public String note;
    public String code;

    private ReceiptTextFields() {}

    /**
     * The marker is ignored, and all fields start null.
     */
    public ReceiptTextFields(byte marker) {
        this();
    }
}

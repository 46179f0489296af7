package npi.sdk.barcode.zxing.pdf417;

/**
 * Stand-in for the printer SDK's PDF417 Dimensions (not served by any registry): only the members
 * this project's files use. The allowed column and row ranges of a PDF417 symbol, handed on to the
 * served zxing library's com.google.zxing.pdf417.encoder.Dimensions by {@link PDF417Writer}.
 */
public final class Dimensions {
    private final com.google.zxing.pdf417.encoder.Dimensions zxing;

    public Dimensions(int minCols, int maxCols, int minRows, int maxRows) {
        zxing = new com.google.zxing.pdf417.encoder.Dimensions(minCols, maxCols, minRows, maxRows);
    }

    /** The same ranges as the served library's type. */
    public com.google.zxing.pdf417.encoder.Dimensions toZxing() {
        return zxing;
    }
}

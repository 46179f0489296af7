package npi.sdk.barcode.zxing.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the printer SDK's PDF417Writer (not served by any registry): only the members this
 * project's files use. Hands the work on to the served zxing library's
 * com.google.zxing.pdf417.PDF417Writer, adding the error correction level given to the
 * constructor (0 to 8; any other value, such as -1, leaves the library's default) and turning a
 * {@link Dimensions} hint into the library's own Dimensions.
 */
public final class PDF417Writer {
    private final int errorLevel;
    private final com.google.zxing.pdf417.PDF417Writer delegate = new com.google.zxing.pdf417.PDF417Writer();

    public PDF417Writer(int errorLevel) {
        this.errorLevel = errorLevel;
    }

    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                            Map<EncodeHintType, ?> hints) throws WriterException {
        Map<EncodeHintType, Object> h = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        if (hints != null) {
            for (Map.Entry<EncodeHintType, ?> e : hints.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Dimensions) {
                    v = ((Dimensions) v).toZxing();
                }
                h.put(e.getKey(), v);
            }
        }
        if (errorLevel >= 0 && errorLevel <= 8) {
            h.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
        }
        return delegate.encode(contents, format, width, height, h);
    }
}

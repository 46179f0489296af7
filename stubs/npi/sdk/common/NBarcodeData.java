package npi.sdk.common;

/**
 * Stand-in for the printer SDK's NBarcodeData (not served by any registry): only the members this
 * project's files use. The settings of one barcode font read from NBarcodeInf.inf.
 *
 * Defaults when the INI leaves a value out. The 2D type 0 (QR) is fixed by the caller's log text;
 * the rest are chosen by this stand-in within the ranges the callers accept: type 0, module width
 * 2, 1D bar height 50 pixels, 2D (PDF417) row height 2, 2D size 3, error level 1, HRI 0 (none),
 * HEX mode 0, rotation 0, CODABAR start and stop 0 ('A'), no file name.
 */
public class NBarcodeData {
    private final boolean flg1DBarcode;
    private final int localID;
    private int type = 0;
    private int width = 2;
    private int height;
    private int hri = 0;
    private int hexMode = 0;
    private int rotate = 0;
    private int startbit = 0;
    private int stopbit = 0;
    private int size = 3;
    private int error = 1;
    private String fileName = null;

    /**
     * @param flg1DBarcode true for a 1D barcode font, false for a 2D one
     * @param localID      the font's number among the 1D or the 2D fonts, counting from 1
     */
    public NBarcodeData(boolean flg1DBarcode, int localID) {
        this.flg1DBarcode = flg1DBarcode;
        this.localID = localID;
        this.height = flg1DBarcode ? 50 : 2;
    }

    public boolean getFlg1DBarcode() { return flg1DBarcode; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public int getHRI() { return hri; }
    public void setHRI(int hri) { this.hri = hri; }

    public int getHexMode() { return hexMode; }
    public void setHexMode(int hexMode) { this.hexMode = hexMode; }

    public int getRotate() { return rotate; }
    public void setRotate(int rotate) { this.rotate = rotate; }

    public int getStartbit() { return startbit; }
    public void setStartbit(int startbit) { this.startbit = startbit; }

    public int getStopbit() { return stopbit; }
    public void setStopbit(int stopbit) { this.stopbit = stopbit; }

    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }

    public int getError() { return error; }
    public void setError(int error) { this.error = error; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    @Override
    public String toString() {
        return (flg1DBarcode ? "1D" : "2D") + " font #" + localID + " type=" + type + " error=" + error;
    }
}

package npi.sdk.device;

/**
 * Stand-in for the printer SDK's NDeviceInfo (not served by any registry): only the members this
 * project's files use. One line of NPrinterInf.inf: printer name, device type (1 USB,
 * 2 Bluetooth, 4 Ethernet) and device name.
 */
public class NDeviceInfo {
    private String printerName;
    private int deviceType;
    private String deviceName;

    public String getPrinterName() { return printerName; }
    public void setPrinterName(String printerName) { this.printerName = printerName; }

    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
}

package npi.sdk;

/**
 * Stand-in for the printer SDK's NCallback (not served by any registry): only the members this
 * project's files use. Receives the outcome of an asynchronous printer operation.
 *
 * The operation codes passed as {@code cmd} by this project's files are: 2 extended information
 * received, 3 print job sent, 4 network scan, 5 open, 6 reset, 7 firmware, 8 TCP port lock,
 * 9 buffer clear, 10 block-send setting, 11 Bluetooth pairing.
 */
public interface NCallback {
    void onFinished(String printerName, int cmd, int status, int user);
}

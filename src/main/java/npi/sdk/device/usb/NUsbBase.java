/*
 * Wraps the system UsbManager and lists attached devices as hex vendor-and-product keys, in the
 * same form NUSBPort.NUSBOpenPort matches against deviceName.
 */
package npi.sdk.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;

import npi.sdk.common.NLogWriter;

public class NUsbBase {
    private Context mContext;
    private UsbManager mManager;
    private HashMap<String, UsbDevice> mDeviceMap;
    private NLogWriter mLog;

    public NUsbBase(Context context,NLogWriter log){
        mContext = context;
        mLog = log;
        mManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Refreshes mDeviceMap from the manager on every call. It returns null, not an empty list,
     * when no device is attached. Two attached devices with the same vendor and product ids
     * produce the same key twice.
     */
    public ArrayList<String> getDeviceKeyArray(){
        ArrayList<String> devList = new ArrayList<String>();
        mDeviceMap = mManager.getDeviceList();
        if((mDeviceMap == null) || (mDeviceMap.size() == 0)) {
            return null;
        }
        for (String sTmp : mDeviceMap.keySet()) {
            UsbDevice mDevice = mDeviceMap.get(sTmp);
            String strDeviceNmTmp = new StringBuilder(Integer.toHexString(mDevice.getVendorId()))
                    .append(Integer.toHexString(mDevice.getProductId()))
                    .toString();
            devList.add(strDeviceNmTmp);
        }
        return devList;
    }

    /**
     * NUSBPort takes this manager in its constructor and uses it to list, open and request
     * permission for devices.
     */
    public UsbManager getManager() {
        return mManager;
    }
}

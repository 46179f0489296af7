/*
 * Receives the result of a USB permission request and keeps it as a three-way value that
 * NUSBPort.NUSBOpenPort polls until it leaves 0.
 */
package npi.sdk.device.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import npi.sdk.common.NLogWriter;

public class NPrmsReceiver extends BroadcastReceiver {
    private Context mContext;
    /**
     * 0 while no answer has arrived, 1 once permission was granted for a device, and -1 on denial.
     * A grant whose intent carries no device leaves it at 0.
     */
    private int mPermission;
    private NLogWriter NLog;

    public NPrmsReceiver(Context context,NLogWriter log){
        mContext = context;
        this.NLog = log;
        mPermission = 0;
    }
    private void MessageBox(String strMsg) {
        Toast.makeText(
                mContext.getApplicationContext(),
                strMsg,
                3000
        ).show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice targetDev;

        if (action.equals("npi.sdk.usb.USB_PERMISSION")) {
            synchronized (this) {
                targetDev = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if(targetDev != null) {
                        mPermission = 1;
                    }
                } else {
                    mPermission = -1;
                }
            }
        }
    }
    /**
     * onReceive writes under the same monitor this method reads under, so the polling thread sees
     * the value set on the thread that delivers the broadcast.
     */
    public synchronized int getPermission(){
        return mPermission;
    }

}

/*
 * Passes temperature sensor values from the platform middleware to registered listeners through
 * one shared instance. getInstance creates it once under a class lock. When the API is
 * initialised, the constructor registers a message stub for the temperature callback id; otherwise
 * the instance comes from the adapter manager. The stub and the register and unregister methods
 * all synchronize on the listener list.
 */
package com.talrarex.unf.sensor.tempsensor;

import android.os.RemoteException;

import com.talrarex.unf.client.API;
import com.talrarex.unf.client.UNFAdapterManager;
import com.talrarex.unf.client.UNF_CB_ID;

import java.util.ArrayList;
import java.util.List;

import xbh.platform.middleware.IXBHMessageListener;

/**
 * Singleton to get temperature sensor data.
 */
public class UNFTemperature {
    private static final String TAG = "XBH-SDK-" + UNFTemperature.class.getSimpleName();
    private static volatile UNFTemperature instance = null;
    /**
     * Listeners are kept in registration order with no duplicates.
     */
    protected List<UNFTempNotifyListener> mTempNotifyListener = new ArrayList<UNFTempNotifyListener>();

    protected UNFTemperature() {
        // Messages with ids other than the temperature value id reach no listener.
        IXBHMessageListener mlistener = new IXBHMessageListener.Stub()
        {
            @Override
            public void notifyMessage(int id, int data1, int data2, int data3, List<String> list_data_str) throws RemoteException {
                switch (id){
                    case UNF_CB_ID.CALLBACK_DEVICE_TEMP_SENSOR_VALUE:
                        // Listeners must not register or unregister from inside the callback,
                        // because that would change the list during the loop.
                        synchronized (mTempNotifyListener) {
                            for (UNFTempNotifyListener listener : mTempNotifyListener) {
                                // Only the first data word reaches listeners, as a raw int with no
                                // conversion here.
                                listener.UNFOnTempChanged(data1);
                            }
                        }
                        break;
                }
            }
        };

        try {
            API.getInstance().registerMiddlewareListener(UNF_CB_ID.CALLBACK_DEVICE_TEMP_SENSOR_VALUE, mlistener);
        }catch (RemoteException e){
            // Registration failure is only printed, so the cached instance stays silent.
            e.printStackTrace();
        }
    }

    public static UNFTemperature getInstance() {
        if (null == instance) {
            synchronized (UNFTemperature.class) {
                if (null == instance) {
                    // The instance chosen on the first call is kept for the whole process.
                    if(API.isApiInit) {
                        instance = new UNFTemperature();
                    }
                    else {
                        instance = UNFAdapterManager.getUNFTemperatureAidl();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * reg for temperature value notify data
     * @param listener
     */
    public void UNFRegisterUNFTempNotifyListener(UNFTempNotifyListener listener) {
        synchronized (mTempNotifyListener) {
            // Removing before adding means registering again moves the listener to the end, and
            // removing an absent listener does nothing.
            mTempNotifyListener.remove(listener);
            mTempNotifyListener.add(listener);
        }
    }

    /**
     * ureg  for temperature value notify data
     * @param listener
     */
    public void UNFUnregisterUNFTempNotifyListener(UNFTempNotifyListener listener) {
        synchronized (mTempNotifyListener) {
            mTempNotifyListener.remove(listener);
        }
    }
}

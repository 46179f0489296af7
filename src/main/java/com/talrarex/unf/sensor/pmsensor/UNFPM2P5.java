/*
 * Passes PM2.5 sensor values from the platform middleware to registered listeners through one
 * lazily created shared instance. When the API is initialised, the constructor registers a message
 * stub for the PM2.5 callback id; otherwise getInstance takes the instance from the adapter
 * manager. The stub walks the listener list while holding that list's lock, and the register and
 * unregister methods take the same lock.
 */
package com.talrarex.unf.sensor.pmsensor;

import android.os.RemoteException;

import com.talrarex.unf.client.API;
import com.talrarex.unf.client.UNFAdapterManager;
import com.talrarex.unf.client.UNF_CB_ID;

import java.util.ArrayList;
import java.util.List;

import xbh.platform.middleware.IXBHMessageListener;

/**
 * Singleton to get PM sensor data.
 */
public class UNFPM2P5 {
    private static final String TAG = "XBH-SDK-" + UNFPM2P5.class.getSimpleName();
    private static volatile UNFPM2P5 instance = null;
    /**
     * Listeners are called in registration order, and each listener appears at most once.
     */
    protected List<UNFPM2P5NotifyListener> mPM2P5NotifyListener = new ArrayList<UNFPM2P5NotifyListener>();

    protected UNFPM2P5() {
        // Messages with any id other than the PM2.5 value id reach no listener.
        IXBHMessageListener mlistener = new IXBHMessageListener.Stub()
        {
            @Override
            public void notifyMessage(int id, int data1, int data2, int data3, List<String> list_data_str) throws RemoteException {
                switch (id){
                    case UNF_CB_ID.CALLBACK_DEVICE_PM2P5_SENSOR_VALUE:
                        // Listeners must not register or unregister from inside the callback,
                        // because that would change the list during the loop.
                        synchronized (mPM2P5NotifyListener) {
                            for (UNFPM2P5NotifyListener listener : mPM2P5NotifyListener) {
                                // Only the first data word is passed on; the second, the third and
                                // the string list are dropped.
                                listener.UNFOnPM2P5Changed(data1);
                            }
                        }
                        break;
                }
            }
        };

        try {
            API.getInstance().registerMiddlewareListener(UNF_CB_ID.CALLBACK_DEVICE_PM2P5_SENSOR_VALUE, mlistener);
        }catch (RemoteException e){
            // A failed registration still leaves a cached instance, which then receives no values.
            e.printStackTrace();
        }
    }

    public static UNFPM2P5 getInstance() {
        if (null == instance) {
            synchronized (UNFPM2P5.class) {
                if (null == instance) {
                    // The choice made on the first call lasts for the whole process, since the
                    // field is never cleared.
                    if(API.isApiInit) {
                        instance = new UNFPM2P5();
                    }
                    else {
                        instance = UNFAdapterManager.getUNFPM2P5Aidl();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * reg for pm2p5 value notify data
     * @param listener
     */
    public void UNFRegisterUNFPM2P5NotifyListener(UNFPM2P5NotifyListener listener) {
        synchronized (mPM2P5NotifyListener) {
            // Removing first means registering again moves the listener to the end instead of
            // duplicating it.
            mPM2P5NotifyListener.remove(listener);
            mPM2P5NotifyListener.add(listener);
        }
    }

    /**
     * ureg  for pm2p5 value notify data
     * @param listener
     */
    public void UNFUnregisterUNFPM2P5NotifyListener(UNFPM2P5NotifyListener listener) {
        synchronized (mPM2P5NotifyListener) {
            mPM2P5NotifyListener.remove(listener);
        }
    }
}

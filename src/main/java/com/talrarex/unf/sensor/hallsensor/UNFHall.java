/*
 * Hands hall sensor events from the platform middleware to listeners in this process, through one
 * shared instance. getInstance builds that instance once. When the API is initialised, the
 * constructor creates a middleware message listener and registers it; otherwise the instance comes
 * from the adapter manager. Incoming messages are switched on their callback id and passed to one
 * of two listener lists. Each list is locked on itself while it is walked, and the register and
 * unregister methods take the same lock.
 */
package com.talrarex.unf.sensor.hallsensor;

import android.os.RemoteException;

import com.talrarex.unf.client.API;
import com.talrarex.unf.client.UNFAdapterManager;
import com.talrarex.unf.client.UNF_CB_ID;

import java.util.ArrayList;
import java.util.List;

import xbh.platform.middleware.IXBHMessageListener;

/**
 * Singleton to get hall sensor data.
 */
public class UNFHall {
    private static final String TAG = "XBH-SDK-" + UNFHall.class.getSimpleName();
    private static volatile UNFHall instance = null;
    /**
     * Value listeners are called in registration order. Registering a listener again moves it to
     * the end of the list instead of adding a second copy.
     */
    protected List<UNFHallNotifyListener> mHallNotifyListener = new ArrayList<UNFHallNotifyListener>();
    /**
     * Detect listeners also keep registration order, but registering one again leaves it where it
     * already is.
     */
    protected List<UNFHallDetectListener> mHallDetectListeners = new ArrayList<UNFHallDetectListener>();

    protected UNFHall() {
        // The stub receives messages from outside the process, so calls can arrive on another
        // thread. That is why every access to the listener lists is synchronized.
        IXBHMessageListener mlistener = new IXBHMessageListener.Stub()
        {
            @Override
            public void notifyMessage(int id, int data1, int data2, int data3, List<String> list_data_str) throws RemoteException {
                switch (id){
                    case UNF_CB_ID.CALLBACK_DEVICE_HALL_SENSOR_VALUE:
                        // A listener must not register or unregister from inside this callback:
                        // the lock is reentrant, so the change would reach the list while the loop
                        // is still iterating it and break the iteration.
                        synchronized (mHallNotifyListener) {
                            for (UNFHallNotifyListener listener : mHallNotifyListener) {
                                listener.UNFOnHallChanged(data1);
                            }
                        }
                        break;
                    case UNF_CB_ID.CALLBACK_DEVICE_HALL_SENSOR_DETECT:
                        synchronized (mHallDetectListeners) {
                            for (UNFHallDetectListener listener : mHallDetectListeners) {
                                // The second data word becomes the boolean argument: only 1 gives
                                // true, and any other value, such as 0 or 2, gives false.
                                listener.UNFOnHallChanged(data1, data2 == 1);
                            }
                        }
                        break;
                }
            }
        };

        try {
            // The stub is registered under the value callback id only.
            API.getInstance().registerMiddlewareListener(UNF_CB_ID.CALLBACK_DEVICE_HALL_SENSOR_VALUE, mlistener);
        }catch (RemoteException e){
            // If registration fails, the instance is still built and cached but gets no events.
            e.printStackTrace();
        }
    }

    public static UNFHall getInstance() {
        // Double-checked locking on the volatile field, so at most one instance is ever assigned.
        if (null == instance) {
            synchronized (UNFHall.class) {
                if (null == instance) {
                    // Whichever branch runs first fixes the instance for the rest of the process,
                    // because it is never reset.
                    if (API.isApiInit) {
                        instance = new UNFHall();
                    }
                    else {
                        instance = UNFAdapterManager.getUNFHallAidl();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * reg  listener for hall notify data.
     * @param listener
     */
    public void UNFRegisterUNFHallNotifyListener(UNFHallNotifyListener listener) {
        synchronized (mHallNotifyListener) {
            // Removing before adding keeps at most one copy of the listener; removing one that is
            // not in the list does nothing.
            mHallNotifyListener.remove(listener);
            mHallNotifyListener.add(listener);
        }
    }

    /**
     * unreg   listener for hall notify data.
     * @param listener
     */
    public void UNFUnregisterUNFHallNotifyListener(UNFHallNotifyListener listener) {
        synchronized (mHallNotifyListener) {
            mHallNotifyListener.remove(listener);
        }
    }

    /**
     * reg listener for hall detect data.
     * @param listener
     */
    public void UNFRegisterUNFHallDetectListener(UNFHallDetectListener listener) {
        synchronized (mHallDetectListeners) {
            // The contains check prevents duplicates without moving an existing entry.
            if (!mHallDetectListeners.contains(listener)) {
                mHallDetectListeners.add(listener);
            }
        }
    }

    /**
     * ureg listener for hall detect data.
     * @param listener
     */
    public void UNFUnregisterUNFHallDetectListener(UNFHallDetectListener listener) {
        synchronized (mHallDetectListeners) {
            mHallDetectListeners.remove(listener);
        }
    }
}

/*
 * Passes presence sensor changes from the platform middleware to registered listeners, and also
 * lets a caller read the sensor state on demand. getInstance creates the one shared instance: a
 * locally built one, whose constructor registers a message stub, when the API is initialised, or
 * otherwise one from the adapter manager. The stub and the register and unregister methods all
 * lock the listener list. The status query is a separate synchronous call through the function
 * API.
 */
package com.talrarex.unf.sensor.presencesensor;

import android.os.RemoteException;

import com.talrarex.unf.client.API;
import com.talrarex.unf.client.UNFAdapterManager;
import com.talrarex.unf.client.UNF_CB_ID;
import com.talrarex.unf.client.UNF_ID;

import java.util.ArrayList;
import java.util.List;

import xbh.platform.middleware.IXBHMessageListener;

/**
 * Singleton to get presence sensor data.
 */
public class UNFPresence {
    private static final String TAG = "XBH-SDK-" + UNFPresence.class.getSimpleName();
    private static volatile UNFPresence instance = null;
    /**
     * Listeners are called in registration order, and each listener is held at most once.
     */
    protected List<UNFPresenceNotifyListener> mPresenceNotifyListener = new ArrayList<UNFPresenceNotifyListener>();

    protected UNFPresence() {
        // The stub only acts on the presence value id; messages with other ids are ignored.
        IXBHMessageListener mlistener = new IXBHMessageListener.Stub()
        {
            @Override
            public void notifyMessage(int id, int data1, int data2, int data3, List<String> list_data_str) throws RemoteException {
                switch (id){
                    case UNF_CB_ID.CALLBACK_DEVICE_PRESENCE_SENSOR_VALUE:
                        // A callback that registers or unregisters a listener would change the
                        // list while it is being looped over.
                        synchronized (mPresenceNotifyListener) {
                            for (UNFPresenceNotifyListener listener : mPresenceNotifyListener) {
                                listener.UNFOnPresenceChanged(data1);
                            }
                        }
                        break;

                }
            }
        };

        try {
            API.getInstance().registerMiddlewareListener(UNF_CB_ID.CALLBACK_DEVICE_PRESENCE_SENSOR_VALUE, mlistener);
        }catch (RemoteException e){
            // After a failed registration the instance is still cached but never notified.
            e.printStackTrace();
        }
    }
    public static UNFPresence getInstance() {
        if (null == instance) {
            synchronized (UNFPresence.class) {
                if (null == instance) {
                    // The branch taken on the first call decides the instance for the life of the
                    // process.
                    if(API.isApiInit) {
                        instance = new UNFPresence();
                    }
                    else {
                        instance = UNFAdapterManager.getUNFPresenceAidl();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * reg for presence changed notify listener
     * @param listener
     */
    public void UNFRegisterUNFPresenceNotifyListener(UNFPresenceNotifyListener listener) {
        synchronized (mPresenceNotifyListener) {
            // Remove then add keeps one copy and moves a listener that registers again to the end.
            mPresenceNotifyListener.remove(listener);
            mPresenceNotifyListener.add(listener);
        }
    }

    /**
     * ureg for presence changed notify listener
     * @param listener
     */
    public void UNFUnregisterUNFPresenceNotifyListener(UNFPresenceNotifyListener listener) {
        synchronized (mPresenceNotifyListener) {
            mPresenceNotifyListener.remove(listener);
        }
    }

    /**
     * get presence sensor status
     * @return  true ---- if presence sensor is available and open,otherwise false
     */
    public boolean UNFGetPresenceSensorStatus(){
        // A false result covers two cases, an absent or closed sensor and a failed remote call,
        // and callers cannot tell which one happened.
        try {
            // 24794: function id for reading the presence sensor state
            return API.getInstance().getFuncAPI().executeFunc_B(24794, UNF_ID.INT_DEF, UNF_ID.INT_DEF, UNF_ID.INT_DEF, UNF_ID.STR_DEF);
        } catch (RemoteException e) {
                e.printStackTrace();
        }
        return  false;
    }
}

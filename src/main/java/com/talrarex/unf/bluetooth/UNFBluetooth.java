/*
 * Wraps Bluetooth operations as calls to the function API. Each method sends a fixed numeric
 * command code to executeFunc_B or executeFunc_S, adding an int argument or an address or name
 * string where it needs one, and returns the result. A RemoteException from the call is printed
 * and replaced by false, an empty string, or nothing for void methods, so callers cannot tell a
 * failed call from a negative answer. The shared object comes from getInstance, which picks its
 * implementation once, on first use.
 */
package com.talrarex.unf.bluetooth;

import android.os.RemoteException;

import com.talrarex.unf.client.API;
import com.talrarex.unf.client.UNFAdapterManager;

public class UNFBluetooth {
    private static final String TAG = "UNFBluetooth";
    /**
     * Volatile so that the double-checked lazy setup in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile UNFBluetooth instance;

    /**
     * Protected, so outside getInstance only subclasses can construct it; the object from
     * UNFAdapterManager is assigned to this field and so must be a UNFBluetooth.
     */
    protected UNFBluetooth() {

    }



    /**
     * On first call, builds a local instance when API.isApiInit is set, otherwise takes the one
     * from UNFAdapterManager. Later calls return the cached object even if isApiInit changes. If
     * the manager returns null, the field stays null and the next call tries again.
     */
    public static UNFBluetooth getInstance() {
        if (instance == null) {
            synchronized (UNFBluetooth.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    if (API.isApiInit) {
                        instance = new UNFBluetooth();
                    } else {
                        instance = UNFAdapterManager.getUNFBluetoothAidl();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * The boolean result of executeFunc_B is discarded here.
     */
    public void openProfileProxy() {

        try {
            API.getInstance().getFuncAPI().executeFunc_B(36865, 0, 0, 0, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void closeProfileProxy() {

        try {
            API.getInstance().getFuncAPI().executeFunc_B(36866, 0, 0, 0, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isSupportBluetooth() {

        try {
            return API.getInstance().getFuncAPI().executeFunc_B(36867, 0, 0, 0, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only when the remote call threw, so false here also stands for failure.
        return false;
    }

    public String getBluetoothName() {

        try {
            return API.getInstance().getFuncAPI().executeFunc_S(36868, 0, 0, 0, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // On a remote failure the caller gets an empty string, which looks the same as an empty
        // name.
        return "";
    }

    public boolean setBluetoothName(String name) {

        try {
            return API.getInstance().getFuncAPI().executeFunc_B(36878, 0, 0, 0, name);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isEnable() {

        try {
            return API.getInstance().getFuncAPI().executeFunc_B(36869, 0, 0, 0, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setEnable(boolean enable) {

        try {
            // The flag travels as 1 or 0 in the first int slot.
            return API.getInstance().getFuncAPI().executeFunc_B(36870, enable ? 1 : 0, 0, 0, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The mode is passed through unchecked as the first int argument, and the result is dropped.
     */
    public void setScanMode(int mode) {

        try {
            API.getInstance().getFuncAPI().executeFunc_B(36871, mode, 0, 0, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The address goes in the string slot with all int arguments zero; the outcome is discarded,
     * so callers get no sign whether pairing started.
     */
    public void startPair(String address) {

        try {
            API.getInstance().getFuncAPI().executeFunc_B(36872, 0, 0, 0, address);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelPair(String address) {

        try {
            API.getInstance().getFuncAPI().executeFunc_B(36873, 0, 0, 0, address);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void connect(String address) {

        try {
            API.getInstance().getFuncAPI().executeFunc_B(36874, 0, 0, 0, address);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike connect, this returns the call's boolean.
     */
    public boolean disconnect(String address) {

        try {
            return API.getInstance().getFuncAPI().executeFunc_B(36875, 0, 0, 0, address);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isConnect(String address) {

        try {
            return API.getInstance().getFuncAPI().executeFunc_B(36876, 0, 0, 0, address);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isHeadSetConnected(String address) {

        try {
            return API.getInstance().getFuncAPI().executeFunc_B(36877, 0, 0, 0, address);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

}

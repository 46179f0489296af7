package com.talrarex.unf.client;

import android.os.RemoteException;

import xbh.platform.middleware.IXBHMessageListener;

/**
 * Stand-in for the display vendor SDK's API (not served by any registry): only the members this
 * project's files use. The vendor's middleware service is not present here: isApiInit stays
 * false, the function calls answer false or "", and registered listeners are kept but never
 * called.
 */
public class API {
    /** Whether the middleware connection was set up; always false here. */
    public static boolean isApiInit = false;

    private static final API INSTANCE = new API();

    private final FuncAPI funcAPI = new FuncAPI();

    private API() {
    }

    public static API getInstance() {
        return INSTANCE;
    }

    public FuncAPI getFuncAPI() {
        return funcAPI;
    }

    /** Registers {@code listener} for middleware messages with callback id {@code id}. */
    public void registerMiddlewareListener(int id, IXBHMessageListener listener) throws RemoteException {
    }

    /** The middleware's numbered function calls. */
    public static class FuncAPI {
        FuncAPI() {
        }

        /** Calls function {@code id}; returns false without the middleware. */
        public boolean executeFunc_B(int id, int arg1, int arg2, int arg3, String str) throws RemoteException {
            return false;
        }

        /** Calls function {@code id}; returns "" without the middleware. */
        public String executeFunc_S(int id, int arg1, int arg2, int arg3, String str) throws RemoteException {
            return "";
        }
    }
}

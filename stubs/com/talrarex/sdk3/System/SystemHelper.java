package com.talrarex.sdk3.System;

/**
 * Stand-in for the display vendor SDK's SystemHelper (not served by any registry): only the
 * members this project's files use. The vendor's system middleware is not present here, so the
 * requests do nothing.
 */
public class SystemHelper {

    public SystemHelper() {
    }

    /** Would switch the display off; does nothing without the middleware. */
    public void powerOff() {
    }

    /** Would turn Wake-on-LAN on or off; does nothing without the middleware. */
    public void setWOLStatus(boolean enable) {
    }
}

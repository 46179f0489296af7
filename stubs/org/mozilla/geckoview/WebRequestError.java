package org.mozilla.geckoview;

import java.security.cert.X509Certificate;

/**
 * Stand-in for GeckoView's WebRequestError (not served by any registry here): only the members this
 * project calls. This stand-in never reports one (it loads nothing); the constant values are its own.
 */
public class WebRequestError {
    public static final int ERROR_CATEGORY_SECURITY = 3;
    public static final int ERROR_SECURITY_BAD_CERT = 50;

    public final int category;
    public final int code;
    /** The server's certificate, when the error concerns one; otherwise null. */
    public final X509Certificate certificate;

    WebRequestError(int code, int category, X509Certificate certificate) {
        this.code = code;
        this.category = category;
        this.certificate = certificate;
    }
}

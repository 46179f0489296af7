package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's AllowOrDeny (not served by any registry here): a navigation delegate's
 * answer to a load request.
 */
public enum AllowOrDeny {
    ALLOW,
    DENY
}

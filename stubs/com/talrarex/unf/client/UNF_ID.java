package com.talrarex.unf.client;

/**
 * Stand-in for the display vendor SDK's UNF_ID (not served by any registry): only the members this
 * project's files use. The "no value" arguments of the middleware function calls. No call site
 * fixes them; this stand-in uses 0 and null, the literals the other calls pass in those places.
 */
public class UNF_ID {
    public static final int INT_DEF = 0;
    public static final String STR_DEF = null;
}

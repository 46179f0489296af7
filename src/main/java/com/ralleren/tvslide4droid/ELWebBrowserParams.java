/*
 * Carries web browser settings for a playlist: a whitelist database, a blacklist database and an
 * optional inactivity delay. When the view is prepared, it joins the "url" field of each database
 * into a comma-separated host list. It then publishes both lists, and the delay if set, into
 * global TVPrefs fields. Files used by either database also count as protected.
 */
package com.ralleren.tvslide4droid;

public class ELWebBrowserParams extends ELBase {
    private static final String TAG = "ELWebBrowserParams";

    ELDataBase whiteList;
    ELDataBase blackList;
    /**
     * Built on the first prepareView and reused; a list that came out empty is rebuilt on the next
     * call.
     */
    private String authHostList   = "";
    private String forbHostList   = "";
    /**
     * -1 means unset, in which case prepareView leaves the global delay unchanged.
     */
    private int inactivityDelay   = -1;

    public ELWebBrowserParams(String filename, ELDataBase whiteList, ELDataBase blackList) {
        super(filename, "", false);
        this.whiteList = whiteList;
        this.blackList = blackList;
        TVLog.i(TAG, "WhiteList: "+(whiteList != null ? whiteList.getFileName(): "none")+
                     " - BlackList: "+(blackList != null ? blackList.getFileName(): "none"));
    }

    /**
     * Returns true whatever the base init returns.
     */
    @Override
    public boolean init(TVPlayList playList) {
        super.init(playList);
        return true;
    }

    @Override
    public boolean isFileProtected(String file) {
        if (super.isFileProtected(file)) {
            return true;
        }
        if (whiteList != null && whiteList.isFileProtected(file)) {
            return true;
        }
        if (blackList != null && blackList.isFileProtected(file)) {
            return true;
        }
        return false;
    }

    public void setInactivityDelay(int delay) {
        inactivityDelay = delay;
        TVLog.i(TAG, "Inactivity Delay: "+inactivityDelay);
    }

    /**
     * Refreshes the database, then reads the "url" field of records 0, 1, 2 and so on, stopping at
     * the first null or empty value. Example: records "a.com", "b.com", "" give "a.com,b.com". A
     * null database gives an empty string.
     */
    public String getHostList(ELDataBase base) {
        String list = "";
        if (base != null) {
            String url;
            base.update();
            int recNo = 0;
            do {
                url = base.getField(recNo++,"url");

                if (url != null && !url.isEmpty()) {
                    if (list.length() > 0) {
                        list += ",";
                    }
                    list += url;
                } else {
                    url = null;
                }
            } while (url != null);
        }
        return list;
    }

    /**
     * Global settings change only when the base preparation succeeds; otherwise this returns false
     * and nothing is published.
     */
    @Override
    public boolean prepareView(TVPlayList playList) {
        if (super.prepareView(playList)) {
            if (authHostList.isEmpty()) {
                authHostList = getHostList(whiteList);
                TVLog.i(TAG, "WhiteList: "+authHostList);
            }
            if (forbHostList.isEmpty()) {
                forbHostList = getHostList(blackList);
                TVLog.i(TAG, "BlackList: "+forbHostList);
            }

            TVPrefs.authorizedHosts = authHostList;
            TVPrefs.forbiddenHosts = forbHostList;
            if (inactivityDelay >= 0) {
                TVPrefs.webInactivityDelay = inactivityDelay;
            }

            return true;
        }
        return false;
    }

}

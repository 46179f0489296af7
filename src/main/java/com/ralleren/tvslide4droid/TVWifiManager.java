/*
 * Turns Wi-Fi on, watches connectivity, scan and supplicant broadcasts, and reports them through
 * one static callback. It also joins an access point chosen from scan results.
 * registerWifiScanReceiver must run first, because it sets the shared WifiManager and application
 * context that connect, scan, getWifiConnectionName and isConnected need. scan starts a platform
 * scan and shows a progress dialog; the scan broadcast later reaches scanSuccess or scanFailure,
 * which remove that dialog, and a successful scan is cut to one entry per SSID, sorted strongest
 * first and handed to onScanSuccess. All state is static, so every caller shares one manager, one
 * callback and one result list.
 */
package com.ralleren.tvslide4droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.Comparator;
import java.util.List;

public class TVWifiManager {

    private static final String TAG = "TVWifiManager";
    /**
     * Key for the progress dialog, shared by scan and the two scan handlers so that the handlers
     * close the same dialog that scan opened.
     */
    private static final String WifiProgressID = "TVWifiManager";

    /**
     * The receivers call this back on the main thread, because they are registered without a
     * handler; onStatus gets the SupplicantState name and onWifiConnected gets the SSID without
     * quotes.
     */
    public interface wifiCallBack {
        void onScanSuccess(List<ScanResult> results);
        void onWifiConnected(String name);
        void onWifiDisconnected();
        void onStatus(String status);
    }

    /**
     * The single listener for every receiver; it stays null until setWifiCallBack is called, and
     * each event is dropped while it is null.
     */
    private static wifiCallBack wifiCallBack = null;
    private static Context applicationContext = null;
    private static Context activityContext = null;
    /**
     * Null until registerWifiScanReceiver succeeds; while it is null, connect and scan return
     * false and getWifiConnectionName returns an empty name.
     */
    static WifiManager wifiManager = null;
    /**
     * Last deduplicated scan list, set by scanSuccess; null before the first successful scan.
     */
    static List<ScanResult> results;

    /**
     * Returns true when Wi-Fi is managed. The first call, or the first call after a failed enable,
     * creates the manager, turns Wi-Fi on and registers three receivers on the application context
     * rather than on the passed context. Later calls register nothing and only push the current
     * SSID to the callback when there is one.
     */
    public static boolean registerWifiScanReceiver(Context context) {
        activityContext = context;
        applicationContext = activityContext.getApplicationContext();
        if (wifiManager == null) {
            wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            // setWifiEnabled returns false when the request is refused; the else branch then
            // clears wifiManager, so no receivers exist and the next call tries again.
            if(wifiManager.setWifiEnabled(true)) {
                //Listen for connection changes
                BroadcastReceiver wifiConnectionReceiver = new BroadcastReceiver() {
                    private static final String TAG = "TVWifiManager/wifiConnectionReceiver";

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Only the active network is checked; any other type, or no network, is
                        // reported as disconnected.
                        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                        if(mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
                            String name = getWifiConnectionName();
                            TVLog.i(TAG, "Have Wifi Connection: "+name);
                            if (wifiCallBack != null) {
                                wifiCallBack.onWifiConnected(name);
                            }
                        } else {
                            TVLog.i(TAG, "Don't have Wifi Connection");
                            if (wifiCallBack != null) {
                                wifiCallBack.onWifiDisconnected();
                            }
                        }
                    }
                };

                IntentFilter netFilter = new IntentFilter();
                netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                applicationContext.registerReceiver(wifiConnectionReceiver, netFilter);

                //Listen for Wifi scan results
                BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
                    private static final String TAG = "TVWifiManager/wifiScanReceiver";

                    @Override
                    public void onReceive(Context c, Intent intent) {
                        // EXTRA_RESULTS_UPDATED is false when the platform returned old results,
                        // for example after a throttled scan; that case only closes the dialog.
                        boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                        if (success) {
                            scanSuccess();
                        } else {
                            // failure
                            scanFailure();
                        }
                    }
                };
                IntentFilter intentFilterScan = new IntentFilter();
                intentFilterScan.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                applicationContext.registerReceiver(wifiScanReceiver, intentFilterScan);

                //Listen for Wifi status
                BroadcastReceiver wifiStatusReceiver = new BroadcastReceiver() {
                    private static final String TAG = "TVWifiManager/wifiStatusReceiver";

                    @Override
                    public void onReceive(Context c, Intent intent) {
                        TVLog.i(TAG, intent.getAction());
                        // WIFI_STATE_CHANGED_ACTION is delivered here too but is only logged; only
                        // supplicant transitions reach onStatus.
                        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                            boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                            SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                            if (newState != null) {
                                String stateName = newState.toString();
                                TVLog.i(TAG, stateName);
                                if (wifiCallBack != null) {
                                    wifiCallBack.onStatus(stateName);
                                }
                            } else
                                TVLog.w(TAG, "Unable to get state");
                        }
                    }
                };
                IntentFilter wifiFilter = new IntentFilter();
                wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

                applicationContext.registerReceiver(wifiStatusReceiver, wifiFilter);

                TVLog.i(TAG, "Wifi receiver registered and ready");
            } else {
                TVLog.w(TAG, "Failed to enable WIFI");
                wifiManager = null;
            }
        } else {
            String name = getWifiConnectionName();
            // An empty name means there is nothing to report, so no event is sent; this path never
            // sends a disconnect.
            if (!name.isEmpty()) {
                TVLog.i(TAG, "Have Wifi Connection: "+name);
                if (wifiCallBack != null) {
                    wifiCallBack.onWifiConnected(name);
                }
            }
        }
        return wifiManager != null;
    }

    public static void setWifiCallBack(wifiCallBack lWifiCallBack) {
        TVWifiManager.wifiCallBack = lWifiCallBack;
    }


    //Connect to an Access Point
    public static boolean connect(ScanResult result, String encryptedPassword) {
        if (wifiManager != null) {
            TVLog.i(TAG, "Trying to connect to " + result.SSID);

            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + result.SSID + "\"";   // Please note the quotes. String must be in quotes
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.priority = 40;
            String password = "";
            // An empty encrypted password stays empty, as open networks need; anything else goes
            // through TVRSA.decrypt.
            if (!encryptedPassword.isEmpty()) {
                password = TVRSA.decrypt(encryptedPassword);
            }
            // WPA is tested before WEP, so a capabilities string such as [WPA2-PSK-CCMP][ESS]
            // takes this branch because WPA2 contains WPA; anything with neither marker is set up
            // as an open network.
            if (result.capabilities.toUpperCase().contains("WPA")) {
                TVLog.i(TAG, "Configuring WPA");
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                // The passphrase is quoted so the platform reads it as ASCII text rather than as a
                // hex key.
                conf.preSharedKey = "\""+password+"\"";
            } else if (result.capabilities.toUpperCase().contains("WEP")) {
                TVLog.i(TAG, "Configuring WEP");
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                // A password of 10, 26 or 58 hex digits is passed raw as a hex WEP key, for example
                // A1B2C3D4E5. Anything else, including an empty password, is quoted as an ASCII
                // key.
                if (password.matches("^([0-9a-fA-F]{10}|[0-9a-fA-F]{26}|[0-9a-fA-F]{58})$")) {
                    conf.wepKeys[0] = password;
                } else {
                    conf.wepKeys[0] = "\"".concat(password).concat("\"");
                }
                conf.wepTxKeyIndex = 0;
            } else {
                TVLog.i(TAG, "Configuring OPEN network");
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedAuthAlgorithms.clear();
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }
            // addNetwork returns -1 on failure. Disconnecting first, and enabling with true so
            // that other configured networks are disabled, makes reconnect go to this network.
            int netId = wifiManager.addNetwork(conf);
            if (netId >= 0) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                if (wifiManager.reconnect()) {
                    TVLog.i(TAG, "Connecting to " + result.SSID);
                    return true;
                } else {
                    TVLog.w(TAG, "Failed to connect to " + result.SSID);
                }
            } else {
                TVLog.w(TAG, "Failed to add wifi network");
            }
        }
        return false;
    }

    /**
     * Returns the current SSID without the quotes the platform puts around it, so "Home" becomes
     * Home; before registration it returns an empty string. Each quote is stripped on its own, so
     * an SSID with only one quote loses just that one.
     */
    public static String getWifiConnectionName() {
        String name = "";
        if (wifiManager != null) {
            name = wifiManager.getConnectionInfo().getSSID();
            if (name.startsWith("\"")) {
                name = name.substring(1);
            }
            if (name.endsWith("\"")) {
                name = name.substring(0, name.length()-1);
            }
        }
        return name;
    }

    /**
     * Returns 0 to 3 from calculateSignalLevel when on Wi-Fi with a usable RSSI. Returns -2 when
     * TVUtils.getNetworkType reports a connection other than Wi-Fi. Returns -1 otherwise, which
     * includes Wi-Fi with no manager or an RSSI of -127 or lower.
     */
    public static int getWifiSignalLevel() {
        int level = -1;
        int connection = TVUtils.getNetworkType();
        if (connection == 2) { //Wifi connection
            if (wifiManager != null) {
                int rssi = wifiManager.getConnectionInfo().getRssi();
                if (rssi > -127) { //-127 and below is treated as invalid
                    level = WifiManager.calculateSignalLevel(rssi, 4);
                }
            }
        } else if (connection != -1) { //Connected, but not over Wifi
            level = -2;
        }
        return level;
    }

    //Scan for Access Points
    public static boolean scan() {
        if (wifiManager != null) {
            if (wifiManager.startScan()) {
                TVUtils.displayProgressDialog("Scan WIFI...", WifiProgressID);
                return true;
            } else {
                TVLog.w(TAG, "Scan start failed");
            }
        }
        return false;
    }


    /**
     * Uses applicationContext, which only registerWifiScanReceiver sets, so that call must come
     * first. Unlike the connectivity receiver, this checks the Wi-Fi network itself and not
     * whether it is the active one.
     */
    public static boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mWifi.isConnected());
    }

    public static List<ScanResult> getResults() {
        return results;
    }

    /**
     * Reached only from the scan receiver, which exists only after registration, so wifiManager is
     * set here.
     */
    private static void scanSuccess() {
        TVUtils.removeProgressDialog(WifiProgressID);
        results = wifiManager.getScanResults();
        TVLog.i(TAG, "Scan success, "+results.size()+" result(s)");

        //Eliminate duplicates keep the strongest
        for (int i = 0; i < results.size(); i++) {
            ScanResult in1 = results.get(i);
            for (int k = 0; k < i; k++) {
                ScanResult in2 = results.get(k);
                if (in2.SSID.equals(in1.SSID)) {
                    if (in1.level >= in2.level) {
                        results.remove(k);
                    } else {
                        results.remove(i);
                    }
                    i--;
                    break;
                }
            }
        }

        // List.sort exists only from API 24; on older versions the list stays in scan order after
        // deduplication, so callers there can't rely on strength order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Sort by connection strength
            results.sort(new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult o1, ScanResult o2) {
                    // Sorts by level in descending order, so an entry at -40 comes before one at
                    // -70.
                    if (o1.level > o2.level) {
                        return -1;
                    } else {
                        if (o1.level == o2.level) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                }
            });
        }

        if (wifiCallBack != null) {
            wifiCallBack.onScanSuccess(results);
        }
    }


    private static void scanFailure() {
        TVUtils.removeProgressDialog(WifiProgressID);
    }

}

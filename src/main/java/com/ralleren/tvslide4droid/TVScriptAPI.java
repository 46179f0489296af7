/*
 * Exposes the app's device, display, page, container, media, network, Wi-Fi, serial, messaging,
 * room-booking, database, dialog and date functions to Rhino scripts as a host object whose
 * @JSFunction methods become script-callable functions. The script engine instance arrives through
 * the @JSConstructor, and most calls then forward either to that engine or to static helpers such
 * as TVUtils, TVPrefs and TVWifiManager, many of which work on the shared main activity held in
 * TVPrefs. jsConstructor must run before any method that forwards to the engine, because the
 * engine field stays null until then. The only connection this object owns itself is an optional
 * ADB client, opened lazily by adbConnect, reused by adbShell and released by adbClose or
 * finalize. Dialog-based input methods return at once and write the user's answer into engine
 * variables later, from callbacks.
 */
package com.ralleren.tvslide4droid;

import android.app.Dialog;
import android.net.wifi.ScanResult;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.ralleren.tvslide4droid.reboot.QuitManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

@SuppressWarnings("unused")
public class TVScriptAPI extends ScriptableObject {

    /**
     * Log tag shared by most methods here; a few room-booking and calendar methods pass their own
     * tag strings instead.
     */
    public static final String TAG="TVScriptAPI";
    /**
     * Assigned only in jsConstructor and never cleared, so every method that forwards to the
     * engine depends on the constructor having run first.
     */
    private TVScriptEngine engine;

    /**
     * Holds the one ADB connection of this object, or null when none is open; adbConnect,
     * adbShell, adbClose and finalize all test it against null before use.
     */
    AdbClient adbClient = null;

    /**
     * Rhino builds the prototype instance through a public zero-argument constructor, so no setup
     * happens here; the engine is wired in later by jsConstructor.
     */
    public TVScriptAPI() {}

    /**
     * Closes any ADB connection still open when the object is garbage collected, so a script that
     * never calls adbClose still has its connection released eventually; nulling the field keeps a
     * second close from happening.
     */
    @Override
    protected void finalize () throws Throwable {
        super.finalize();
        if(adbClient != null) {
            adbClient.close();
            adbClient = null;
        }
    }

    /**
     * Rhino uses this value as the class name seen on the script side, so changing it changes the
     * name scripts know this object by.
     */
    public String getClassName() { return "TVScriptAPI"; }

    /**
     * Called by Rhino when a script constructs the object; obj must be the TVScriptEngine running
     * the script, since it is cast without a check and a different type raises a
     * ClassCastException.
     */
    @SuppressWarnings("unused")
    @JSConstructor
    public void jsConstructor(Object obj, boolean slMode){
        engine = (TVScriptEngine) obj;
        String name;
        // The engine may have no current element, in which case the log line shows "?" in place of
        // the element name.
        ELBase currentElement = engine.getElement();
        if (currentElement != null) {
            name = currentElement.getName();
        } else {
            name = "?";
        }

        // slMode only affects this log line, which is tagged "(SL)" when true and "(FL)" when
        // false; nothing else in this object reads the flag.
        TVLog.i(TAG, "TVTools class initialized for " + name + (slMode?"(SL)":"(FL)"));
    }

    @JSFunction
    public String getDeviceType() {
        return "ANDROID";
    }

    @JSFunction
    public String getDeviceID() {
        return TVPrefs.webDeviceID;
    }

    @JSFunction
    public String getDeviceName() {
        return TVPrefs.deviceName;
    }

    /**
     * The quit runs on a new thread, so the script call returns at once instead of waiting on the
     * shutdown work inside QuitManager.
     */
    @JSFunction
    public void quitApplication() {
        new Thread(() -> QuitManager.quitApplication(false, false, false, false, true, false, 0)).start();
    }

    @JSFunction
    public int getHorizontalResolution() {
        // Both resolution getters read the real display size, so the values are whole-screen pixel
        // counts taken fresh on each call.
        return TVUtils.getRealDisplaySize().x;
    }

    @JSFunction
    public int getVerticalResolution() {
        return TVUtils.getRealDisplaySize().y;
    }

    @JSFunction
    public void setLanguage(String language) {
        engine.setLanguage(language);
    }

    public String getLanguage() {
        return TVPrefs.getLanguage();
    }

    /**
     * setVar and initVar call the same engine method and differ only in the boolean third
     * argument, true here and false in initVar.
     */
    @JSFunction
    public void setVar(String name, String content) {
        engine.setVar(name, content, true);
    }

    @JSFunction
    public void initVar(String name, String content) {
        engine.setVar(name, content, false);
    }

    @JSFunction
    public String getVar(String name) {
        // A missing variable comes back from the engine as null and is turned into an empty
        // string, so scripts never receive null from this call.
        String result = engine.getVar(name);
        if(result == null) {
            result = "";
        }
        return result;
    }

    @JSFunction
    public void startApplication(String applicationName) {
        TVLog.i(TAG, "startApplication(" + applicationName + ")");
        TVUtils.startApplication(applicationName);
    }

    @JSFunction
    public void stopApplication(String applicationName) {
        TVLog.i(TAG, "stopApplication(" + applicationName + ")");
        TVUtils.stopApplication(applicationName);
    }

    @JSFunction
    public void startLockTask(String packageName) {
        TVLog.i(TAG, "startLockTask(" + packageName + ")");
        TVUtils.startLockTask(packageName);
    }

    @JSFunction
    public void executeShellCommand(String command) {
        // Wraps the single command in a one-element array because the helper takes a batch of
        // commands; no output is returned to the script.
        TVUtils.runCommands(new String[]{command});
    }

    @JSFunction
    public boolean adbConnect(String host, int port) {
        // Connects only when no client exists yet; if one is already open, the call returns true
        // at once and host and port are not used.
        if(adbClient == null) {
            try {
                adbClient = new AdbClient(TVPrefs.mainActivity, host, port);
            } catch (Exception e) {
                // Any failure while constructing the client is reported as false and leaves the
                // field null, so a later call can try again.
                return false;
            }
        }
        return true;
    }

    @JSFunction
    public void adbClose() {
        // Safe to call repeatedly; after the first close the field is null and further calls do
        // nothing.
        if(adbClient != null) {
            adbClient.close();
            adbClient = null;
        }
    }

    /**
     * Returns the command output on success, the exception's text when the command fails, and the
     * fixed string "ADB not connected" when adbConnect has not succeeded, so scripts must tell
     * these apart by content.
     */
    @JSFunction
    public String adbShell(String command) {
        if(adbClient != null) {
            try {
                return adbClient.executeShellCommand(command);
            } catch (Exception e) {
                return e.toString();
            }
        }
        return "ADB not connected";
    }

    @JSFunction
    public void clearWebData() {
    }

    @JSFunction
    public void clearCookies() {
        // Cookie removal is asynchronous; the callback only logs whether anything was removed, and
        // the script call has already returned by then.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean removed) {
                TVLog.i(TAG, "Cookie removed: " + removed);
            }
        });
    }

    @JSFunction
    public void changeSoftKeyboardStatus(boolean visible) {
        // Shows or hides the soft keyboard against the main activity's base layout, which must
        // already exist when a script calls this.
        TVUtils.showSoftKeyboard(TVPrefs.mainActivity.baseLayout, visible);
    }

    @JSFunction
    public void sendKeysToZone(String keys, int zoneID) {
        engine.sendKeysToZone(keys, zoneID);
    }

    @JSFunction
    public void sendKeysToFocus(String keys) {
        engine.sendKeysToFocus(keys);
    }

    @JSFunction
    public void sendKeysToObject(String keys, int objectID) {
        engine.sendKeysToObject(keys, objectID);
    }

    @JSFunction
    public void startPage(int pageID, int globalMode, int pageMode) {
        // Only writes the three arguments to the engine log; no page is started by this call.
        engine.log("startPage: " + pageID + " " + globalMode + " " + pageMode);
    }

    @JSFunction
    public void quitPage(int pageID) {
    }

    @JSFunction
    public void previousPage() {
        engine.previousPage();
    }

    @JSFunction
    public void nextPage(int pageID) {
        engine.nextPage(pageID);
    }

    @JSFunction
    public void pageBack() {
        engine.pageBack();
    }

    @JSFunction
    public void playPage(int pageID) {
        engine.playPage(pageID);
    }

    @JSFunction
    public void stopDesign() {
        engine.stopDesign();
    }

    @JSFunction
    public void endDesign() {
        // Performs the same action as stopDesign, since both forward to engine.stopDesign.
        engine.stopDesign();
    }

    @JSFunction
    public void changeConstructionPage(int constructionID, int pageNumber) {
        engine.changeConstructionPage(constructionID, pageNumber);
    }

    @JSFunction
    public void setObjectValue(int objectID, String key, String value) {
        engine.setObjectValue(objectID, key, value);
    }

    @JSFunction
    public void redrawContent(int pageID) {
        engine.redrawContent(pageID);
    }

    @JSFunction
    public void updateObject(int objectID) {
        engine.updateObject(objectID);
    }

    @JSFunction
    public void resetObject(int objectID) {
        engine.resetObject(objectID);
    }

    @JSFunction
    public void printObject(int objectID) {
        engine.printObject(objectID);
    }

    @JSFunction
    public void setObjectVolume(int objectID, int level) {
        // Scripts give volume as a percentage and the engine takes a fraction, so 50 becomes 0.5f
        // and 100 becomes 1.0f; integer input is divided as float, so 33 gives about 0.33f instead
        // of 0.
        engine.setObjectVolume(objectID, level/100.0f);
    }

    @JSFunction
    public void printContainerObject(int containerID, int objectID) {
        engine.printContainerObject(containerID, objectID);
    }

    @JSFunction
    public void changeObjectImage(int objectID, String imagePath) {
        engine.changeObjectImage(objectID, imagePath);
    }

    @JSFunction
    public void clickObject(String objectName) {
    }

    @JSFunction
    public void clearContainerChecks(int containerID) {
        engine.clearContainerChecks(containerID);
    }

    @JSFunction
    public void checkContainerElement(int containerID, int elementID, boolean checked) {
        engine.checkContainerElement(containerID, elementID, checked);
    }

    @JSFunction
    public void selectContainerElement(int containerID, String group) {
        engine.selectContainerElement(containerID, group);
    }

    @JSFunction
    public void playContainerPage(int containerID, int pageID) {
        engine.playContainerPage(containerID, pageID);
    }

    @JSFunction
    public String getTemperatures() {
        return TVCPUUtils.getALlSystemTemperaturesString();
    }

    @JSFunction
    public void playNextContainerPage(int containerID) {
        engine.playNextContainerPage(containerID);
    }

    @JSFunction
    public void playPreviousContainerPage(int containerID) {
        engine.playPreviousContainerPage(containerID);
    }

    @JSFunction
    public void setObjectVisibility(int objectID, boolean state) {
        engine.setObjectVisibility(objectID, state);
    }

    @JSFunction
    public void setObjectBlink(int objectID, int onTime, int offTime) {
        engine.setObjectBlinkRate(objectID, onTime, offTime);
    }

    @JSFunction
    public void setObjectTextColor(int objectID, String color) {
        // decodeColor is told to return -1 on failure, and -1 is then tested as the failure value,
        // so any color that decodes to exactly -1 is logged as a decoding error and not applied.
        int textColor = TVUtils.decodeColor(color, -1);
        if(textColor != -1) {
            engine.setObjectTextColor(objectID, textColor);
        } else {
            TVLog.w(TAG, "Error decoding color " + color);
        }
    }

    @JSFunction
    public void setObjectBackgroundColor(int objectID, String color) {
        // Uses the same -1 failure test as setObjectTextColor, with the same effect on a color
        // that decodes to -1.
        int backgroundColor = TVUtils.decodeColor(color, -1);
        if(backgroundColor != -1) {
            engine.setObjectBackgroundColor(objectID, backgroundColor);
        } else {
            TVLog.w(TAG, "Error decoding color " + color);
        }
    }

    @JSFunction
    public void setPageVisibility(int pageID, boolean state) {
        engine.setPageVisibility(pageID, state);
    }

    @JSFunction
    public int getActualPage() {
        // Returns the engine's current page number; getTotalPages reports the count the engine
        // keeps for the same design.
        return engine.getCurrentPage();
    }

    @JSFunction
    public int getTotalPages() {
        return engine.getTotalPages();
    }

    @JSFunction
    public void setInactivityTimer(int timer) {
        // Max idle time must be in ms in Android
        engine.setInactivityTimer((long)timer*1000L);
    }

    @JSFunction
    public void setTimer(int seconds) {
        engine.setEventTimer(seconds);
    }

    @JSFunction
    public void setLedColor(String command, String color1, String color2, String duration) {
        try {
            // The duration is decimal, while both colors are parsed as hexadecimal; a parse error
            // in any of the three is caught below and only logged.
            int durationValue = Integer.parseInt(duration);
            // Colors are parsed as long so eight hex digits with the top bit set still parse; for
            // example FF00FF00 gives 4278255360, which the int cast below turns into -16711936,
            // keeping the same 32-bit pattern.
            long channel1Value = Long.parseLong(color1, 16);
            long channel2Value = Long.parseLong(color2, 16);

            // The first argument passed is always 0, and the command argument of this method is
            // not forwarded to the helper.
            TVUtils.setLedColor(0, (int)channel1Value, (int)channel2Value, durationValue);
        } catch (Exception e) {
            TVLog.w(TAG, "setLedColor failed: " + e.toString());
        }
    }

    @JSFunction
    public void setRelay(int input, int output, boolean state) {
        engine.setRelay(input, output, state);
    }

    @JSFunction
    public void setWebPageInactivityDelay(int delay) {
        // Stored straight into global preferences, so the new value affects every web page the app
        // opens, not just the calling script's element.
        TVPrefs.webInactivityDelay = delay;
    }

    @JSFunction
    public void setWebPageAuthorisations(String authorised, String forbidden) {
        // Both host lists are stored as given, with no parsing or validation here.
        TVPrefs.authorizedHosts = authorised;
        TVPrefs.forbiddenHosts = forbidden;
    }

    @JSFunction
    public boolean hasWebPage() {
        // Looks for the web view first in the main activity's layout, then in the decor views of
        // open dialogs, stopping at the first match.
        View wv = TVUtils.getView(TVPrefs.mainActivity.baseLayout, "TVGeckoView");

        if(wv == null) {
            Vector<Dialog> dialogs = TVUtils.getDialogs();
            if(dialogs != null) {
                for (int idx = 0; idx < dialogs.size(); idx++) {
                    Dialog dialog = dialogs.get(idx);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        // Only decor views that are ViewGroups can contain child views, so other
                        // decor views are skipped.
                        if (decorView instanceof ViewGroup) {
                            wv = TVUtils.getView(decorView, "TVGeckoView");
                            if(wv != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // True when a TVGeckoView is found in the main layout or in any open dialog; no other kind
        // of view counts.
        return (wv != null);
    }

    @JSFunction
    public void webPageBack() {
        // Uses the same two-step search as hasWebPage, and when nothing is found the call does
        // nothing.
        View wv = TVUtils.getView(TVPrefs.mainActivity.baseLayout, "TVGeckoView");

        if(wv == null) {
            Vector<Dialog> dialogs = TVUtils.getDialogs();
            if(dialogs != null) {
                for (int idx = 0; idx < dialogs.size(); idx++) {
                    Dialog dialog = dialogs.get(idx);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView instanceof ViewGroup) {
                            wv = TVUtils.getView(decorView, "TVGeckoView");
                            if(wv != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The view found under that name is cast to TVGeckoView before navigating back, so only
        // that class may be registered under the name.
        if(wv != null) {
            ((TVGeckoView)wv).goBack();
        }
    }

    @JSFunction
    public int getNetworkType() {
        return TVUtils.getNetworkType();
    }

    @JSFunction
    public boolean enableWifi() {
        // The engine's scan callback is set only after the receiver registration succeeds, so a
        // failed registration leaves the engine untouched and returns false.
        if(TVWifiManager.registerWifiScanReceiver(TVPrefs.mainActivity)) {
            engine.setWifiScanCallback();
            return true;
        }
        return false;
    }

    @JSFunction
    public boolean scanWifi() {
        return TVWifiManager.scan();
    }

    @JSFunction
    public boolean wifiConnect(int index, String password) {
        // Hotspots are addressed by their index in the engine's last scan list; a missing list or
        // an index out of range returns false without trying to connect.
        List<ScanResult> hotspots = engine.getHotSpots();
        if(hotspots != null && index >= 0 && index < hotspots.size()) {
            return TVWifiManager.connect(hotspots.get(index), password);
        }
        return false;
    }

    @JSFunction
    public String getWifiConnectionName() {
        return TVWifiManager.getWifiConnectionName();
    }

    @JSFunction
    public int getWifiSignalLevel() {
        return TVWifiManager.getWifiSignalLevel();
    }

    @JSFunction
    public String getWifiHotspotSSID(int index) {
        List<ScanResult> hotspots = engine.getHotSpots();
        if(hotspots != null && index >= 0 && index < hotspots.size()) {
            // Uses the same index rule as wifiConnect; an unknown index gives an empty string.
            return hotspots.get(index).SSID;
        }
        return "";
    }

    @JSFunction
    public String getWifiHotspots(int addLevel) {
        // Builds a "|"-separated list of SSIDs in the engine's list order; with two hotspots A at
        // -40 and B at -70 and addLevel 1 the result is "A (-40dBm)|B (-70dBm)", and with addLevel
        // 0 it is "A|B".
        StringBuilder result = new StringBuilder();
        List<ScanResult> hotSpots = engine.getHotSpots();
        if(hotSpots != null) {
            for (int i = 0; i < hotSpots.size(); i++) {
                ScanResult sr = hotSpots.get(i);
                // The separator goes before every entry except the first, so the result never
                // starts or ends with "|"; with no scan list it is an empty string.
                if(i>0) {
                    result.append("|");
                }
                result.append(sr.SSID);
                if(addLevel > 0) {
                    result.append(" (").append(sr.level).append("dBm)");
                }
            }
        }
        return result.toString();
    }

    @JSFunction
    public String getWifiHotspotsSignal() {
        StringBuilder result = new StringBuilder();
        List<ScanResult> hotSpots = engine.getHotSpots();
        if(hotSpots != null) {
            for (int i = 0; i < hotSpots.size(); i++) {
                ScanResult sr = hotSpots.get(i);
                if (i > 0) {
                    result.append("|");
                }
                // Gives the signal levels alone in the same order and separator as
                // getWifiHotspots, so the two strings can be split and matched by position.
                result.append(sr.level).append("dBm");
            }
        }
        return result.toString();
    }

    @JSFunction
    public int findSerialDevice(int baudRate, int dataBits, int stopBits, int parity, int handshake, String initCommande, String expectedResponse) {
        // The serial line settings are passed to the engine unchanged; their meaning and the
        // returned value are set by the engine.
        return engine.findSerialDevice(baudRate, dataBits, stopBits, parity, handshake, initCommande, expectedResponse);
    }

    @JSFunction
    public String sendCommandToSerial(int baudRate, int dataBits, int stopBits, int parity, int handshake, int timeout, String command) {
        return engine.sendCommandToSerial(baudRate, dataBits, stopBits, parity, handshake, timeout, command);
    }

    @JSFunction
    public void phoneCall(String number) {
        TVUtils.phoneCall(TVPrefs.mainActivity, number);
    }

    @JSFunction
    public void endPhoneCall() {
        TVUtils.endCall(TVPrefs.mainActivity);
    }

    @JSFunction
    public void duoCall(String number) {
        TVUtils.duoCall(TVPrefs.mainActivity, number);
    }

    @JSFunction
    public void takeCameraPicture(int pictureID) {
        engine.takeCameraPicture(pictureID);
    }

    @JSFunction
    public void displayCameraPicture(int pictureID) {
        engine.displayCameraPicture(pictureID);
    }

    @JSFunction
    public boolean uploadImage(int objectID, String destination) {
        return engine.uploadImage(objectID, destination);
    }

    @JSFunction
    public boolean uploadMedia(String mediaPath, String destination) {
        return engine.uploadFile(mediaPath, destination);
    }

    @JSFunction
    public boolean mailImage(int objectID, String recipientMail, String subject) {
        return engine.mailImage(objectID, recipientMail, subject);
    }

    @JSFunction
    public boolean sendMail(String recipientMail, String subject, String content) {
        return engine.sendMail(recipientMail, subject, content);
    }

    @JSFunction
    public boolean mailDocument(String recipientMail, String subject, String content, String filePath) {
        return engine.mailDocument(recipientMail, subject, content, filePath);
    }

    @JSFunction
    public boolean sendSMS(int operator, String phoneNumber, String message, String id, String api) {
        // The operator code picks the sending route: 0, 2, 3 and 4 each go to their own TVSMS
        // sender, 1 goes through the main activity's service command, and any other code returns
        // false without sending anything.
        if(operator == 0) {
            return TVSMS.sendOctopush(phoneNumber, message, id, api);
        } else if(operator == 3) {
            return TVSMS.sendSMSAlert(phoneNumber, message, id, api);
        } else if(operator == 2) {
            return TVSMS.sendSMSMobileAPI(phoneNumber, message, id, api);
        } else if(operator == 4) {
            return TVSMS.sendSMSOVH(phoneNumber, message, id, api);
        } else if(operator == 1) {
            // In this route the message argument is not passed on; the call carries the last
            // device ID, the phone number and the api string.
            TVToolsResponse resultTV = TVPrefs.mainActivity.sendServiceCommand("genericMethod", "52", Integer.toString(TVPrefs.lastDeviceID), "0", phoneNumber, api);
            // Success requires a response with a non-null result containing "ok" in any letter
            // case, so both "OK" and "ok" count.
            return (resultTV != null && resultTV.result != null && resultTV.result.toLowerCase().contains("ok"));
        } else {
            return false;
        }
    }

    @JSFunction
    public String makeFileAccessible(String path) {
        return engine.makeFileAccessible(path);
    }

    @JSFunction
    public void roomBookingInitInfo(int calendarID, int eventID, int gapBetweenFreeRoomCheck, int precision, int deviceID) {
        Runnable runnable = new Runnable() {
            public void run() {
                engine.rbInitRoomInfo(calendarID, eventID, gapBetweenFreeRoomCheck, precision, deviceID);
            }
        };

        // Room information is loaded on a new thread, so the script goes on before the data is
        // ready, and later room-booking calls may run before it has arrived.
        new Thread(runnable).start();
    }

    @JSFunction
    public void roomBookingDeleteEvent(int index) {
    }

    @JSFunction
    public void roomBookingFreeRoomList(int index) {
    }

    @JSFunction
    public void roomBookingSetPreConfirmationDelay(int ms) {
        engine.rbSetPreConfirmationDelay(ms);
    }

    @JSFunction
    public void roomBookingSetConfirmationLimit(int ms) {
        engine.rbSetConfirmationLimit(ms);
    }

    @JSFunction
    public void roomBookingSetPlayNext(boolean state) {
        engine.rbSetPlayNext(state);
    }

    @JSFunction
    public void roomBookingCheckConfirmation() {
        engine.rbCheckConfirmation();
    }

    @JSFunction
    public String roomBookingGetPrecision() {
        return engine.getRbPrecision();
    }

    @JSFunction
    public void roomBookingShowNearRooms(int index) {
    }

    @JSFunction
    public void roomBookingShowNormal(int index) {
    }

    @JSFunction
    public boolean roomBookingIsRoomFree(String roomTag, String start, String duration) {
        return engine.rbIsRoomFree(roomTag, start, duration);
    }

    @JSFunction
    public int roomBookingGetCurrentEventIndex(String roomTag) {
        return engine.rbGetCurrentEventIndex(roomTag);
    }

    @JSFunction
    public String roomBookingGetNextStatusChange(String roomTag, String fromDate, String fromTime) {
        return engine.rbGetNextStatusChange(roomTag, fromDate, fromTime);
    }

    @JSFunction
    public String roomBookingGetPreviousStatusChange(String roomTag, String fromDate, String fromTime) {
        return engine.rbGetPreviousStatusChange(roomTag, fromDate, fromTime);
    }

    @JSFunction
    public String roomBookingGetNextFreeNiche(String roomTag, String fromDate, String fromTime, String duration, String minDate) {
        return engine.rbGetNextFreeNiche(roomTag, fromDate, fromTime, duration, minDate);
    }

    @JSFunction
    public String roomBookingAddTime(String time) {
        return engine.rbAddTime(time);
    }

    @JSFunction
    public String roomBookingAddEvent(String name, String mail, String duration) {
        boolean result = engine.rbAddEvent(name, mail, duration, false);
        // The engine's boolean is returned to scripts as the text "true" or "false", as is done
        // for the other add-event methods.
        return result?"true":"false";
    }

    @JSFunction
    public String roomBookingAddMultipleEvent(String name, String mail, String duration) {
        boolean result = engine.rbAddEvent(name, mail, duration, true);
        return result?"true":"false";
    }

    @JSFunction
    public String roomBookingAddRoomEvent(String roomTag, String name, String mail, String duration) {
        // Uses the four-argument engine overload, which takes a room tag in place of the
        // multiple-event flag used by the two methods above.
        boolean result = engine.rbAddEvent(roomTag, name, mail, duration);
        return result?"true":"false";
    }

    @JSFunction
    public String roomBookingEndEvent(int index) {
        return engine.rbFreeRoomNow();
    }

    @JSFunction
    public String roomBookingEndEventByID(String id) {
        return engine.rbFreeEvent(id);
    }

    @JSFunction
    public boolean roomBookingFreeSpecificRoom(String roomTag, String start, String duration) {
        return engine.rbFreeSpecificRoom(roomTag, start, duration);
    }

    @JSFunction
    public String roomBookingConfirmEvent() {
        return engine.rbConfirmReservation();
    }

    @JSFunction
    public long roomBookingGetCurrentEventLengthMS() {
        return engine.rbGetCurrentEventLengthMS();
    }

    @JSFunction
    public String roomBookingIsConfirmed() {
        String result = engine.rbIsConfirmed();
        // The engine's answer is logged under a method-specific tag before being returned
        // unchanged.
        TVLog.i( "TVScriptAPI/roomBookingIsConfirmed", result);
        return result;
    }

    @JSFunction
    public String roomBookingIsNextConfirmed(boolean checkRoom) {
        String result = engine.rbIsNextConfirmed(checkRoom);
        TVLog.i( "TVScriptAPI/roomBookingIsNextConfirmed", result);
        return result;
    }

    @JSFunction
    public void roomBookingSelectNearbyFreeRoom(String roomName, String time, String duration, String minimumTimeBeforeEvent, String capacity, String properties) {
        engine.rbGetNearbyFreeRoom(roomName, time, duration, minimumTimeBeforeEvent, capacity, properties);
    }

    @JSFunction
    public String getListFromXML(String url, String path, String parameters, String substituteValue) {
        return engine.getListFromXML(url, path, parameters, substituteValue);
    }

    @JSFunction
    public String loginMeeting(String calendarURL, String credentials) {
        return engine.loginMeeting(calendarURL, credentials);
    }

    @JSFunction
    public String searchMeeting(String calendarURL, String credentials, String data) {
        return engine.searchMeeting(calendarURL, credentials, data);
    }

    @JSFunction
    public String createMeeting(String calendarURL, String credentials, String subject, String start, String end, String attendees, String recipientRoom, String showAs, String reminder) {
        return engine.createMeeting(calendarURL, credentials, subject, start, end, attendees, recipientRoom, showAs, reminder);
    }

    @JSFunction
    public String encrypt(String data) {
        // Encryption is done entirely by TVRSA; this method only passes the data through and
        // returns its output.
        return TVRSA.encrypt(data);
    }

    @JSFunction
    public boolean sendCommand1(String command, String login) {
        return engine.sendCommand1(command, login);
    }

    @JSFunction
    public String requestUserFromPin(String pinCode) {
        return engine.requestUserFromPin(pinCode);
    }

    @JSFunction
    public boolean sendGenericMethod(String method, String login, String fileID, String fileURL, String options) {
        return engine.sendGenericMethod(method, login, fileID, fileURL, options);
    }

    @JSFunction
    public void setCacheUpdateMode(int mode) {
        engine.setCacheUpdateMode(mode);
    }

    @JSFunction
    public void setCacheUpdateDelay(int delayms) {
        engine.setCacheUpdateDelay(delayms);
    }

    @JSFunction
    public void setMinReloadDelay(int delayms) {
        // Preferences and the ini file are written only when the value changes, so calling again
        // with the same delay does not rewrite the file.
        if(TVPrefs.minReloadDelay != delayms) {
            TVPrefs.minReloadDelay = delayms;
            // Persisted under the "System" section as a decimal string, in addition to the
            // in-memory preference.
            TVPrefs.setIniNode("System", "MinReloadDelay", Integer.toString(delayms));
        }
    }

    @JSFunction
    public String getBDDOriginalURL(String url) {
        return engine.getBDDOriginalURL(url);
    }

    @JSFunction
    public String getBDDField(String url, int line, String field) {
        return engine.getBDDField(url, line, field);
    }

    @JSFunction
    public String getRawBDDField(String url, int line, String field) {
        return engine.getRawBDDField(url, line, field);
    }

    @JSFunction
    public String getBDDFieldFromValue(String filename, String key, String value) {
        return engine.getBDDFieldFromValue(filename, key, value);
    }

    @JSFunction
    public int getBDDIndexFromValue(String filename, String value) {
        return engine.getBDDIndexFromValue(filename, value);
    }

    @JSFunction
    public void changeBDDFilterValue(String url, int idx, String value) {
        engine.changeBDDFilterValue(url, idx, value);
    }

    @JSFunction
    public void setBDDCustomSorting(String url, String sorting) {
        engine.setBDDCustomSorting(url, sorting);
    }

    @JSFunction
    public void setBDDCustomFiltering(String url, String filtering) {
        engine.setBDDCustomFiltering(url, filtering);
    }

    @JSFunction
    public void setBDDContentCheck(String url, boolean state) {
        engine.setBDDContentCheck(url, state);
    }

    @JSFunction
    public void filterBDD(String url) {
        engine.filterBDD(url);
    }

    @JSFunction
    public boolean updateBDD(String url, boolean reload) {
        return engine.updateBDD(url, reload);
    }

    @JSFunction
    public int getBDDSize(String url) {
        return engine.getBDDSize(url);
    }

    @JSFunction
    public void forceBDDUpdate(String url) {
        engine.forceBDDUpdate(url);
    }

    @JSFunction
    public boolean changeBDDField(String url, int line, String field, String value) {
        // A null original URL means there is nothing to update, and the method returns false
        // without sending anything.
        String baseURL = engine.getBDDOriginalURL(url);
        if(baseURL != null) {
            // The record is identified by its "id" field on the given line, read through the same
            // lookup scripts use.
            String id = engine.getBDDField(url, line, "id");
            // The field name and new value are joined with a separator character into one options
            // string; the result is true only when the engine reports that the generic method was
            // sent.
            if(engine.sendGenericMethod("49", id, "0", baseURL, field+"¤"+value)) {
                return true;
            }
        }
        return false;
    }

    @JSFunction
    public String getBDDLocalFileName(String url, String fileURL) {
        return engine.getBDDLocalFileName(url, fileURL);
    }

    @JSFunction
    public String getThumbnailFileURL(String fileURL) {
        return TVUtils.getThumbnailFileURL(fileURL);
    }

    @JSFunction
    public String getObjectFileName(int objectID, int mode) {
        return engine.getObjectFileName(objectID, mode);
    }

    @JSFunction
    public int getObjectPages(int objectID) {
        return engine.getObjectPages(objectID);
    }

    @JSFunction
    public int getObjectActualPage(int objectID) {
        return engine.getActualObjectPage(objectID);
    }

    @JSFunction
    public void playSound(String filename, boolean overlap) {
        engine.playSound(filename, overlap);
    }

    @JSFunction
    public void stopAllSounds() {
        engine.stopAllSounds();
    }

    @JSFunction
    public void updateListFilter(int listID, String filter) {
        engine.updateListFilter(listID, filter);
    }

    @JSFunction
    public void clearListSelections(int listID) {
        engine.clearListSelections(listID);
    }

    @JSFunction
    public void setEditText(int objectID, String content) {
        engine.setEditText(objectID, content);
    }

    @JSFunction
    public String parseString(String variable, int component) {
        return engine.parseString(variable, component);
    }

    @JSFunction
    public void key() {
    }

    @JSFunction
    public String patternQuote(String pattern) {
        return Pattern.quote(pattern);
    }

    @JSFunction
    public void alert(String message, String type) {
        TVUtils.alertDialog(message, type, false);
    }

    @JSFunction
    public void modalPlayList(String control, boolean duration) {
        // Uses -1 for all four position values, priority 25, dimensions 0 and true for the last
        // flag; customModalPlayList passes the script's own values and false for that flag.
        engine.modalPlayList(control, -1, -1, -1, -1, 25, 0, duration, true);
    }

    @JSFunction
    public void customModalPlayList(String control, int left, int top, int width, int height, int priority, int dimensions, boolean progress) {
        engine.modalPlayList(control, left, top, width, height, priority, dimensions, progress, false);
    }

    @JSFunction
    public void playPlayList(String name, boolean progress, int timer) {
        engine.playPlayList(name, progress, timer);
    }

    @JSFunction
    public void printScreen(int pageID, String fileName) {
        // An empty file name falls back to "tvslide.jpg"; a null name would throw before the
        // fallback is checked.
        TVUtils.printScreenFtp(fileName.isEmpty()?"tvslide.jpg":fileName);
    }

    @JSFunction
    public void printBigNumberToUSB(int floor) {
        TVUtils.printBigNumberToUsb(TVPrefs.mainActivity, floor);
    }

    @JSFunction
    public void printTextToUSB(String text) {
        TVUtils.printToUsb(TVPrefs.mainActivity, text);
    }

    @JSFunction
    public void printObjectToUSB(int objectID) {
        engine.printObjectToUSB(objectID);
    }

    @JSFunction
    public void transferImage(int objectID, int destinationID) {
        engine.transferImage(objectID, destinationID);
    }

    @JSFunction
    public void delay(int value) {
        // delay and sleep do the same thing: both block the thread running the script for the
        // given value through the same helper.
        TVUtils.threadSleep(value);
    }

    @JSFunction
    public void sleep(int value) {
        TVUtils.threadSleep(value);
    }

    @JSFunction
    public void click(int x, int y) {
        engine.click(x, y);
    }

    @JSFunction
    public boolean isPlaying(String filePath) {
        return engine.isPlaying(filePath);
    }

    @JSFunction
    public void closeThisDialog() {
        engine.closeThisDialog();
    }

    @JSFunction
    public void closeTopMostDialog() {
        engine.closeTopMostDialog();
    }

    @JSFunction
    public int closeAllDialogs() {
        return engine.closeAllDialogs();
    }

    @JSFunction
    public int getDialogsNumber() {
        return TVUtils.getNBDialogs();
    }

    @JSFunction
    public void blockingAlert(String title, String message, String delay) {
        try {
            // The delay arrives as a string; a non-numeric value or an error in the dialog is
            // caught and logged, and no dialog is shown.
            TVUtils.blockingAlertDialog(title, message, Integer.parseInt(delay));
        } catch (Exception e) {
            TVLog.e(TAG, "blockingAlert: " + e.toString());
        }
    }

    @JSFunction
    public void toast(String message, String position, boolean duration) {
        TVLog.i(TAG, "toast " + message + " " + duration);
        // The boolean maps to Android's toast lengths: true gives 1, the long duration, and false
        // gives 0, the short one.
        Toast toast = Toast.makeText(TVPrefs.mainActivity, message, duration?1:0);
        // Position names match only in upper case; any other text, including lower-case names,
        // falls through to bottom placement.
        switch (position) {
            case "LEFT":
                toast.setGravity(Gravity.LEFT, 0, 0);
                break;
            case "RIGHT":
                toast.setGravity(Gravity.RIGHT, 0, 0);
                break;
            case "CENTER":
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
            case "TOP":
                toast.setGravity(Gravity.TOP, 0, 0);
                break;
            case "BOTTOM":
            default:
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                break;
        }
        toast.show();
    }

    @JSFunction
    public void question(String title, String message, final String variable, String btn1, String btn2) {
        // The dialog is not waited for; the chosen button later writes "OK" or "CANCEL" into the
        // named variable, so scripts must read that variable after the user answers.
        TVUtils.AlertActions actions = new TVUtils.AlertActions() {
            @Override
            public void onOk(String content) { engine.setVar(variable, "OK"); }

            @Override
            public void onCancel(String content) { engine.setVar(variable, "CANCEL"); }
        };

        TVUtils.alertDialog(title, message, null, null, false, btn1, btn2, true, actions, 0);
    }

    @JSFunction
    public void inputText(String title, String value, final String variable) {
        // Cancel leaves the variable unchanged, while OK stores the typed text.
        TVUtils.AlertActions actions = new TVUtils.AlertActions() {
            @Override
            public void onOk(String content) {
                engine.setVar(variable, content);
                // After a confirmed entry the main window's UI visibility is set again from the
                // activity's interactive view.
                TVUtils.setUIVisibility(TVPrefs.mainActivity.getWindow().getDecorView(), TVPrefs.mainActivity.interactiveView);
            }

            @Override
            public void onCancel(String content) {}
        };

        // The current value of the variable pre-fills the dialog; an unset variable starts it
        // empty.
        String defValue = engine.getVar(variable);
        if(defValue == null) {
            defValue = "";
        }
        ELBase element = engine.getElement();
        // Only design elements supply a delay, taken from the poll restart delay in milliseconds
        // and turned into seconds, so 30000 becomes 30; every other element gives 0.
        long interactiveDelay = (element instanceof ELDesign)?((ELDesign)element).getPollRestartDelay()/1000:0;

        TVUtils.alertDialog(title, value, "", defValue, false, "OK", "", false, actions, interactiveDelay);
    }

    @JSFunction
    public void inputList(String title, String itemList, final String variable, String btn1, String btn2, String needValidation) {
        // Only OK writes the selected content to the variable, and cancelling keeps the earlier
        // value.
        TVUtils.AlertActions actions = new TVUtils.AlertActions() {
            @Override
            public void onOk(String content) {
                engine.setVar(variable, content);
            }

            @Override
            public void onCancel(String content) {
            }
        };

        String defValue = engine.getVar(variable);
        if(defValue == null) {
            defValue = "";
        }
        // Items are split on a literal "|", which must be escaped because split takes a regular
        // expression; validation is on only when the argument is exactly "true".
        TVUtils.selectorDialog(title, itemList.split("\\|"), 0, defValue, null, actions, btn1, btn2, "true".equals(needValidation));
    }

    @JSFunction
    public void inputCheckList(String title, String itemList, final String valueVariable, final String checkVariable, final String listVariable, String btn1, String btn2) {
        // The item array is made once and shared with the callback, so check positions in the
        // result string line up with the same items.
        final String[] items = itemList.split("\\|");

        TVUtils.AlertActions actions = new TVUtils.AlertActions() {
            @Override
            public void onOk(String content) {
                // The callback expects one character per item, '1' for checked and anything else
                // for unchecked, and builds a "|"-separated list of the checked items in their
                // original order.
                boolean firstSelected = true;
                StringBuilder result = new StringBuilder();
                for(int i=0; i<items.length; i++) {
                    // For example, items "A|B|C" with content "101" give "A|C" in the list
                    // variable.
                    if(content.charAt(i) == '1') {
                        if(!firstSelected) {
                            result.append("|");
                        } else {
                            firstSelected = false;
                        }
                        result.append(items[i]);
                    }
                }
                // Both the item list and the raw check string are stored, so a later call can
                // pre-set the checks from the check variable.
                engine.setVar(listVariable, result.toString());
                engine.setVar(checkVariable, content);
            }

            @Override
            public void onCancel(String content) {
            }
        };

        String defValue = engine.getVar(valueVariable);

        // The check variable's current value is passed as-is and may be null, while a null value
        // variable is replaced by an empty string.
        TVUtils.selectorDialog(title, items, 1, (defValue==null)?"":defValue, engine.getVar(checkVariable), actions, btn1, btn2, false);
    }

    @JSFunction
    public void inputSpinner(String title, String itemList, final String valueVariable, String btn1, String btn2) {

        TVUtils.AlertActions actions = new TVUtils.AlertActions() {
            @Override
            public void onOk(String content) {
                engine.setVar(valueVariable, content);
            }

            @Override
            public void onCancel(String content) {
            }
        };

        String defValue = engine.getVar(valueVariable);
        // Same pattern as inputList: items split on "|", the variable's current value
        // pre-selected, and the variable written only on OK.
        TVUtils.spinnerDialog(title, itemList.split("\\|"), 0, (defValue==null)?"":defValue, actions, btn1, btn2);
    }

    @JSFunction
    public void inputTime(String title, String defValue, final String variable, String type1, String type2, String timeFormat) {

        TVUtils.AlertActions actions = new TVUtils.AlertActions() {
            @Override
            public void onOk(String content) {
                engine.setVar(variable, content);
            }

            @Override
            public void onCancel(String content) {
            }
        };

        String defTime = engine.getVar(variable);
        // The stored variable and the defValue argument are both handed to the dialog, the stored
        // one replaced by an empty string when unset.
        TVUtils.timeDialog(title, (defTime==null)?"":defTime, defValue, actions, type1, type2, timeFormat);
    }

    @JSFunction
    public void inputDate(String title, final String variable) {
        // The title argument is used as the date pattern, with "dd/MM/yyyy" when it is empty.
        final String dateFormat = title.isEmpty()?"dd/MM/yyyy":title;

        TVUtils.AlertActions actions = new TVUtils.AlertActions() {
            @Override
            public void onOk(String content) {
                engine.setVar(variable, content);
            }

            @Override
            public void onCancel(String content) {
            }
        };

        String defValue = engine.getVar(variable);
        TVUtils.dateDialog((defValue==null)?"":defValue, dateFormat, actions);
    }

    @JSFunction
    public String convertDate(String date, int inputFormat, int outputFormat) {
        // Both conversion steps use the device's default locale, so month and day names follow the
        // device language.
        MyDate rawDate = TVUtils.parseDate(date, Locale.getDefault(), inputFormat, null);
        return TVUtils.formatDate(rawDate, Locale.getDefault(), outputFormat);
    }

    @JSFunction
    public String getCurrentDate(String format) {
        // The format is applied to the current time in the default locale; an error while
        // formatting is logged and returns an empty string.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        String result = "";
        try {
            result = dateFormat.format(new MyDate());
        } catch (Exception e) {
            TVLog.w(TAG, "Unable to format date: " + format);
        }
        return result;
    }

    @JSFunction
    public String getMinsFromTime(String time) {
        return engine.getMinsFromTime(time);
    }

    @JSFunction
    public String getDateDiff(String firstDate, String firstFormat, String secondDate, String secondFormat) {
        // Only a positive difference is returned, as a decimal string; zero or a negative
        // difference gives an empty string.
        int diff = TVUtils.getDateDiff(firstDate, firstFormat, secondDate, secondFormat);
        String result = "";
        if(diff > 0) {
            result = Long.toString(Math.abs(diff));
        }
        return result;
    }

    @JSFunction
    public String incrementDateMinutes(String date, String dateFormat, String minuteIncrement, String outputDateFormat) {
        // The output pattern falls back to the input pattern when empty, so a date can be shifted
        // and returned in its own format.
        SimpleDateFormat format = new SimpleDateFormat(outputDateFormat.isEmpty()?dateFormat:outputDateFormat, Locale.getDefault());
        Date result = TVUtils.incrementDateMinutes(date, dateFormat, minuteIncrement, outputDateFormat);
        // When the helper returns null, the input date is returned unchanged, so failure cannot be
        // told apart from a zero increment by the result alone.
        String resultString = date;

        if(result != null) {
            resultString = format.format(result);
        }

        return resultString;
    }

    @JSFunction
    public String compareDates(String firstDate, String firstFormat, String secondDate, String secondFormat) {
        TVLog.i(TAG, "compareDates " + firstDate + " - " + secondDate + " Locale " + Locale.getDefault().toString());
        String result = "";
        // Each date has its own pattern, so the two values may be written in different formats;
        // both are parsed in the default locale.
        SimpleDateFormat firstSDF = new SimpleDateFormat(firstFormat, Locale.getDefault());
        SimpleDateFormat secondSDF = new SimpleDateFormat(secondFormat, Locale.getDefault());
        try {
            Date first = firstSDF.parse(firstDate);
            Date second = secondSDF.parse(secondDate);
            TVLog.i(TAG, "Comparing " + first + " to " + second);
            // The result is "equal", "after" or "before" as seen from the first date; a parse
            // failure leaves it empty, and the outcome is logged either way.
            if (first.equals(second)) {
                result = "equal";
            } else if (first.after(second)) {
                result = "after";
            } else {
                result = "before";
            }
        } catch (Exception e) {
            TVLog.w(TAG, "Unable to compared dates: " + firstDate + " " + firstFormat + " - " + secondDate + " " + secondFormat);
        }
        TVLog.w(TAG, "Result of date comparison: " + firstDate + " " + firstFormat + " - " + secondDate + " " + secondFormat + " = " + result);
        return result;
    }

    @JSFunction
    public String addCalendarEvent(String nicheID, String name, String eventDate, String startTime, String endTime, String
            comment, String dateFormat, String hoursFormat, String calendarID, String accountName, String accountType) {
        TVLog.i("TVScriptAPI", "Room: " + nicheID + " Name: " + name + " Date: " + eventDate + " Start: " + startTime + " End: " + endTime + " Comment: " + comment);
        // Every text field except the formats, calendar and account values must be non-empty;
        // otherwise an alert is shown and "false" is returned before any parsing.
        if(nicheID.isEmpty() || name.isEmpty() || eventDate.isEmpty() || startTime.isEmpty() || endTime.isEmpty() || comment.isEmpty()) {
            TVUtils.alertDialog("Booking Formular", "All fields must be filled.", false);
            return "false";
        }
        // Date and time patterns are joined by one space and parsed with an English locale, so
        // month names in the input must be English whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat + " " + hoursFormat, Locale.ENGLISH);
        Date startDate;
        Date endDate;
        try {
            // Start and end share the same event date, so an event cannot run past midnight; a
            // parse failure returns "false" with no alert.
            startDate = format.parse(eventDate + " " + startTime);
            endDate = format.parse(eventDate + " " + endTime);
        } catch (Exception e) {
            return "false";
        }
        // Event must end after it starts...
        if (startDate.after(endDate) || startDate.equals(endDate)) {
            TVLog.i("TVScriptAPI", "Start time: " + startDate.toString() + " - End Time: " + endDate.toString());
            TVUtils.alertDialog("Booking Formular", "End time must be after Start time.", false);
            return "false";
        }

        // Only validated start and end dates reach the calendar entry, together with the room,
        // name and comment fields.
        TVCalendar.CalendarEntry entry = new TVCalendar.CalendarEntry(nicheID, name, startDate, endDate, comment);

        long eventID = TVCalendar.addEvent(accountName, calendarID, accountType, entry);
        // A negative event ID from TVCalendar means the insert failed; zero or more counts as
        // success.
        if(eventID >= 0) {
            return "true";
        } else  {
            return "false";
        }
    }

    @JSFunction
    public String replaceAll(String testString, String pattern, String replacement) {
        // The pattern is a Java regular expression, and "$" in the replacement refers to groups;
        // patternQuote can be used first to match text literally.
        return testString.replaceAll(pattern, replacement);
    }

    @JSFunction
    public String substring(String testString, int startIndex, int endIndex) {
        // Indexes are clamped to the string's bounds, so "abcdef" with -2 and 10 returns "abcdef",
        // and with 1 and 4 returns "bcd".
        startIndex = Math.max(0, startIndex);
        endIndex = Math.min(testString.length(), endIndex);

        // When the clamped range is empty or reversed, for example 4 and 2, the whole input string
        // is returned rather than an empty one.
        if(endIndex > startIndex) {
            return testString.substring(startIndex, endIndex);
        } else {
            return testString;
        }
    }

    @JSFunction
    public void displayLastMessage() {
        // Runs on a new thread, so the script does not wait while the message manager shows the
        // first unread message.
        Runnable runnable = new Runnable() {
            public void run() {
                TVPrefs.mainActivity.messageManager.displayFirstUnreadMessage(TVPrefs.mainActivity.baseLayout);
            }
        };

        new Thread(runnable).start();
    }

    @JSFunction
    public int getObjectWidth() {
        return 0;
    }

    @JSFunction
    public int getObjectHeight() {
        return 0;
    }

    @JSFunction
    public void setInteractiveMode(String mode) {
        // 1: touch, 2: remote
        switch (mode.toLowerCase()) {
            case "touch":
                engine.setInteractiveMode(1);
                break;
            case "remote":
                engine.setInteractiveMode(2);
                break;
        }
    }

    @JSFunction
    public void setInteractiveDelay(int delayInSec) {
        // Stored straight into global preferences, in seconds as given.
        TVPrefs.interactiveDelay = delayInSec;
    }

    @JSFunction
    public void setTouchReaction(String reaction) {
        // Only "highlight", with exact case, selects reaction 1; any other text resets the engine
        // to reaction 0.
        int reactionIndex = 0;
        switch (reaction) {
            case "highlight":
                reactionIndex = 1;
                break;
        }
        engine.setTouchReaction(reactionIndex);
    }

    @JSFunction
    public void clickScreen(int posX, int posY) {
    }

    @JSFunction
    public void resetSelection() {
        engine.resetSelection();
    }

    @JSFunction
    public void log(String text) {
        engine.log(text);
    }

    @JSFunction
    public void activatePagesInPagesMode(int pageID) {
        TVLog.i(TAG, "activatePagesinPagesMode does nothing on Android");
    }

    @JSFunction
    public void setPollRestartDelay(int delay) {
        // Scripts give seconds and the engine takes milliseconds; the long literal makes the
        // product long, so large values do not overflow int.
        engine.setPollRestartDelay(delay*1000L);
    }

    @JSFunction
    public void sendStats(String description, int topAgeF, int bottomAgeM, String placeFrom) {
        engine.sendStats(description, topAgeF, bottomAgeM, placeFrom);
    }

    @JSFunction
    public void sendParams(String type, String title, String description) {
        engine.sendParams(type, title, description);
    }

    @JSFunction
    public boolean sendPoll(String device) {
        return engine.sendPoll(device);
    }

    @JSFunction
    public void displayProgressDialog(int timeout, String title) {
        engine.displayProgressDialog(timeout, title);
    }

    @JSFunction
    public void removeProgressDialog() {
        engine.removeProgressDialog();
    }

    @JSFunction
    public void playIPTV(int objectID) {
        TVPrefs.mainActivity.baseListManager.playIPTV(null, objectID);
    }

    @JSFunction
    public String getIPTVAudioLanguages() {
        // The audio and subtitle methods act only when the element currently played by the list
        // manager is a multi-stream element; otherwise getters return an empty string and setters
        // do nothing.
        ELBase currentElement = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElement();
        if(currentElement instanceof ELMultiStream) {
            return ((ELMultiStream)currentElement).getAudioLanguages();
        }
        return "";
    }

    @JSFunction
    public void changeIPTVAudioLanguage(String language) {
        TVLog.i(TAG, "changeIPTVAudioLanguage: " + language);
        ELBase currentElement = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElement();
        if(currentElement instanceof ELMultiStream) {
            ((ELMultiStream)currentElement).setAudioLanguage(language);
        }
    }

    @JSFunction
    public String getIPTVSubtitleLanguages() {
        ELBase currentElement = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElement();
        if(currentElement instanceof ELMultiStream) {
            return ((ELMultiStream)currentElement).getSubtitleLanguages();
        }
        return "";
    }

    @JSFunction
    public void changeIPTVSubtitleLanguage(String language) {
        TVLog.i(TAG, "changeIPTVSubtitleLanguage: " + language);
        ELBase currentElement = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElement();
        if(currentElement instanceof ELMultiStream) {
            ((ELMultiStream) currentElement).setSubtitleLanguage(language);
        }
    }

    @JSFunction
    public void sendCommandToDevice(String devices, String command) {
        TVUtils.sendCommandToDevice(devices, command);
    }

    @JSFunction
    public String getWebSocketServerInfo() {
        return TVPrefs.mainActivity.getSocketServerInfo();
    }

    @JSFunction
    public void sendCommandToGroup(String group, String data) {
        // When the main activity has no web socket client, the group command is dropped without
        // any error or log.
        TVWebSocket socket = TVPrefs.mainActivity.getWebSocketClient();
        if(socket != null) {
            socket.sendSyncBroadcast(group, data);
        }
    }
}

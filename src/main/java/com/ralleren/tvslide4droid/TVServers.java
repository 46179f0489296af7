/*
 * Keeps a static list of TV server connection profiles and stores it in servers.xml under
 * TVSlideActivity.prefsFilePath. loadServerList rebuilds the list from that file and sorts it by
 * host. addServerToList copies the current TVPrefs settings into a matching or new entry, then
 * rewrites the whole file through saveServerList. displayServerSelector shows the entries as a
 * single-choice dialog; picking one writes its settings into the INI and restarts the app. Every
 * method shares the one serverList, so the dialog and the lookups only see what the last load or
 * add put there.
 */
package com.ralleren.tvslide4droid;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralleren.tvslide4droid.reboot.QuitManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TVServers {
    private static final String TAG = "TVServers";

    /**
     * Shared by every static method; its order is the sort order from the last load, with entries
     * added later appended at the end.
     */
    private static final ArrayList<TVServer> serverList = new ArrayList<>();

    private static final String XML_ROOT = "SERVERS";
    private static final String XML_NAME = "name";
    private static final String XML_SERVICE_URL = "serviceURL";
    private static final String XML_COMPANY_NAME = "companyName";
    private static final String XML_PASSWORD = "password";
    private static final String XML_HTTP_LOGIN = "httpLogin";
    private static final String XML_HTTP_PASSWORD = "httpPassword";
    private static final String XML_SERVER = "SERVER";

    /**
     * One saved profile. The field names match the XML tags written by saveServerList.
     */
    public static class TVServer {

        public String name;
        public String serviceURL;
        public String companyName;
        public String password;
        public String httpLogin;
        public String httpPassword;

        @Override
        public String toString() {
            return "TVServer\n" +
                    name + "\n" +
                    serviceURL + "\n" +
                    companyName + "\n" +
                    password + "\n" +
                    TVCrypto.decrypt(httpLogin) + "\n" +
                    TVCrypto.decrypt(httpPassword);
        }
    }

    public static void loadServerList() {
        // The list is cleared before the file is read, so a missing or unreadable file leaves it
        // empty rather than stale.
        serverList.clear();
        String serversPath = TVSlideActivity.prefsFilePath + "servers.xml";
        TVXMLReader reader = TVXMLReader.Builder(serversPath, true);
        if (reader == null) {
            TVLog.w(TAG, "Unable to load file");
            return;
        }
        reader.setUnitName(XML_SERVER);
        // selectUnit(0) checks that a first unit exists before the do-while reads it. Each pass
        // fills a fresh TVServer, so entries never share an object.
        if (reader.selectUnit(0)) {
            do {
                TVServer server = new TVServer();
                reader.putUnitIntoObject(server);
                serverList.add(server);
            } while (reader.nextUnit());
            TVLog.i (TAG, "Loaded " + serverList.size() + " servers");
        } else {
            TVLog.w(TAG, "Server file empty");
        }
        // Sorting runs even when the file was empty or had no units. The key is the lowercased URL
        // host of name, with Locale.ROOT so the result does not depend on the device language.
        // This is the same host text the selector shows.
        Collections.sort(serverList, new Comparator<TVServer>() {
            @Override
            public int compare(TVServer o1, TVServer o2) {
                String o1Name = TVUtils.getURLHost(o1.name).toLowerCase(Locale.ROOT);
                String o2Name = TVUtils.getURLHost(o2.name).toLowerCase(Locale.ROOT);
                return o1Name.compareTo(o2Name);
            }
        });
    }

    /**
     * Appends a child element named name that holds value as a single text node.
     */
    private static void addTextNode (Document doc, Node parentNode, String name, String value) {
        Element node = doc.createElement(name);
        Text text = doc.createTextNode(value);
        node.appendChild(text);
        parentNode.appendChild(node);
    }

    public static void saveServerList () {
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            // The document is rebuilt from serverList on every save, so the file always mirrors
            // the in-memory list in its current order.
            Document doc = documentBuilder.newDocument();
            Node rootNode = doc.createElement(XML_ROOT);
            doc.appendChild(rootNode);
            for (int t=0; t<serverList.size(); t++) {
                TVServer server = serverList.get(t);
                TVLog.i (TAG, "Saving " + server.name);
                // Each server becomes one SERVER element with six children in a fixed order.
                // httpLogin and httpPassword are written exactly as held in memory.
                Element node = doc.createElement(XML_SERVER);
                rootNode.appendChild(node);
                addTextNode (doc, node, XML_NAME, server.name);
                addTextNode (doc, node, XML_SERVICE_URL, server.serviceURL);
                addTextNode (doc, node, XML_COMPANY_NAME, server.companyName);
                addTextNode (doc, node, XML_PASSWORD, server.password);
                addTextNode (doc, node, XML_HTTP_LOGIN, server.httpLogin);
                addTextNode (doc, node, XML_HTTP_PASSWORD, server.httpPassword);
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This key is specific to the Apache-based XSLT transformer and sets four-space
            // indentation alongside INDENT.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
            Source input = new DOMSource(doc);
            String serversPath = TVSlideActivity.prefsFilePath + "servers.xml";
            // This is the same path loadServerList reads from, so a save overwrites the file the
            // next load will read.
            OutputStream os = new FileOutputStream(serversPath);
            OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            Result output = new StreamResult(writer);
            // The inner finally closes the writer even when transform throws; the outer catch then
            // logs the error.
            try {
                transformer.transform(input, output);
            } finally {
                writer.close();
            }
        } catch (Exception ex) {
            TVLog.w (TAG, "Error saving server stats: " + ex.toString());
        }
    }

    /**
     * Exact, case-insensitive match on the full name; the first match in list order wins. A null
     * name gives null.
     */
    private static TVServer findServer(String serverName) {
        if (serverName == null) {
            return null;
        }
        for (int t=0; t<serverList.size(); t++) {
            TVServer server = serverList.get(t);
            if (server.name.equalsIgnoreCase(serverName)) {
                return server;
            }
        }
        return null;
    }

    public static void addServerToList () {
        // Matching uses the exact name, so re-adding the current server updates its entry in place
        // instead of creating a duplicate.
        TVServer server = findServer(TVPrefs.tvServer);
        if (server == null) {
            TVLog.i(TAG, "Server is new");
            server = new TVServer();
            // New entries go at the end and are not sorted; the host ordering comes back only on
            // the next loadServerList.
            serverList.add(server);
        }
        server.name = TVPrefs.tvServer;
        server.serviceURL = TVPrefs.serviceURL;
        server.companyName = TVPrefs.companyName;
        server.password = TVPrefs.password;
        server.httpLogin = TVPrefs.httpLogin;
        server.httpPassword = TVPrefs.httpPassword;
        TVLog.i (TAG, "Added server " + server.name);
        saveServerList ();
    }

    public static TVServer getServer (String serverName) {
        if (serverName == null) {
            return null;
        }
        // Unlike findServer, this is a substring test on lowercased names using the default
        // locale. For example, "abc" matches a stored name "xabcx", and the first such entry in
        // list order is returned.
        serverName = serverName.toLowerCase();
        for (int t=0; t<serverList.size(); t++) {
            TVServer server = serverList.get(t);
            String serverCheckName = server.name.toLowerCase();
            if (serverCheckName.contains(serverName)) {
                return server;
            }
        }
        return null;
    }

    public static void displayServerSelector () {

        // Stays 0 (the first entry) when no saved name matches TVPrefs.tvServer. If several names
        // match, the last one wins.
        int selectedItem = 0;
        final String[] options = new String[serverList.size()];

        for (int t=0; t<options.length; t++) {
            options[t] = serverList.get(t).name;
            // The comparison has to use the full name before the next line replaces the label with
            // its host part.
            if (options[t].equalsIgnoreCase(TVPrefs.tvServer)) {
                selectedItem = t;
            }
            options[t] = TVUtils.getURLHost(options[t]);
        }

        AlertDialog alert = new AlertDialog.Builder(TVPrefs.mainActivity, AlertDialog.THEME_HOLO_LIGHT)
                .setSingleChoiceItems(options, selectedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TVLog.i(TAG, "Selected: " + which + ": " + options[which]);
                        dialog.dismiss();
                        // Tasks and the web service are stopped before the INI is changed, so
                        // nothing runs against half-written settings. Exceptions are logged, and
                        // the app is not restarted in that case.
                        try {
                            TVServer server = serverList.get(which);
                            TVLog.i (TAG, "Switching to " + server.name);
                            TVLog.i(TAG, "Stopping all tasks");
                            TVPrefs.mainActivity.stopAllTasks ();
                            TVLog.i(TAG, "Stopping web services");
                            TVPrefs.mainActivity.stopWebService ();
                            TVLog.i(TAG, "Changing INI nodes");
                            // EmergencyDatabase is cleared before the System keys are written.
                            // Only the final setIniNode call passes true.
                            TVPrefs.setIniNode("Media", "EmergencyDatabase", "", false);
                            TVPrefs.setIniNode("System", "ServerRoot", server.name, false);
                            TVPrefs.setIniNode("System", "ServiceURL", server.serviceURL, false);
                            TVPrefs.setIniNode("System", "HttpLogin", server.httpLogin, false);
                            TVPrefs.setIniNode("System", "HttpPassword", server.httpPassword, false);
                            TVPrefs.setIniNode("System", "CompanyName", server.companyName, false);
                            TVPrefs.setIniNode("System", "Password", server.password, true);
                            TVLog.i(TAG, "Restarting application");
                            // If any earlier step throws, this quit call is never reached and the
                            // app keeps running with whatever INI values were already written.
                            QuitManager.quitApplication(true,false,false,false,true);
                        } catch (Exception ex) {
                            TVLog.w(TAG, "Error switching server: " + ex.toString());
                        }
                    }
                }).create();

        // A tap outside the dialog does not dismiss it; the dialog closes when an option is
        // chosen.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

}

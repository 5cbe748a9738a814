/*
 * Reads one server entry of the provisioning JSON into fields in its constructor and exposes them
 * through getters. isSelected is the only value changed afterwards. name, ip, port and protocol
 * are required: if one is missing or has the wrong type, the constructor throws JSONException,
 * which Information turns into a null server list. certificate and sniList are optional.
 */
package com.mineZo.Provisioning;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

// One server of the provisioning response.
public class ServerDetails {

    private String name;
    private String ip;
    private int port;
    private int protocol;
    private ArrayList<String> sniList = new ArrayList<>();
    private String certificate;
    public boolean isSelected = false;

    public ServerDetails(JSONObject server) throws JSONException {
        name = server.getString("name");
        ip = server.getString("ip");
        port = server.getInt("port");
        protocol = server.getInt("protocol");
        // optString gives "" when the entry has no certificate.
        certificate = server.optString("certificate");
        JSONArray snis = server.optJSONArray("sniList");
        // A missing sniList leaves the list empty rather than null.
        for (int i = 0; snis != null && i < snis.length(); i++) {
            sniList.add(snis.getString(i));
        }
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getProtocol() {
        return protocol;
    }

    public ArrayList<String> getSniList() {
        return sniList;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}

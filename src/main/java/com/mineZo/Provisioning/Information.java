package com.mineZo.Provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps the last provisioning response and reads the server list out of it.
public class Information {

    /**
     * Key inside the "provisioning" preferences file. Reads and writes must use the same key.
     */
    private static final String RESPONSE = "provisioning_response";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("provisioning", Context.MODE_PRIVATE);
    }

    public static void storeServerConfig(Context context, String response) {
        // apply() updates memory at once and writes to disk later, so a read right after this in
        // the same process sees the new response.
        preferences(context).edit().putString(RESPONSE, response).apply();
    }

    // Returns null when no response is stored, or when it can't be read.
    public static ServerConfig fetchServerConfig(Context context) {
        String response = preferences(context).getString(RESPONSE, null);
        if (response == null)
            return null;
        try {
            // A missing "servers" key, or any entry lacking a required field, makes the whole
            // result null. An empty array gives an empty ServerConfig, not null.
            JSONArray servers = new JSONObject(response).getJSONArray("servers");
            ServerConfig serverConfig = new ServerConfig();
            for (int i = 0; i < servers.length(); i++) {
                serverConfig.servers.add(new ServerDetails(servers.getJSONObject(i)));
            }
            return serverConfig;
        } catch (JSONException e) {
            return null;
        }
    }
}

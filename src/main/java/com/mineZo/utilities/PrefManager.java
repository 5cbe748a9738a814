package com.mineZo.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.mineZo.NewDashboard.ConnectActivity;

// The app's stored settings: the connection state and the account's standing.
public class PrefManager {

    private static final String CONNECTION_STATE = "connection_state";
    private static final String CONNECTED_SERVER = "connected_server";
    // Written by the sign-in flow: the end of the account's validity (ms since the epoch), and
    // whether the server refused the stored password.
    private static final String VALIDITY_END = "validity_end";
    private static final String PASSWORD_INVALID = "password_invalid";

    private final SharedPreferences preferences;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences("vpn_preferences", Context.MODE_PRIVATE);
    }

    public ConnectActivity.VPN_CONNECTION_STATE getConnectionState() {
        // An unknown stored name makes valueOf throw IllegalArgumentException, so the enum
        // constants must keep their names.
        return ConnectActivity.VPN_CONNECTION_STATE.valueOf(preferences.getString(CONNECTION_STATE,
                ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED.name()));
    }

    public void setConnectionState(ConnectActivity.VPN_CONNECTION_STATE state) {
        // apply() updates memory at once, so any PrefManager reading this file in the same process
        // sees the new state right away.
        preferences.edit().putString(CONNECTION_STATE, state.name()).apply();
    }

    public String getConnectionWithServer() {
        // Empty string when no server name was ever stored.
        return preferences.getString(CONNECTED_SERVER, "");
    }

    public void setConnectionWithServer(String serverName) {
        preferences.edit().putString(CONNECTED_SERVER, serverName).apply();
    }

    // No validity stored reads as expired.
    public boolean isValidityExpired() {
        // Strict comparison: at exactly the stored millisecond the account still counts as valid.
        return preferences.getLong(VALIDITY_END, 0) < System.currentTimeMillis();
    }

    public boolean isPasswordInvalid() {
        // False when the sign-in flow never wrote it.
        return preferences.getBoolean(PASSWORD_INVALID, false);
    }
}

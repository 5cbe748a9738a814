/*
 * Shows the VPN connection state and hosts the server list fragment, passing button taps and VPN
 * state changes on to it. sendProvisiningRequest runs its HTTP request on a background thread,
 * stores the body through Information, and then calls the fragment back after both success and an
 * IOException. The activity registers as a VpnStatus listener in onCreate and unregisters in
 * onDestroy. In between, updateState moves each CONNECTED or NOCONNECTION report onto the UI
 * thread, records it in PrefManager, and updates the status text and the fragment.
 */
package com.mineZo.NewDashboard;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.mineZo.Provisioning.Information;
import com.mineZo.fragments.ServerListFragment;
import com.mineZo.utilities.PrefManager;
import com.vpn.t20vpn.R;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// The launcher: the connection status, the Refresh and Quick connect buttons, and the server list.
public class ConnectActivity extends FragmentActivity implements VpnStatus.StateListener {

    /**
     * PrefManager stores these states by name and reads them back with valueOf. Renaming a
     * constant makes a state stored under the old name throw when it is read.
     */
    public enum VPN_CONNECTION_STATE {
        NOT_CONNECTED, CONNECTING, CONNECTED
    }

    // 1 once the provisioning server has answered, 0 after it could not be reached.
    public static int networkStatus = 0;
    private TextView statusText;
    private ServerListFragment serverListFragment;
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        prefManager = new PrefManager(this);
        statusText = findViewById(R.id.status_text);
        // The fragment is found by its layout id, so this lookup only works after setContentView.
        // The button listeners below use it at click time.
        serverListFragment = (ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.server_list_fragment);
        findViewById(R.id.refresh_button).setOnClickListener(view -> serverListFragment.doRefresh());
        findViewById(R.id.quick_connect_button).setOnClickListener(view -> {
            // The same account checks as a connect tap on a row.
            if (prefManager.isValidityExpired())
                Toast.makeText(this, "Your validity expired", Toast.LENGTH_LONG).show();
            else if (prefManager.isPasswordInvalid())
                Toast.makeText(this, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
            else
                serverListFragment.startQuickConnection();
        });
        // Registered only after statusText and serverListFragment are assigned, because
        // updateState reads both.
        VpnStatus.addStateListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the VPN service from calling updateState on a
        // destroyed activity.
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }

    // Fetches the server list off the main thread; on failure the stored list stays.
    public void sendProvisiningRequest() {
        String url = getString(R.string.provisioning_url);
        new Thread(() -> {
            try {
                // HttpURLConnection's getInputStream already throws for statuses of 400 and above.
                // The check below also rejects any other status but 200, such as 204.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream body = connection.getInputStream()) {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    // The body is stored as-is and only parsed when Information.fetchServerConfig
                    // reads it. A malformed body is therefore still stored, and later reads back
                    // as null.
                    Information.storeServerConfig(this, new String(body.readAllBytes(), StandardCharsets.UTF_8));
                    networkStatus = 1;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                networkStatus = 0;
                // Toasts have to be shown from the UI thread, hence runOnUiThread from this
                // worker.
                runOnUiThread(() -> Toast.makeText(this, "Could not fetch the server list", Toast.LENGTH_LONG).show());
            }
            // This call is made on the worker thread, not the UI thread, after both the success
            // path and the IOException path.
            serverListFragment.gotProvisiongResponse();
        }).start();
    }

    /**
     * Only the server name reaches the status text, for example "Connecting to Other".
     */
    public void connecting(String serverName, int attempt) {
        statusText.setText("Connecting to " + serverName);
    }

    /**
     * updateState passes true when the VPN reports NOCONNECTION, and cancelConnection passes
     * false.
     */
    public void disConencted(boolean failed) {
        statusText.setText(failed ? "Connection failed" : getString(R.string.status_disconnected));
    }

    /**
     * Asks the fragment to disconnect, then resets the status text to the plain disconnected
     * message rather than the failure message.
     */
    public void cancelConnection() {
        serverListFragment.disconnectConnection(false);
        disConencted(false);
    }

    // Called by the VPN service on its own thread.
    @Override
    public void updateState(String state) {
        // Only CONNECTED and NOCONNECTION change anything here; every other state string is
        // ignored.
        runOnUiThread(() -> {
            if (state.equals("CONNECTED")) {
                prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
                // The server name comes from PrefManager. If none is stored it reads as "", and
                // the text becomes "Connected to ".
                statusText.setText("Connected to " + prefManager.getConnectionWithServer());
                serverListFragment.connectionConnected();
            } else if (state.equals("NOCONNECTION")) {
                prefManager.setConnectionState(VPN_CONNECTION_STATE.NOT_CONNECTED);
                disConencted(true);
                serverListFragment.setDisconnectLayoutVisibility();
            }
        });
    }
}

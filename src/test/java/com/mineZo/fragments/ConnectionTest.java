/*
 * Drives whole connection flows through the activity, the fragment and the service: proxied and
 * direct connects, servers without SNI, refused taps, an empty list, disconnects, a failed attempt
 * and leaving the screen. Each test launches with a stored server list built by server and
 * servers, and acts through the fragment or the views. It then checks the profile handed to
 * LaunchVPN, the status text, PrefManager's state and, for proxied runs, what the TlsServer
 * received.
 */
package com.mineZo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mineZo.NewDashboard.ConnectActivity;
import com.mineZo.Tunnel.Constants;
import com.mineZo.utilities.PrefManager;
import com.vpn.t20vpn.R;

import de.blinkt.openvpn.VpnProfile;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

// The JDK's own TLS, whose server reports the SNI that it received.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectionTest extends AppTest {

    /**
     * Reads the same preferences file as the activity's own PrefManager, so the test sees the
     * state the app writes.
     */
    final PrefManager prefs = new PrefManager(app);

    String status() {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    // Quick connect to the one listed server through the proxy, up to CONNECTED.
    VpnProfile connectThroughProxy(TlsServer server) throws Exception {
        // With protocol 1 the profile points at a local proxy port, not at the server. The
        // server's certificate becomes the profile's CA.
        launch(servers(server("Other", server.port(), 1, "front.example", server.cert)));
        fragment.startQuickConnection();
        // The status text has already changed when startQuickConnection returns, before any
        // background work finishes.
        assertEquals("Connecting to Other", status());
        VpnProfile profile = launchedProfile();
        startVpn();
        // CONNECTED arrives from the service through updateState, so the test polls instead of
        // asserting at once.
        waitFor(() -> prefs.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED);
        return profile;
    }

    @Test
    public void quickConnectRunsOpenVpnThroughTheProxy() throws Exception {
        try (TlsServer server = new TlsServer()) {
            VpnProfile profile = connectThroughProxy(server);

            assertEquals(Constants.VPN_PROFILE_NAME, profile.mName);
            assertEquals("127.0.0.1", profile.mServerName);
            int port = Integer.parseInt(profile.mServerPort);
            // The proxy's listen port must fall between 1196 and 1214; any port in that range
            // passes.
            assertTrue(port >= 1196 && port <= 1214);
            // A proxied connect uses TCP with the AES-128-CBC cipher.
            assertTrue(!profile.mUseUdp && profile.mCipher.equals("AES-128-CBC"));
            assertEquals(server.cert, profile.mCaFilename);
            // Shows that the proxy's TLS handshake carried the name from the server's sniList.
            waitFor(() -> server.sniNames.contains("front.example"));
            assertEquals("Connected to Other", status());
        }
    }

    @Test
    public void directProtocolsConnectToTheServerWithoutProxy() throws Exception {
        // Protocol 5 gives a UDP profile and protocol 6 a TCP profile, and both point straight at
        // the server's own port, as the assertions below check.
        launch(servers(server("du Home", 1194, 5, "a", "ca"), server("Etisalat WiFi", 1195, 6, "a", "ca")));

        fragment.startConnection(fragment.serversDetailList.get(0));
        VpnProfile udp = launchedProfile();
        assertTrue(udp.mUseUdp);
        assertEquals("127.0.0.1 1194", udp.mServerName + " " + udp.mServerPort);
        fragment.startConnection(fragment.serversDetailList.get(1));
        VpnProfile tcp = launchedProfile();
        assertTrue(!tcp.mUseUdp && tcp.mCipher.equals("AES-128-CBC"));
        assertEquals("127.0.0.1 1195", tcp.mServerName + " " + tcp.mServerPort);
        assertNull(fragment.tp);
    }

    @Test
    public void serversWithoutSniStillConnect() throws Exception {
        try (TlsServer server = new TlsServer()) {
            // Replacing [""] with [] gives both servers an empty sniList, so neither has an SNI.
            launch(servers(server("du Home", 1194, 5, "", "ca"), server("Other", server.port(), 1, "", server.cert)).replace("[\"\"]", "[]"));

            fragment.startConnection(fragment.serversDetailList.get(0));
            VpnProfile direct = launchedProfile();
            assertEquals("127.0.0.1 1194", direct.mServerName + " " + direct.mServerPort);
            fragment.startConnection(fragment.serversDetailList.get(1));
            launchedProfile();
            startVpn();
            // One accepted TLS connection shows the proxy reached the server with no SNI to send.
            waitFor(() -> server.accepted.size() == 1);
        }
    }

    @Test
    public void connectTapsAreRefusedWhileTheValidityIsExpired() {
        // This test stores no validity, and PrefManager reads that as expired.
        launch(servers(server("Other", 443, 1, "front.example", "ca")));

        row(0, R.id.connect_layout).performClick();
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.quick_connect_button).performClick();
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        idle();
        // Neither tap started LaunchVPN or any other activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void quickConnectOnAnEmptyListSaysSo() {
        // Nothing is stored, so the server list is empty.
        launch(null);

        fragment.startQuickConnection();
        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectButtonAndRowStopTheVpnAndTheProxy() throws Exception {
        try (TlsServer server = new TlsServer()) {
            // Runs the same flow twice, once for each disconnect control. finish at the end of
            // each pass tears the activity down so the next pass launches from scratch.
            for (int control : new int[]{R.id.disconnect_button, R.id.disconnect_layout}) {
                int port = Integer.parseInt(connectThroughProxy(server).mServerPort);
                // Waits until the proxy's TLS connection is up, so the check below can see it end.
                waitFor(() -> server.accepted.size() == 1);

                row(0, control).performClick();
                assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
                assertEquals("", prefs.getConnectionWithServer());
                assertEquals("Disconnected", status());
                waitFor(() -> closed(port));
                // read returning -1 means the proxy closed its side of the TLS connection.
                assertEquals(-1, server.accepted.remove(0).getInputStream().read());
                finish();
            }
        }
    }

    @Test
    public void failedAttemptReturnsEveryRowToConnect() throws Exception {
        int port;
        // The socket is closed at once, leaving a port that most likely refuses the app's
        // connection.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        launch(servers(server("Etisalat WiFi", port, 6, "a", "ca"), server("Other", port, 6, "a", "ca")));

        fragment.startQuickConnection();
        launchedProfile();
        fragment.clickedPos = 1; // the row drawn with the disconnect layout, as after a connect tap on it
        ((RecyclerView) activity.findViewById(R.id.list_view_server_list)).getAdapter().notifyDataSetChanged();
        idle();
        // Row 1 now shows the disconnect layout, so the checks below prove that the failure resets
        // it.
        assertEquals(View.GONE, row(1, R.id.connect_layout).getVisibility());
        startVpn();
        // The unreachable port ends in the failed status that updateState shows for NOCONNECTION.
        waitFor(() -> status().equals("Connection failed"));
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
        idle();
        for (int i = 0; i < 2; i++)
            assertEquals(View.VISIBLE, row(i, R.id.connect_layout).getVisibility());
    }

    @Test
    public void leavingTheScreenClosesTheProxy() throws Exception {
        try (TlsServer server = new TlsServer()) {
            int port = Integer.parseInt(connectThroughProxy(server).mServerPort);

            // Destroying the activity has to shut the proxy's listener; closed is polled until the
            // port refuses connections.
            controller.pause().stop().destroy();
            waitFor(() -> closed(port));
        }
    }
}

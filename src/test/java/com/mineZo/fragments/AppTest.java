/*
 * Base class for Robolectric tests that run ConnectActivity, ServerListFragment, LaunchVPN and
 * OpenVPNService together. launch stores a provisioning response, creates the service and
 * registers its binder, then sets up the activity and idles the main looper. launchedProfile and
 * startVpn then follow a connect: they take the LaunchVPN intent the fragment started, run it,
 * grant the VPN permission and deliver the start command to the service. waitFor polls while
 * idling the main looper, because proxy and server work runs on real background threads. TlsServer
 * is a loopback TLS endpoint for the proxy to reach.
 */
package com.mineZo.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mineZo.NewDashboard.ConnectActivity;
import com.mineZo.Provisioning.Information;
import com.mineZo.Tunnel.LaunchVPN;
import com.vpn.t20vpn.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

// Starts the app as the host would: the OpenVPNService binding, ConnectActivity, LaunchVPN and the service start.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<OpenVPNService> service;
    ActivityController<ConnectActivity> controller;
    ConnectActivity activity;
    ServerListFragment fragment;
    Intent launchVpn;

    static String server(String name, int port, int protocol, String sni, String cert) {
        return "{\"name\":\"" + name + "\",\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"protocol\":" + protocol
                + ",\"sniList\":[\"" + sni + "\"],\"certificate\":\"" + cert.replace("\n", "\\n") + "\"}";
    }

    /**
     * Wraps the entries in the {"servers":[...]} shape that Information.fetchServerConfig reads;
     * calling it with no arguments gives an empty list.
     */
    static String servers(String... servers) {
        return "{\"servers\":[" + String.join(",", servers) + "]}";
    }

    /**
     * With null nothing is stored, so the app reads whatever was stored before in this test, which
     * is nothing in a fresh test.
     */
    void launch(String storedResponse) {
        if (storedResponse != null)
            Information.storeServerConfig(app, storedResponse);
        service = Robolectric.buildService(OpenVPNService.class).create();
        // Registering this binder makes a bindService call with this intent connect to the service
        // created just above.
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.get().onBind(bind));
        controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = controller.get();
        fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.server_list_fragment);
        // Runs the work posted to the main thread before the test inspects any views.
        idle();
    }

    @After
    public void finish() {
        // Skips an activity that the test has already destroyed itself.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition up to 401 times, with 400 sleeps of 25 ms in between (about 10 s). It
     * idles the main looper after each sleep so posted UI work runs, then asserts the last
     * reading.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met;
        for (int i = 0; !(met = condition.getAsBoolean()) && i < 400; i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(met);
    }

    View row(int position, int id) {
        RecyclerView list = activity.findViewById(R.id.list_view_server_list);
        // Works only for rows the RecyclerView has laid out. A position without a view holder
        // gives null and a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    int rowCount() {
        // Counts the child views that are laid out, not the adapter's items.
        return ((RecyclerView) activity.findViewById(R.id.list_view_server_list)).getChildCount();
    }

    // Waits for the worker to start LaunchVPN, and returns the profile that it names.
    VpnProfile launchedProfile() throws InterruptedException {
        // getNextStartedActivity takes each intent off Robolectric's queue, so it is seen only
        // once. The assignment keeps it in launchVpn for startVpn.
        waitFor(() -> (launchVpn = shadowOf(app).getNextStartedActivity()) != null);
        return ProfileManager.get(app, launchVpn.getStringExtra(LaunchVPN.EXTRA_KEY));
    }

    // Runs LaunchVPN from the fragment's intent, allows the VPN when asked, and starts the service.
    void startVpn() {
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launchVpn).setup().get();
        // The activity LaunchVPN started is the permission request. Answering it with RESULT_OK
        // makes LaunchVPN start the service and finish.
        shadowOf(launcher).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(launcher.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        while (!start.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)) // the bindings are recorded as starts too
            start = shadowOf(app).getNextStartedService();
        // startCommand delivers the profile's start intent to the service created in launch.
        service.withIntent(start).startCommand(0, 1);
    }

    /**
     * A refused connection means nothing listens on the port any longer.
     */
    static boolean closed(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    // A TLS server on loopback with a self-signed certificate; it records the SNI of each connection.
    static class TlsServer implements AutoCloseable {
        final SSLServerSocket socket;
        final String cert;
        final List<String> sniNames = new CopyOnWriteArrayList<>();
        final List<SSLSocket> accepted = new CopyOnWriteArrayList<>();

        TlsServer() throws Exception {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            // Loads server.p12 from the test resources, with the fixed password and the alias
            // "server".
            try (InputStream in = AppTest.class.getResourceAsStream("/server.p12")) {
                keys.load(in, "password".toCharArray());
            }
            // Encodes the certificate as PEM with 64-character base64 lines. This is the form
            // OpenVPN reads in a <ca> block, and the text the tests compare with
            // profile.mCaFilename.
            cert = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes())
                    .encodeToString(keys.getCertificate("server").getEncoded()) + "\n-----END CERTIFICATE-----";
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
            keyManagers.init(keys, "password".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            // Port 0 lets the system pick a free port, which port() reads back.
            socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            new Thread(() -> {
                try {
                    while (true) {
                        SSLSocket client = (SSLSocket) socket.accept();
                        // A client is recorded only after its handshake succeeds. A handshake that
                        // throws ends the accept loop.
                        client.startHandshake();
                        ((ExtendedSSLSession) client.getSession()).getRequestedServerNames()
                                .forEach(name -> sniNames.add(new String(name.getEncoded())));
                        accepted.add(client);
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }

        int port() {
            return socket.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            // Closing the server socket makes accept throw, which ends the accept thread; sockets
            // already accepted stay open.
            socket.close();
        }
    }
}

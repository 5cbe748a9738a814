/*
 * Runs the server-list screen against a local HTTP server standing in for the provisioning
 * endpoint, and checks what refreshing does. Each request is answered with whatever `body` holds
 * at that moment, so a test changes `body` between refreshes to serve a new list. `requests`
 * counts every request. Each test launches through the shared test base and then drives a refresh
 * by swipe callback or button. It then checks the rows, the toast and the refresh indicator.
 */
package com.mineZo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mineZo.NewDashboard.ConnectActivity;
import com.mineZo.utilities.PrefManager;
import com.sun.net.httpserver.HttpServer;
import com.vpn.t20vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class RefreshTest extends AppTest {

    HttpServer provisioning;
    /**
     * Volatile because the server's handler thread reads it while the test thread reassigns it.
     * This default two-server list is what the first and third tests expect.
     */
    volatile String body = servers(server("du Home", 1194, 5, "a", ""), server("Other", 443, 1, "front.example", ""));
    final AtomicInteger requests = new AtomicInteger();

    // The provisioning server, on the loopback port of the app's provisioning URL.
    @Before
    public void startProvisioning() throws Exception {
        URL url = new URL(app.getString(R.string.provisioning_url));
        // This binds loopback only. `URL.getPort()` gives -1 when the URL has no explicit port,
        // and `InetSocketAddress` rejects -1, so `provisioning_url` must name its port.
        provisioning = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        provisioning.createContext(url.getPath(), exchange -> {
            requests.incrementAndGet();
            byte[] response = body.getBytes(StandardCharsets.UTF_8);
            // The exact length must be sent before the body stream is opened. Closing the stream
            // then ends the exchange.
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        provisioning.start();
    }

    @After
    public void stopProvisioning() {
        provisioning.stop(0);
    }

    String name(int row) {
        return ((TextView) row(row, R.id.tv_server_name)).getText().toString();
    }

    @Test
    public void swipeAndRefreshButtonShowTheServedList() throws Exception {
        launch(null);

        // This calls the swipe listener directly rather than performing a swipe gesture.
        fragment.onRefresh();
        waitFor(() -> rowCount() == 2);
        assertEquals("Other", name(1));

        // The next request sees the new list without restarting the server.
        body = servers(server("du WiFi", 1194, 5, "a", ""));
        activity.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> rowCount() == 1 && name(0).equals("du WiFi"));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void rowsCanBeTappedAfterRefreshingToAShorterList() throws Exception {
        // Rows 1 and 2 are selected here, then the list shrinks to one row. This checks that
        // selection from the longer list does not stop the remaining row from toggling.
        launch(servers(server("du Home", 1194, 5, "a", ""), server("Other", 443, 1, "a", ""), server("du WiFi", 1194, 5, "a", "")));
        row(1, R.id.clickable_row).performClick();
        row(2, R.id.clickable_row).performClick();

        body = servers(server("du WiFi", 1194, 5, "a", ""));
        activity.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> rowCount() == 1);
        row(0, R.id.clickable_row).performClick();
        assertTrue(fragment.serversDetailList.get(0).isSelected);
    }

    @Test
    public void failedRefreshKeepsTheStoredList() throws Exception {
        launch(body);
        // With the server stopped, the refresh request cannot connect, which drives the failure
        // path.
        provisioning.stop(0);

        activity.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> "Could not fetch the server list".equals(ShadowToast.getTextOfLatestToast()));
        // The two rows stored by `launch(body)` must survive the failed fetch.
        assertEquals(2, rowCount());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void refreshIsRefusedWhileConnected() throws Exception {
        launch(null);
        new PrefManager(app).setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTED);

        activity.findViewById(R.id.refresh_button).performClick();
        idle();
        assertEquals("Refresh after vpn disconnection", ShadowToast.getTextOfLatestToast());
        // The pause gives a background request time to reach the server before the count is
        // checked. The count covers every request since setup, including any from launch.
        Thread.sleep(200);
        assertEquals(0, requests.get());
    }
}

/*
 * Spreads the relaying over threads. serve binds the listener on the caller's thread and starts an
 * accept thread. Each accepted socket gets a thread that opens the TLS connection and then copies
 * bytes, with one thread per direction. openSockets is shared by all these threads, so stop can
 * close the listener and every open connection at once.
 */
package mineZo.hu.blint.ssldroid;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// Listens on 127.0.0.1:listenPort and relays each connection over TLS to tunnelHost:tunnelPort,
// sending sni, when there is one, as the server name. The SNI is a front name, so the server's
// certificate is not checked against it: OpenVPN inside the tunnel checks the server with its own
// <ca>.
public class TcpProxy {

    private static final String TAG = "TcpProxy";
    private final String tunnelName;
    private final int listenPort;
    private final String tunnelHost;
    private final int tunnelPort;
    private final String sni;
    private ServerSocket listener;
    /**
     * A copy-on-write list, so stop can iterate over it while relay threads add and remove
     * sockets.
     */
    private final List<Closeable> openSockets = new CopyOnWriteArrayList<>();

    // No client key is presented: keyFile and keyPass are empty from every caller.
    public TcpProxy(String tunnelName, int listenPort, String tunnelHost, int tunnelPort, String keyFile,
                    String keyPass, String sni, Context context) {
        this.tunnelName = tunnelName;
        this.listenPort = listenPort;
        this.tunnelHost = tunnelHost;
        this.tunnelPort = tunnelPort;
        this.sni = sni;
    }

    public void serve() throws IOException {
        // Binding here, on the caller's thread, makes a port already in use throw from serve
        // itself. The backlog allows 50 pending connections.
        listener = new ServerSocket(listenPort, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::acceptConnections, tunnelName).start();
    }

    /**
     * Closing the listener makes accept throw, which ends acceptConnections. Closing each socket
     * makes the relays' blocked reads fail, so their threads end too.
     */
    public void stop() {
        close(listener);
        for (Closeable socket : openSockets)
            close(socket);
        openSockets.clear();
    }

    /**
     * Loops until accept throws, which happens once stop closes the listener. Each socket is added
     * to openSockets before its thread starts, so stop always sees it.
     */
    private void acceptConnections() {
        try {
            while (true) {
                Socket local = listener.accept();
                openSockets.add(local);
                new Thread(() -> tunnel(local), tunnelName).start();
            }
        } catch (IOException e) {
            Log.d(TAG, "Listener closed: " + e.getMessage());
        }
    }

    private void tunnel(Socket local) {
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new AnyServer()}, null);
            // createSocket connects at once. A refused or unreachable remote throws here, and the
            // catch below closes the local socket.
            SSLSocket remote = (SSLSocket) tls.getSocketFactory().createSocket(tunnelHost, tunnelPort);
            openSockets.add(remote);
            SSLParameters parameters = remote.getSSLParameters();
            // Only a non-null sni replaces the server names. With null, the socket's default
            // parameters are kept.
            if (sni != null)
                parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
            remote.setSSLParameters(parameters);
            // Handshaking before the relays start means a TLS failure closes the local socket
            // here, instead of surfacing inside a relay.
            remote.startHandshake();
            // The remote-to-local direction gets its own thread while this thread copies local to
            // remote, so both directions flow at once.
            new Thread(() -> relay(remote, local), tunnelName).start();
            relay(local, remote);
        } catch (IOException | GeneralSecurityException e) {
            Log.d(TAG, "Tunnel to " + tunnelHost + ":" + tunnelPort + " failed: " + e.getMessage());
            close(local);
        }
    }

    // Copies from one socket to the other until either side ends, then closes both.
    private void relay(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            // read returns -1 at end of stream, which ends the loop. Each chunk is flushed
            // immediately so small writes are not held back.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            Log.d(TAG, "Relay ended: " + e.getMessage());
        }
        // Both sockets are closed here. When one direction ends, the other direction's read fails
        // and its thread ends as well.
        close(from);
        close(to);
        openSockets.remove(from);
        openSockets.remove(to);
    }

    /**
     * Ignores null and IOException, so one socket that fails to close does not stop stop() from
     * closing the rest.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static class AnyServer implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}

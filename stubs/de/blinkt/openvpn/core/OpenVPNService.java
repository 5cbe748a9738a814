// Stand-in for ics-openvpn's OpenVPNService (no registry serves ics-openvpn). The VPN itself,
// native OpenVPN and the tun device, is not rebuilt: the service opens a socket to the
// profile's remote and reports CONNECTED when it is open, or NOCONNECTION when it fails.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";
    private final IBinder binder = new LocalBinder();
    private volatile Closeable connection;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        ProfileManager.preferences(this).edit()
                .putString(ProfileManager.LAST_CONNECTED_PROFILE, profile.getUUID().toString()).apply();
        new Thread(() -> connect(profile)).start();
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        InetSocketAddress remote = new InetSocketAddress(profile.mServerName, Integer.parseInt(profile.mServerPort));
        Closeable opened = null;
        try {
            if (profile.mUseUdp) {
                DatagramSocket socket = new DatagramSocket();
                connection = opened = socket;
                socket.connect(remote);
            } else {
                Socket socket = new Socket();
                connection = opened = socket;
                socket.connect(remote, 10000);
            }
            VpnStatus.updateState("CONNECTED");
        } catch (IOException e) {
            // A connection closed by stopVPN is no failed attempt.
            if (connection == opened)
                VpnStatus.updateState("NOCONNECTION");
        }
    }

    // The stand-in has no separate management interface: the service stops its own connection.
    public OpenVPNService getManagement() {
        return this;
    }

    public boolean stopVPN(boolean replaceConnection) {
        Closeable open = connection;
        connection = null;
        try {
            if (open != null)
                open.close();
        } catch (IOException ignored) {
        }
        return true;
    }
}
